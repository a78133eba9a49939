package csdk.gluapptracking;

/**
 * App tracking SDK "big picture".
 */
public interface IGluAppTracking {
    /**
     * Price is in US dollars.
     */
    void trackRevenueInUsd(double price);

    /**
     * Names are logical; the implementation translates them to SDK tokens.
     */
    void logEvent(String eventName);

    /**
     * Forward the activity's pause and resume so the SDK can track sessions.
     */
    void onPause();

    void onResume();
}
