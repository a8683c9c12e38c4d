/*
 * Runs the app under Robolectric as an interactive session against the middleware named by
 * -Dbaseurl. run loads the saved preferences into WPIPTVCONF, starts the app and then reads
 * commands from standard input until "quit" or end of input. Each command acts on the current
 * activity, or on the alert in front of it, lets the host run for a while and prints a text dump
 * of the screen. When a command makes the app end its process, the preferences are saved and the
 * app is created and started again. They are also saved when the loop ends. Across commands the
 * class keeps the host, the properties file and the last alert whose focus it reset.
 */
package net.brinotec.wp_iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: the app on its Android host (Robolectric) against the middleware at
 * -Dbaseurl, driven by commands on standard input (see README). The device's settings are kept
 * in target/device.properties between starts, as a device keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Host host = new Host();
    private final File saved = new File("target/device.properties");
    /**
     * The alert whose focus was already cleared, so each alert gets that treatment only on the
     * first key sent while it shows.
     */
    private AlertDialog refocused;

    @Test
    public void run() throws Exception {
        // Exit blocking is switched on for the whole session and switched off in the finally
        // block, so it is undone even when start or commands throw.
        Host.blockExit(true);
        try {
            // Falls back to Main.BASEURL when no -Dbaseurl property is given.
            host.baseUrl = System.getProperty("baseurl", Main.BASEURL);
            // Driven by keys like a device with a remote: its windows are not in touch mode.
            ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
            start();
            commands();
        } finally {
            Host.blockExit(false);
        }
    }

    private void commands() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // Both end of input and a trimmed line equal to "quit" leave the loop, and either way save
        // runs afterwards.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            // The limit of 3 keeps the spaces in the text of "type ID TEXT" inside w[2]. An empty
            // line gives w[0] == "", which falls to the default case and prints the command list.
            String[] w = line.trim().split("\\s+", 3);
            try {
                System.out.println(command(w));
            } catch (Exception e) {
                // Ordinary failures, such as a command missing its argument
                // (ArrayIndexOutOfBoundsException), are printed and the loop goes on to the next
                // line.
                if (!Host.exited(e)) {
                    System.out.println("error: " + e);
                    continue;
                }
                System.out.println("the app ended its process; it starts again");
                // Saving before restart matters because start reloads the preferences from the
                // file it writes.
                save();
                restart();
            }
        }
        save();
    }

    private void start() throws Exception {
        // The preferences are cleared first, so a key that is missing from the file is also
        // missing in the app. Every property is stored as a String.
        SharedPreferences.Editor prefs = Host.app().getSharedPreferences("WPIPTVCONF", 0).edit().clear();
        if (saved.exists()) {
            Properties p = new Properties();
            try (FileInputStream f = new FileInputStream(saved)) {
                p.load(f);
            }
            for (String k : p.stringPropertyNames()) prefs.putString(k, p.getProperty(k));
        }
        // commit writes synchronously, so the app sees the loaded values when it starts on the
        // next line.
        prefs.commit();
        host.startApp();
        host.run(2000);
        System.out.println(screen());
    }

    /** A new process: the old activities go, the app is created again and started. */
    private void restart() throws Exception {
        // The old activities are ended before onCreate runs again on the same application object,
        // and then start loads the saved preferences anew.
        host.end();
        WpIptvApp.getInstance().onCreate();
        start();
    }

    private void save() throws Exception {
        Properties p = new Properties();
        for (Map.Entry<String, ?> e : Host.app().getSharedPreferences("WPIPTVCONF", 0).getAll().entrySet()) {
            // Only String values are kept, so int, boolean and set preferences are lost across
            // starts. baseurl is left out, so it never comes back from the file and the middleware
            // address stays the one given for this session.
            if (e.getValue() instanceof String && !e.getKey().equals("baseurl")) p.setProperty(e.getKey(), (String) e.getValue());
        }
        try (FileOutputStream f = new FileOutputStream(saved)) {
            p.store(f, "WPIPTVCONF of the started app");
        }
    }

    private String command(String[] w) throws Exception {
        Activity a = host.current();
        switch (w[0]) {
            case "key":
            case "longkey": {
                // A name is turned into a key code, e.g. "key dpad_up" becomes KEYCODE_DPAD_UP.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1].toUpperCase());
                // HOME is not dispatched to a window; the host sends the app to the background
                // instead.
                if (code == KeyEvent.KEYCODE_HOME) {
                    host.home();
                    break;
                }
                if (alert() != null && alert() != refocused) {
                    // Robolectric gives an alert its first focus before its first layout, where a
                    // device's lets it fall on the button; given again once, it does.
                    refocused = alert();
                    if (refocused.getCurrentFocus() != null) refocused.getCurrentFocus().clearFocus();
                }
                // The window in front gets the key: an alert, else the activity.
                Window.Callback to = alert() != null ? alert() : a;
                // longkey holds the press for 1500, while key holds it for 0.
                Host.press(to::dispatchKeyEvent, code, w[0].equals("key") ? 0 : 1500);
                break;
            }
            case "turn":
                host.turn();
                break;
            case "click":
                viewById(a, w[1]).performClick();
                break;
            case "longclick":
                viewById(a, w[1]).performLongClick();
                break;
            case "item":
            case "longitem":
                item(a, Integer.parseInt(w[1]), w[0].equals("longitem"));
                break;
            case "type":
                ((EditText) viewById(a, w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "wait":
                // Seconds are converted to the host's milliseconds, e.g. "wait 2.5" runs 2500. The
                // screen is returned at once, without the extra run(1000) below.
                host.run((long) (Double.parseDouble(w[1]) * 1000));
                return screen();
            case "screen":
                break;
            case "shot": {
                // Only the current activity's decor view is drawn, so an alert's own window is not
                // part of the PNG. Nothing is run after the shot.
                View root = host.current().getWindow().getDecorView();
                Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(b));
                try (FileOutputStream f = new FileOutputStream(w[1])) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, f);
                }
                return "saved " + w[1];
            }
            default:
                // An unknown command returns this list without running the host.
                return "commands: key NAME, longkey NAME, turn, click ID, longclick ID, item N, longitem N, "
                        + "type ID TEXT, wait SECONDS, screen, shot FILE, quit";
        }
        // Every command that breaks out of the switch lets the app work for 1000 before the screen
        // is read.
        host.run(1000);
        return screen();
    }

    private static View viewById(Activity a, String name) {
        // The name is looked up as an id resource of the app package. An unknown name finds no
        // view and ends up as the IllegalArgumentException below, which commands prints as an
        // error.
        View v = a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    /** Row n of the list on screen: a tap, or a press held past the long press time. */
    private void item(Activity a, int n, boolean longPress) {
        // A shown ListView takes precedence. Its row n is built by the adapter with no
        // convertView, and n is passed as both position and id.
        ListView lv = find(a.getWindow().getDecorView(), ListView.class);
        if (lv != null) {
            View row = lv.getAdapter().getView(n, null, lv);
            if (longPress) lv.getOnItemLongClickListener().onItemLongClick(lv, row, n, n);
            else lv.performItemClick(row, n, n);
            return;
        }
        // For a RecyclerView, the view at n only exists once the list has scrolled and laid out,
        // hence the run(100) before the tap. A long press holds for 700 and a tap for 50.
        RecyclerView rv = find(a.getWindow().getDecorView(), RecyclerView.class);
        rv.scrollToPosition(n);
        host.run(100);
        host.tap(rv.getLayoutManager().findViewByPosition(n), longPress ? 700 : 50);
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // The search is depth-first and checks the parent before its children. It returns the
        // first shown match, or null.
        if (cls.isInstance(v) && v.isShown()) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The current activity and the texts it shows, in order, with an alert and the last toast. */
    private String screen() {
        StringBuilder s = new StringBuilder("== " + host.current().getClass().getSimpleName() + "\n");
        texts(host.current().getWindow().getDecorView(), s);
        // Only an alert that is still showing is listed. The latest toast is reported whenever one
        // has been shown, not only while it is on screen.
        if (alert() != null) s.append("alert: ").append(shadowOf(alert()).getMessage()).append('\n');
        if (ShadowToast.getLatestToast() != null) s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return s.toString();
    }

    private static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest alert counts as no alert.
        return d != null && d.isShowing() ? d : null;
    }

    private static void texts(View v, StringBuilder s) {
        // A hidden view hides its whole subtree, so nothing beneath it is printed.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Ids whose top byte is 0x7f belong to the app's package and are printed by entry
            // name, e.g. "label: Новости". Views with other ids or no id print an empty name
            // before the colon. Newlines become spaces so each view takes exactly one line.
            String id = v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
            s.append(id).append(": ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
        }
    }
}
