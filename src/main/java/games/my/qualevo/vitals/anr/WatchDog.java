package games.my.qualevo.vitals.anr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watches the main thread. Every poll period it checks whether the main looper ran the tick that it
 * posted; while the tick stays unrun and the app is active the main thread counts as stalled. At
 * warnDelta ms of stall (timeout if warnDelta is not below it) it asks the interceptor, which
 * returns how many ms more to wait, or 0 for an ANR; the listener then gets one ANRError per stall.
 */
public class WatchDog extends Thread
{
    public interface Interceptor
    {
        long intercept(long duration);
    }

    public interface Listener
    {
        void onAppNotResponding(ANRError error, long duration);
    }

    private final AppLifecycleListener _lifecycle;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean _ticked = true;
    private final Runnable _tick = () -> _ticked = true;

    private volatile long _timeoutMs = 5000L;
    private volatile long _warnDeltaMs = 5000L;
    private volatile long _pollPeriodMs = 50L;
    private volatile String _reportThreadNamePrefix = "";
    private volatile boolean _killApp;
    private volatile Interceptor _interceptor = duration -> 0;
    private volatile Listener _listener = (error, duration) -> { };

    public WatchDog(AppLifecycleListener lifecycle)
    {
        super("|ANR-WatchDog|");
        _lifecycle = lifecycle;
    }

    public WatchDog setTimes(long timeoutMs, long warnDeltaMs, long pollPeriodMs)
    {
        _timeoutMs = timeoutMs;
        _warnDeltaMs = warnDeltaMs;
        _pollPeriodMs = pollPeriodMs;
        return this;
    }

    public WatchDog setReportThreadNamePrefix(String prefix)
    {
        _reportThreadNamePrefix = prefix;
        return this;
    }

    public WatchDog setKillApp(boolean killApp)
    {
        _killApp = killApp;
        return this;
    }

    public WatchDog setInterceptor(Interceptor interceptor)
    {
        _interceptor = interceptor;
        return this;
    }

    public WatchDog setListener(Listener listener)
    {
        _listener = listener;
        return this;
    }

    @Override
    public void run()
    {
        long stallStart = 0;
        long checkAt = 0;
        boolean reported = false;
        while (!isInterrupted())
        {
            long now = System.nanoTime() / 1000000L;
            boolean active = _lifecycle.isApplicationActive();
            if (_ticked || !active)
            {
                // The main thread ran the last tick, or the app is in the background: count from now.
                stallStart = now;
                checkAt = _warnDeltaMs > 0 && _warnDeltaMs < _timeoutMs ? _warnDeltaMs : _timeoutMs;
                reported = false;
                if (_ticked)
                {
                    _ticked = false;
                    _mainHandler.post(_tick);
                }
            }
            else if (!reported && now - stallStart >= checkAt)
            {
                long duration = now - stallStart;
                long more = _interceptor.intercept(duration);
                if (more > 0)
                {
                    checkAt = duration + more;
                }
                else
                {
                    reported = true;
                    Log.w("Vitals", "Main thread stalled for " + duration + " ms"
                            + (_killApp ? "; the process is to be killed" : ""));
                    _listener.onAppNotResponding(ANRError.New(duration, _reportThreadNamePrefix), duration);
                }
            }
            try
            {
                Thread.sleep(_pollPeriodMs);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
