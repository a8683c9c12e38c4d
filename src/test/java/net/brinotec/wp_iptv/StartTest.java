/*
 * Tests the start paths of the app against the middleware through AppTest's host and preferences.
 * These are a registered device reaching Main, leaving for the background, a new device
 * registering with a chosen profile, and the server refusing a name or a device. An empty name and
 * an offline middleware are covered too. Registration and leaving are both expected to end the
 * app's process, which shows up as an exception that Host recognises.
 */
package net.brinotec.wp_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void registeredDeviceOpensMainWithItsProfile() {
        Main main = startRegistered();
        // The expected 5 categories and the language "ru" come from the middleware's data for the
        // registered device.
        assertEquals(5, Main.getCatsAdapter().getItemCount());
        assertEquals("ru", Main.user_profile.get("language"));
        assertTrue(main.findViewById(R.id.idRecyclerViewVerticalList).isShown());
    }

    @Test
    public void goingToTheBackgroundEndsTheApp() {
        startRegistered();
        host.home();
        boolean exited = false;
        try {
            // The app's end surfaces as an exception during run. If run returns normally, exited
            // stays false and the test fails.
            host.run(1500);
        } catch (RuntimeException e) {
            exited = Host.exited(e);
        }
        assertTrue(exited);
    }

    private RegisterActivity startNewDevice() {
        host.startApp();
        return awaitActivity(RegisterActivity.class);
    }

    private void confirm(String name) {
        ((EditText) view(R.id.deviceNameView)).setText(name);
        view(R.id.register_button).performClick();
    }

    @Test
    public void newDeviceRegistersWithTheCheckedProfile() throws Exception {
        RegisterActivity reg = startNewDevice();
        // The screen is turned before the profiles are read, so the checks below hold after the
        // activity is recreated.
        host.turn();
        RadioGroup profiles = (RadioGroup) view(R.id.radiogroup);
        assertEquals(2, profiles.getChildCount());
        assertEquals("Украинский", ((RadioButton) profiles.getChildAt(1)).getText().toString());
        // This is the device id the registration is expected to store as mwDeviceId.
        String mwId = reg.getIntent().getStringExtra("MWDEVID");
        ((RadioButton) profiles.getChildAt(1)).setChecked(true);
        confirm("Кухня");
        boolean exited = false;
        try {
            // The wait is expected to be cut short by Host.Exit. If the id appears without the
            // process ending, the assertion below fails.
            host.runUntil(() -> prefs().contains("mwDeviceId"), 15000);
        } catch (Host.Exit e) {
            exited = true;
        }
        assertTrue("registration restarts the app", exited);
        assertEquals(mwId, prefs().getString("mwDeviceId", null));
        // The second profile, "Украинский", is expected to reach the middleware as the language
        // "ua".
        assertTrue(middleware("auth?mw_device_id=" + mwId).contains("\"language\": \"ua\""));
    }

    @Test
    public void refusalShowsTheServersMessage() throws Exception {
        startNewDevice();
        // The middleware refuses this name as already taken and answers with the message checked
        // below.
        confirm("Гостиная");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Имя Гостиная уже занято", shadowOf(dialog).getMessage().toString());
        assertFalse(prefs().contains("mwDeviceId"));
    }

    @Test
    public void emptyNameShowsTheHintAndSendsNothing() throws Exception {
        RegisterActivity reg = startNewDevice();
        // A name of only spaces counts as empty: a hint toast is shown and the middleware still
        // reports the device as unregistered.
        confirm("   ");
        host.run(300);
        assertEquals(reg.getString(R.string.register_input_name), ShadowToast.getTextOfLatestToast());
        String mwId = reg.getIntent().getStringExtra("MWDEVID");
        assertTrue(middleware("auth?mw_device_id=" + mwId).contains("\"registered\": false"));
    }

    private String startAlert() {
        host.startApp();
        // The alert is expected while Launcher is still in front, before any other activity opens.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(host.current() instanceof Launcher);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void refusedDeviceIsToldTheServersMessage() {
        // A saved id that the middleware answers with a refusal for the device.
        prefs().edit().putString("mwDeviceId", "blocked-box").commit();
        assertEquals("Услуга для устройства Дача отключена", startAlert());
    }

    @Test
    public void offlineMiddlewareIsReported() {
        host.stopMiddleware();
        assertEquals(Host.app().getString(R.string.offline_warn), startAlert());
    }
}
