/*
 * Registers this device with the service. The screen fills in a device name from the hardware
 * model with whitespace removed and adds one radio button per entry in Main.profile_list. On
 * confirm it sends the name, the checked profile id, the MWDEVID intent extra and Main.hwDeviceId
 * through the Retrofit interface. A successful reply stores the device id under "mwDeviceId" in
 * the "WPIPTVCONF" preferences and relaunches the process. Every error alert and the back key end
 * the process instead.
 */
package net.brinotec.wp_iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import net.brinotec.wp_iptv.gsonClasses.SimpleReply;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    private EditText editView;
    /**
     * Taken from the "MWDEVID" extra in onCreate and passed unchanged to the request; it is null
     * when the extra is absent.
     */
    private String mw_devId_new = "";

    private RadioGroup radioButtons;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }
        editView = findViewById(R.id.deviceNameView);
        // Whitespace is removed here as well as on confirm, so a model name such as "Pixel 4a"
        // shows as "Pixel4a".
        editView.setText(Build.MODEL.replaceAll("\\s+",""));
        Button confirmButton = findViewById(R.id.register_button);
        TextView textViewTitle = findViewById(R.id.mwPrTitletextView);
        radioButtons = findViewById(R.id.radiogroup);
        Intent intent = getIntent();
        mw_devId_new = intent.getStringExtra("MWDEVID");
        Map<String, String> profile_list = Main.profile_list;
        // With an empty profile map no buttons exist, so getCheckedRadioButtonId yields -1 and
        // that value is sent as the profile id.
        if(profile_list.size()>0){
            textViewTitle.setText(getText(R.string.choose_profile));
            // One radio button per profile
            Iterator<Map.Entry<String, String>> itr = profile_list.entrySet().iterator();
            while(itr.hasNext()) {
                Map.Entry<String, String> entry = itr.next();
                RadioButton radioButton = new RadioButton(this);
                // The button id doubles as the profile id read back on confirm, so keys must be
                // numeric strings or parseInt throws here.
                radioButton.setId(Integer.parseInt(entry.getKey()));
                radioButton.setHeight(80);
                radioButton.setBackground(getResources().getDrawable(R.drawable.red_selector));
                radioButton.setText(entry.getValue());
                radioButtons.addView(radioButton);
                radioButton.setOnClickListener(view -> rbOnclick());
            }
            radioButtons.requestFocus();
            // The first button is checked so a non-empty list always has a profile selected before
            // confirm.
            RadioButton r = (RadioButton) radioButtons.getChildAt(0);
            r.setChecked(true);
        }
        confirmButton.setOnClickListener(v -> {
            // Because all whitespace is stripped first, the pattern only fails on an empty result;
            // for example "   " becomes "" and shows the toast.
            String regName = String.valueOf(editView.getText()).replaceAll("\\s+","");
            if(regName.matches(".*\\S+.*")){
                sendRegData(regName, radioButtons.getCheckedRadioButtonId(), mw_devId_new);
            }else{
                Main.showToast(getString(R.string.register_input_name));
                editView.requestFocus();
            }
        });
    }

    /**
     * Returning focus to the name field shows the soft keyboard through the focus listener set in
     * onPostCreate.
     */
    private void rbOnclick() {
        editView.requestFocus();
    }

    public void sendRegData(String devName, int profileId, String mw_devId){
        String hwDeviceId = Main.hwDeviceId;
        Call<SimpleReply> call = MyHelper.mRetrofitInterface(Main.APIURL)
                .sendRegData(mw_devId, hwDeviceId, devName, profileId);
        call.enqueue(new Callback<SimpleReply>() {
            @Override
            public void onResponse(Call<SimpleReply> call, Response<SimpleReply> response) {
                if(response.isSuccessful()) {
                    // A successful HTTP status with no body does nothing and leaves the screen
                    // open.
                    if (response.body() == null) {
                        return;
                    }
                    SimpleReply reply = response.body();
                    if (reply.success) {
                        SharedPreferences prefs = getSharedPreferences("WPIPTVCONF", MODE_PRIVATE);
                        SharedPreferences.Editor sprefs = prefs.edit();
                        sprefs.putString("mwDeviceId", mw_devId);
                        // commit writes synchronously, so the id is on disk before restartApp
                        // kills the process.
                        sprefs.commit();
                        restartApp();
                    } else {
                        // Falls back to the service_disabled text when the server gives no
                        // message; any HTML in the message is rendered to plain text.
                        String errMsg  = (reply.ErrorMsg == null || reply.ErrorMsg.isEmpty()) ?
                                getString(R.string.service_disabled) : reply.ErrorMsg;
                        showAlert(String.valueOf(Html.fromHtml(errMsg)));
                    }
                }else {
                    showAlert("Ошибка регистрации устройства!");
                }
            }
            @Override
            public void onFailure(Call<SimpleReply> call, Throwable t) {
                // An IOException means the request never completed over the network, so the
                // offline warning is shown instead of the raw error.
                if (t instanceof IOException) {
                    showAlert(getString(R.string.offline_warn));
                } else {
                    showAlert("Register device Error!\n" + t);
                }
            }
        });
    }

    /**
     * Any failure while building or showing the dialog is swallowed. The only button finishes and
     * exits, so each error path ends the app.
     */
    public void showAlert(String msg) throws Resources.NotFoundException {
        try {
            new AlertDialog.Builder(this)
                .setTitle("*** ERROR! ***")
                .setMessage(msg)
                .setCancelable(false)
                .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                .setPositiveButton("ok", (dialog, which) -> {
                    finish();
                    System.exit(0);
                })
                .create()
                .show();
        }catch (Exception ignore){}
    }

    private void restartApp() {
        Context context = getBaseContext();
        Intent mStartActivity = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent nothing is restarted and this screen stays open.
        if (mStartActivity == null) return;
        // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task. Killing the process
        // afterwards means static fields such as Main.profile_list start over.
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        finish();
        System.exit(0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The soft keyboard follows the name field's focus: it is shown on gain and hidden on
        // loss.
        editView.setOnFocusChangeListener((view, b) -> {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(!b) imm.hideSoftInputFromWindow(editView.getWindowToken(),0);
            else imm.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
