/*
 * Application class that keeps itself as a static instance and enables Crashlytics, tagging
 * reports with the package version code. When the process lifecycle reports ON_STOP, it calls
 * Launcher.exitApp(). Its static getContext picks whichever screen context is current and falls
 * back to the application.
 */
package net.brinotec.wp_iptv;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WpIptvApp extends MultiDexApplication implements LifecycleObserver {

    static WpIptvApp instance;

    /**
     * Preference order is ExoPlayerActivity's instance while player is non-null and Main is not
     * visible, then Main, then Launcher, then this application. A null from the player branch
     * skips Launcher and goes straight to the application.
     */
    public static Context getContext() {
        ContextWrapper c = Main.getInstance();
        if (ExoPlayerActivity.player != null && !Main.visible) {
            c = ExoPlayerActivity.getInstance();
        } else if (c == null) {
            c = Launcher.getInstance();
        }

        if (c == null) {
            c = getInstance();
        }

        return c;
    }

    public static WpIptvApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return getInstance().getBaseContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ProcessLifecycleOwner sends ON_STOP once for the whole app, after its last visible
        // activity stops, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        instance = this;

        String versionCode;
        try {
            versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }catch (PackageManager.NameNotFoundException e) {
            versionCode = "UNKNOWN";
            e.printStackTrace();
        }

        FirebaseCrashlytics.getInstance().setCustomKey("version_code", versionCode);

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        Launcher.exitApp();
    }

}
