// Stand-in for Firebase (com.google.firebase), a Google cloud service the app cannot reach here.
package com.google.firebase.crashlytics;

import android.util.Log;

/** Writes custom keys and non-fatal exceptions to the log (tag FirebaseCrashlytics). */
public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "Custom key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception recorded", throwable);
    }
}
