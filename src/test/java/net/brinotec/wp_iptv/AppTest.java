/*
 * Gives every Robolectric test the same setup and teardown around a running app. Before each test
 * the middleware is started through host, and Main's static lists, caches and selections are
 * reset. Those static fields live as long as the JVM, so without the reset one test's state would
 * reach the next. Host.blockExit is switched on for the whole class and off after it. After each
 * test the app is ended, the static player is released and cleared, and the middleware is stopped.
 * The helpers wait for a condition for up to 15 s, press keys on the current activity, and fetch
 * raw text from the middleware API.
 */
package net.brinotec.wp_iptv;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets a fresh middleware stand-in and starts the app through Host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Host host = new Host();

    @BeforeClass
    public static void blockExit() {
        Host.blockExit(true);
    }

    @AfterClass
    public static void allowExit() {
        Host.blockExit(false);
    }

    @Before
    public void startMiddleware() throws Exception {
        host.startMiddleware();
        Main.remindsData.clear();
        Main.progsList.clear();
        Main.epgList.clear();
        Main.epg.clear();
        Main.osd.clear();
        Main.sortModeOn = Main.sorted = false;
        // Zero matches the starting values of these static ints.
        Main.cat_selected = Main.prog_selected = Main.catpos_played = Main.progpos_played = 0;
        Main.epg_time = Main.epg_selected = Main.repeatCounter = 0;
    }

    @After
    public void stopAll() throws Exception {
        host.end();
        // The player is static, so it is released and set to null. Otherwise Main.play in the next
        // test would treat it as still playing.
        if (ExoPlayerActivity.player != null) ExoPlayerActivity.player.release();
        ExoPlayerActivity.player = null;
        host.stopMiddleware();
    }

    protected static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("WPIPTVCONF", 0);
    }

    /** Starts a device that the data file registers, and waits for Main's categories. */
    protected Main startRegistered() {
        // commit writes synchronously, so the id is stored before Launcher.onCreate reads it.
        prefs().edit().putString("mwDeviceId", "demo-tv").commit();
        host.startApp();
        // The wait ends only when Main is current, its categories have loaded and the adapter is
        // attached to a RecyclerView.
        await(() -> host.current() instanceof Main && Main.getCatsAdapter().getItemCount() > 0
                && Main.getCatsAdapter().getRecyclerView() != null);
        return (Main) host.current();
    }

    protected void await(BooleanSupplier done) {
        // Fails the test with "timed out" when the condition is still false after 15000 ms.
        assertTrue("timed out", host.runUntil(done, 15000));
    }

    protected <T extends Activity> T awaitActivity(Class<T> cls) {
        await(() -> cls.isInstance(host.current()));
        return cls.cast(host.current());
    }

    protected View view(int id) {
        return host.current().findViewById(id);
    }

    protected void key(int code) {
        press(code, 0);
    }

    protected void longKey(int code) {
        // The key is held for 1500 ms before release.
        press(code, 1500);
    }

    /** A key pressed on the current activity and released after held ms. */
    private void press(int code, long held) {
        Host.press(host.current()::dispatchKeyEvent, code, held);
        host.run(0);
    }

    /** A call to the middleware stand-in, for what it keeps. */
    protected String middleware(String path) throws Exception {
        // The path is appended to the base URL plus "api/". For example, "menu" reads the whole
        // reply from api/menu as UTF-8.
        try (InputStream in = new URL(host.baseUrl + "api/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
