/*
 * Stand-in for Firebase Crashlytics (no registry serves it, and its service can't be reached
 * here), which the code reaches by reflection: recordException writes the non-fatal report that it
 * would upload to the log, tag "FirebaseCrashlytics".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "non-fatal recorded", throwable);
    }
}
