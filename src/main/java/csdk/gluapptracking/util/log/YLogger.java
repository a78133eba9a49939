package csdk.gluapptracking.util.log;

import android.util.Log;

/**
 * A logger for one class, writing to the Android log under the class's simple name.
 */
public class YLogger {

    private final String mTag;

    YLogger(String tag) {
        // The Android log rejects tags longer than 23 characters on older devices.
        mTag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public boolean isDebugEnabled() {
        return Log.isLoggable(mTag, Log.DEBUG);
    }

    public void debug(String message) {
        Log.d(mTag, message);
    }

    public void info(String message) {
        Log.i(mTag, message);
    }
}
