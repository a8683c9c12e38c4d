package net.brinotec.wp_iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.squareup.picasso.PicassoProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Android host's part under Robolectric, for the tests and the start command: starts the
 * middleware stand-in, starts the app from its launcher intent as a device would, follows the
 * activities it starts and finishes, and lets the main looper run by the clock. System.exit is
 * turned into an {@link Exit} thrown to the caller, so the JVM survives the app's exits.
 */
public class Host {

    public static class Exit extends SecurityException {
        Exit() {
            super("System.exit");
        }
    }

    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Activities that were hidden when the device turned: they change as they come back. */
    private final Set<ActivityController<? extends Activity>> unturned = new HashSet<>();
    private Process middleware;
    public String baseUrl;

    public void startMiddleware() throws Exception {
        middleware = new ProcessBuilder("python3", "stubs/middleware.py", "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(middleware.getInputStream())).readLine();
        baseUrl = "http://localhost:" + line.replaceAll("\\D+", "") + "/";
    }

    public void stopMiddleware() {
        if (middleware != null) middleware.destroy();
    }

    /** Whether e comes of the app's System.exit. */
    public static boolean exited(Throwable e) {
        for (; e != null; e = e.getCause()) if (e instanceof Exit) return true;
        return false;
    }

    public static void blockExit(boolean block) {
        System.setSecurityManager(!block ? null : new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkPermission(Permission perm, Object context) {}

            @Override
            public void checkExit(int status) {
                throw new Exit();
            }
        });
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The providers a manifest merger would add, then the LAUNCHER activity. */
    public void startApp() {
        app().getSharedPreferences("WPIPTVCONF", 0).edit().putString("baseurl", baseUrl).commit();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "net.brinotec.wp_iptv.lifecycle-process");
        Robolectric.setupContentProvider(PicassoProvider.class, "net.brinotec.wp_iptv.com.squareup.picasso");
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** A key pressed and released after held ms, delivered to to (a window or a view). */
    public static void press(Predicate<KeyEvent> to, int code, long held) {
        long t = SystemClock.uptimeMillis();
        to.test(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        to.test(new KeyEvent(t, t + held, KeyEvent.ACTION_UP, code, 0));
    }

    /** A finger's tap on a view, released after held ms. */
    public void tap(View v, long held) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN));
        run(held);
        v.dispatchTouchEvent(touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP));
    }

    private static MotionEvent touch(long down, long t, int action) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = 10;
        c.y = 10;
        return MotionEvent.obtain(down, t, action, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** HOME: the app goes to the background, its activities on screen pause and stop. */
    public void home() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        if (top.get() instanceof SuppActivity && stack.size() > 1) stack.get(stack.size() - 2).stop();
    }

    /**
     * Turns the device between portrait and landscape. The activity in front gets the new
     * configuration now: onConfigurationChanged where the manifest declares the change, else it is
     * recreated and shown again. Hidden ones get it as they come back.
     */
    public void turn() {
        boolean portrait = app().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        unturned.addAll(stack);
        turned(stack.get(stack.size() - 1));
        run(0);
    }

    private void turned(ActivityController<? extends Activity> c) {
        if (!unturned.remove(c)) return;
        Activity before = c.get();
        c.configurationChange();
        if (c.get() != before) c.visible().windowFocusChanged(true);
    }

    /**
     * Ends the app as its process ends: the activities and their alerts go, and
     * ProcessLifecycleOwner, one static object in the JVM where a device has one a process, starts
     * again from a new registry.
     */
    public void end() throws ReflectiveOperationException {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(WpIptvApp.getInstance());
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        stack.clear();
        unturned.clear();
        ShadowAlertDialog.reset();
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        set(owner, "mRegistry", new LifecycleRegistry(owner));
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
    }

    private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts the intent's activity; one that runs already (singleTask, reorder to front) gets it as a new intent. */
    @SuppressWarnings("unchecked")
    public void launch(Intent intent) {
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(intent.getComponent().getClassName()) && c != top) {
                if (top != null) top.pause();
                stack.remove(c);
                stack.add(c);
                c.newIntent(intent).restart().resume();
                turned(c);
                if (top != null) top.stop();
                return;
            }
        }
        if (top != null && top.get().getClass().getName().equals(intent.getComponent().getClassName())) {
            top.newIntent(intent);
            return;
        }
        if (top != null) top.pause();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (top != null && !(current() instanceof SuppActivity)) top.stop();
    }

    /** Lets the app run for ms: the looper by the clock, started and finished activities followed. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    public boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void follow() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) launch(next);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) c.pause();
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (c.get() instanceof SuppActivity) below.resume();
                else below.restart().resume();
                turned(below);
            }
            if (wasTop) c.stop();
            c.destroy();
        }
    }
}
