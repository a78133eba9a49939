package games.my.mrgs.utils;

import games.my.mrgs.internal.utils.ThreadUtils;

public final class MRGSThreadUtil {
    private MRGSThreadUtil() {
    }

    /** Runs at once when called on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable r) {
        ThreadUtils.runOnUiThread(r);
    }

    /** Always posts to the main thread. */
    public static void invokeInUiThread(Runnable r) {
        ThreadUtils.invokeInUiThread(r);
    }

    public static void invokeInBackground(Runnable r) {
        ThreadUtils.invokeInBackground(r);
    }
}
