package games.my.mrgs.internal.utils;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The main thread, a pool of background threads, and one serial background thread.
 */
public final class ThreadUtils {
    private static final ExecutorService background = Executors.newCachedThreadPool(daemon("MRGSBackground"));
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(daemon("MRGSSerial"));
    private static volatile Handler mainHandler;

    private ThreadUtils() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private static Handler main() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs at once on the main thread, otherwise posts to it. */
    public static void runOnUiThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            main().post(r);
        }
    }

    /** Always posts to the main thread. */
    public static void invokeInUiThread(Runnable r) {
        main().post(r);
    }

    public static void invokeInBackground(Runnable r) {
        background.execute(r);
    }

    /** Runs the task in the background and hands its result (empty when it failed) to the main thread. */
    public static <T> void invokeInBackground(Callable<T> task, Consumer<Optional<T>> callback) {
        background.execute(() -> {
            Optional<T> result;
            try {
                result = Optional.ofNullable(task.call());
            } catch (Exception e) {
                result = Optional.empty();
            }
            final Optional<T> out = result;
            runOnUiThread(() -> callback.accept(out));
        });
    }

    public static Executor getSerialExecutor() {
        return serial;
    }
}
