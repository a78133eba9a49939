package games.my.qualevo.vitals.anr;

/**
 * Whether the application is in the foreground. The WatchDog counts a stall of the main thread
 * only while it is; the engine sets it.
 */
public final class AppLifecycleListener
{
    private static final AppLifecycleListener _instance = new AppLifecycleListener();

    private volatile boolean _applicationActive;

    public static AppLifecycleListener instance()
    {
        return _instance;
    }

    public void setApplicationActive(boolean active)
    {
        _applicationActive = active;
    }

    public boolean isApplicationActive()
    {
        return _applicationActive;
    }
}
