/*
 * Starts the app by signing the device in to the middleware and choosing the first screen.
 * onCreate takes the base URL from the WPIPTVCONF preferences and rebuilds Main.APIURL from it. It
 * then sends the device's ANDROID_ID and the saved middleware device id to auth. A failed reply
 * shows an alert whose only button ends the app. A registered device has its profile and reminders
 * copied into Main's static fields before Main opens. An unregistered device gets the profile list
 * and opens RegisterActivity. exitApp can be called from anywhere because the running Launcher and
 * Main are reached through their static instance fields.
 */
package net.brinotec.wp_iptv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Map;

import net.brinotec.wp_iptv.gsonClasses.AuthData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Launcher extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that activity, so a
     * destroyed older Launcher cannot null out a newer one.
     */
    static Launcher instance;

    public static Launcher getInstance() {
        return instance;
    }

    /**
     * Ends the app: the player is told to close, the activities finish, then the process exits.
     */
    public static void exitApp() {
        if (WpIptvApp.getInstance() != null) {
            // The app context is used for the local broadcast, so the close request goes out even
            // when neither activity is alive.
            LocalBroadcastManager.getInstance(WpIptvApp.getInstance()).sendBroadcast(new Intent("playerClose"));
        }
        if (Main.getInstance() != null) Main.getInstance().finish();
        if (instance != null) instance.finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        instance = this;

        // The middleware address is a setting; the default points at this machine.
        SharedPreferences prefs = getSharedPreferences("WPIPTVCONF", MODE_PRIVATE);
        Main.BASEURL = prefs.getString("baseurl", Main.BASEURL);
        Main.APIURL = Main.BASEURL + "api/";
        Main.hwDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        MyHelper.mRetrofitInterface(Main.APIURL).auth(Main.hwDeviceId, prefs.getString("mwDeviceId", ""))
            .enqueue(new Callback<AuthData>() {
            @Override
            public void onResponse(Call<AuthData> call, Response<AuthData> response) {
                AuthData auth = response.body();
                // This covers three failure cases: a non-2xx status, which leaves body() null, an
                // empty body, and a reply with success false.
                if (!response.isSuccessful() || auth == null || !auth.success) {
                    // The server's ErrorMsg is shown when it is present and non-empty; otherwise
                    // the local service_not_active text is used.
                    showAlert(auth != null && !TextUtils.isEmpty(auth.ErrorMsg) ?
                            auth.ErrorMsg : getString(R.string.service_not_active));
                } else if (auth.registered) {
                    // The profile is cleared first so keys from an earlier sign-in cannot survive.
                    Main.user_profile.clear();
                    if (auth.profile != null) {
                        for (Map.Entry<String, JsonElement> e : auth.profile.entrySet()) {
                            // A primitive is stored by its value, so the JSON "abc" becomes abc
                            // and 5 becomes "5". Objects, arrays and JSON null are stored as their
                            // JSON text.
                            Main.user_profile.put(e.getKey(), e.getValue().isJsonPrimitive() ?
                                    e.getValue().getAsString() : e.getValue().toString());
                        }
                    }
                    Main.remindsData.clear();
                    if (auth.reminder != null) Main.remindsData.addAll(auth.reminder);
                    // Reminders are kept in ascending ts order.
                    Main.sortReminds();
                    startActivity(new Intent(Launcher.this, Main.class));
                    // Finishing here keeps Back in Main from returning to this screen.
                    finish();
                } else {
                    Main.profile_list.clear();
                    if (auth.profile_list != null) Main.profile_list.putAll(auth.profile_list);
                    startActivity(new Intent(Launcher.this, RegisterActivity.class)
                            .putExtra("MWDEVID", auth.mw_device_id));
                    finish();
                }
            }

            @Override
            public void onFailure(Call<AuthData> call, Throwable t) {
                // Network failures (IOException) show the offline warning; any other throwable is
                // shown as its toString text.
                showAlert(t instanceof IOException ? getString(R.string.offline_warn) : String.valueOf(t));
            }
        });
    }

    /**
     * Confirming the alert ends the app.
     */
    private void showAlert(String msg) {
        // The dialog cannot be cancelled, so its only exit is the ok button, which ends the app.
        // Html.fromHtml followed by String.valueOf shows the message as plain text: tags are
        // dropped and entities are decoded.
        new AlertDialog.Builder(this)
                .setTitle("*** ERROR! ***")
                .setMessage(String.valueOf(Html.fromHtml(msg)))
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("ok", (dialog, which) -> exitApp())
                .create()
                .show();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
