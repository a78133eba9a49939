/*
 * Stand-in for the Adjust attribution SDK, v4 API (no registry serves it): keeps the config that
 * onCreate gets and whether the session runs, and writes each session change and each event that
 * it would send to Adjust's servers to the log, tag "Adjust".
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i("Adjust", "started: app " + config.appToken + ", environment " + config.environment
                + (config.logLevel != null ? ", log level " + config.logLevel : ""));
    }

    public static void onResume() {
        Log.i("Adjust", config == null ? "resume ignored: not started" : "session resumed");
    }

    public static void onPause() {
        Log.i("Adjust", config == null ? "pause ignored: not started" : "session paused");
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w("Adjust", "event " + event.token + " dropped: not started");
            return;
        }
        Log.i("Adjust", "event " + event.token
                + (event.currency != null ? ", revenue " + event.revenue + " " + event.currency : "")
                + " (" + config.environment + ")");
    }
}
