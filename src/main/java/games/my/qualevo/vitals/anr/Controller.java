/*
 * Static entry points for an ANR watchdog that follows the app lifecycle and reports to
 * Crashlytics when that library binds. enableWatchDog creates one shared WatchDog, or reconfigures
 * the existing one. It installs an interceptor that grants a grace period and a listener that
 * either kills the process or records the error, starts the watchdog, and then replays ANRs saved
 * by earlier sessions. Call setContext first, because the kill path and the replay both pass the
 * stored context to Dumper.
 */
package games.my.qualevo.vitals.anr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public final class Controller
{
    private static final CrashlyticsSupport _crashlyticsSupport = new CrashlyticsSupport();
    private static WatchDog _watchDog;
    /**
     * Null until setContext is called. It is read by the ANR listener and by the saved-ANR replay.
     */
    private static Context _context;

    public static void startActivityLifecycleListener()
    {
        Log.d("Vitals", "startActivityLifecycleListener");
        try
        {
            AppLifecycleListener.instance().setApplicationActive(true);
        }
        catch (Exception ex)
        {
            Log.w("Vitals", "Failed startActivityLifecycleListener", ex);
        }
    }

    public static void setContext(Context context)
    {
        _context = context;
    }

    public static void enableWatchDog()
    {
        // Defaults: a 4500 ms timeout and a warn delta of 3500 ms, so the grace period after a
        // warning is 4500 - 3500 = 1000 ms, polled every 50 ms. The handler never claims the ANR
        // and killApp is false, so ANRs only go to Crashlytics.
        final long timeoutMs = 4500L;
        final long warnDeltaMs = timeoutMs - 1000L;
        final long pollPeriodMs = 50L;

        enableWatchDog(false, timeoutMs, warnDeltaMs, pollPeriodMs, new IANRHandler()
        {
            @Override
            public boolean OnANR(long duration)
            {
                return false;
            }

            @Override
            public void OnWarnANR()
            { }
        });
    }

    public static void enableWatchDog(final boolean killApp, final long timeoutMs, final long warnDeltaMs, final long pollPeriodMs, final IANRHandler handler)
    {
        if (_watchDog == null)
        {
            Log.d("Vitals", "Initializing and starting WatchDog");
            _watchDog = new WatchDog(AppLifecycleListener.instance());
        }
        else
        {
            Log.w("Vitals", "Watchdog is already running. Will just setup the new params.");
        }

        _watchDog
            .setTimes(timeoutMs, warnDeltaMs, pollPeriodMs)
            .setReportThreadNamePrefix("UnityMain")
            .setKillApp(killApp)                         // Whether to kill the process on ANR
            .setInterceptor(duration ->
            {
                Log.d("Vitals", "ANR interceptor duration: " + duration);

                Log.d("Vitals", "ANR interceptor initial timeout: " + timeoutMs);

                // Receives the duration that Looper was seen stuck.
                // Must return the amount of milliseconds for the
                // next wait
                // Or 0 if don't want to wait anymore
                if (duration >= timeoutMs)
                {
                    return 0;
                }
                else
                {
                    handler.OnWarnANR();
                    // Example with defaults: a reported duration of 3000 ms is below 4500, so
                    // OnWarnANR runs and 1000 ms more is requested. A duration of 4500 or more
                    // returns 0.
                    long newInterval = timeoutMs - warnDeltaMs;
                    Log.w("Vitals", "Possible ANR. Waiting " + newInterval + " ms more before the crash.");
                    return newInterval;
                }
            })
            .setListener((noResponse, duration) ->
            {
                Log.e("Vitals", "App is not responding", noResponse);
                // A handler that returns true takes over: nothing is saved, killed or recorded.
                // With killApp, the error is saved through Dumper before the process is killed,
                // and Crashlytics is not called on that path.
                if (!handler.OnANR(duration))
                {
                    if (killApp)
                    {
                        Dumper.saveAnr(noResponse, _context);
                        Log.w("Vitals", "Killing the process");
                        android.os.Process.killProcess(android.os.Process.myPid());
                        Log.w("Vitals", "Exiting the application");
                        System.exit(0);
                    }
                    else if (_crashlyticsSupport.IsActive())
                    {
                        Log.d("Vitals", "Crashlytics.RecordEvent");
                        _crashlyticsSupport.RecordEvent(noResponse);
                    }
                }
            });

        // The watchdog is started only if it is not alive. A running one keeps going with the
        // settings just applied.
        if (!_watchDog.isAlive())
        {
            _watchDog.start();
        }

        // Runs on every enableWatchDog call, and only when Crashlytics binds. Without it, saved
        // ANRs are not loaded at all.
        if (_crashlyticsSupport.IsActive())
        {
            Log.d("Vitals", "Loading previous ANRs if any.");
            ArrayList<ANRError> errors = Dumper.loadAnrs(_context);
            int errorCount = errors != null ? errors.size() : 0;
            Log.d("Vitals", "Loaded " + Integer.toString(errorCount) + " errors.");
            if (errorCount > 0)
            {
                for (ANRError error : errors)
                {
                    _crashlyticsSupport.RecordEvent(error);
                    Log.d("Vitals", "ANR registered from the last session", error);
                }
            }
        }
        else
        {
            Log.d("Vitals", "Crashlytics support is not yet available. No saved ANRs will be reported.");
        }
    }

    public static void disableWatchDog()
    {
        if (_watchDog != null)
        {
            Log.d("Vitals", "Watchdog stopped");
            // Interrupting and dropping the reference means the next enableWatchDog builds a fresh
            // WatchDog instead of reusing this one.
            _watchDog.interrupt();
            _watchDog = null;
        }
    }

    /**
     * Blocks the main looper for 9500 ms, which is more than twice the default 4500 ms timeout,
     * and returns that wait.
     */
    public static long causeAnr()
    {
        Log.d("Vitals", "Causing ANR");
        long waitTime = 9500L;
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(() ->
        {
            try
            {
                Thread.sleep(waitTime);
            }
            catch (InterruptedException e)
            {
                Log.e("Vitals", "Can't cause ANR", e);
            }
        });

        return waitTime;
    }

    public static WatchDog getWatchDog()
    {
        return _watchDog;
    }
}
