package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, compiled with the app: the served library needs the app's
 * Google services configuration, a manifest merger and Google's backend, none of which is here.
 * It has the members the app calls and writes what it is given to the log.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void setCustomKey(String key, String value) {
        if (enabled) Log.i(TAG, key + " = " + value);
    }

    public void log(String message) {
        if (enabled) Log.w(TAG, message);
    }
}
