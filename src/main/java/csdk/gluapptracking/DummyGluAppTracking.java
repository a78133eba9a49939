package csdk.gluapptracking;

/**
 * Used when actual app tracking is disabled.
 */
public class DummyGluAppTracking implements IGluAppTracking {

    /**
     * Every method is a no-op, so callers need no null checks when tracking is off or
     * unconfigured.
     */
    @Override
    public void trackRevenueInUsd(double price) {
    }

    @Override
    public void logEvent(String eventName) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
