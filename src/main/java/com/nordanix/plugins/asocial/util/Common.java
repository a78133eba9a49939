package com.nordanix.plugins.asocial.util;

import android.os.Handler;
import android.os.Looper;

public class Common {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /** Runs the task on the main thread: at once when called there, else posted to it. */
    public static void runOnUIThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            sMainHandler.post(task);
        }
    }
}
