/*
 * Stand-in for the IronSource mediation SDK (not served): its log, one channel per kind; a line
 * goes to the device's log under the tag "IronSource".
 */
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public enum IronLog {
    INTERNAL;

    public void verbose(String message) {
        Log.v("IronSource", name() + ": " + message);
    }
}
