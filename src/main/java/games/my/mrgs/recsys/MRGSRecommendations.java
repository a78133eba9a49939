/*
 * Exposes the recommendations API as a lazily created process-wide singleton backed by RecSysImpl.
 */
package games.my.mrgs.recsys;

import games.my.mrgs.recsys.internal.RecSysImpl;

public abstract class MRGSRecommendations {

    protected static final String TAG = "MRGSRecommendations";

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * null check inside the lock stops two threads from each creating an instance.
     */
    public static MRGSRecommendations getInstance() {
        MRGSRecommendations localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSRecommendations.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new RecSysImpl();
                }
            }
        }
        return localInstance;
    }

    private static volatile MRGSRecommendations instance;

    public abstract void trackEvent(MRGSRecSysEvent event);

}
