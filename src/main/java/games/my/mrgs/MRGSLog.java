package games.my.mrgs;

import android.util.Log;

/**
 * The SDK's log, under the tag "MRGSLog".
 */
public final class MRGSLog {
    private static final String TAG = "MRGSLog";

    private MRGSLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /** Verbose, for messages that may carry private data. */
    public static void vp(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    /** Logs the name of the calling method. */
    public static void function() {
        function(false);
    }

    /** Logs the name of the calling method; verbose also logs its caller. */
    public static void function(boolean verbose) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        int i = trace.length > 1 && trace[1].getMethodName().equals("function") ? 2 : 1;
        if (trace.length > i) {
            StackTraceElement e = trace[i];
            String msg = e.getClassName() + "#" + e.getMethodName();
            if (verbose && trace.length > i + 1) {
                msg += " from " + trace[i + 1].getClassName() + "#" + trace[i + 1].getMethodName();
            }
            Log.v(TAG, msg);
        }
    }
}
