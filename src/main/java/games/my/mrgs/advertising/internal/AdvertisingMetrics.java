/*
 * Counts advertising failures as metrics. Each public method maps one failure kind to a fixed
 * negative metric id and passes it, with the placement id, to trackMetric. That method sends a
 * count of one and tries to attach the placement id as an integer value.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMetrics;

public class AdvertisingMetrics {
    private static final int APP_CRASHED = -9;
    private static final int APP_WAS_CLOSED = -8;
    private static final int CONTENT_LOADING_ERROR = -10;
    private static final int HASH_CHECKING_ERROR = -11;
    private static final int LINK_CHECKING_ERROR = -14;
    private static final int LOCAL_HASH_CHECKING_ERROR = -12;
    private static final int ZIP_EXTRACT_ERROR = -15;

    public static void appCrashed(String placementId) {
        trackMetric(APP_CRASHED, placementId);
    }

    public static void appWasClosed(String placementId) {
        trackMetric(APP_WAS_CLOSED, placementId);
    }

    public static void contentLoadingError(String placementId) {
        trackMetric(CONTENT_LOADING_ERROR, placementId);
    }

    public static void hashCheckingError(String placementId) {
        trackMetric(HASH_CHECKING_ERROR, placementId);
    }

    public static void linkCheckingError(String placementId) {
        trackMetric(LINK_CHECKING_ERROR, placementId);
    }

    public static void localHashCheckingError(String placementId) {
        trackMetric(LOCAL_HASH_CHECKING_ERROR, placementId);
    }

    public static void zipExtractError(String placementId) {
        trackMetric(ZIP_EXTRACT_ERROR, placementId);
    }

    private static void trackMetric(int metricId, String parameter) {
        try {
            // A placement id of "42" is sent as the value 42; only a plain decimal string that
            // fits in an int gets through parseInt.
            MRGSMetrics.addMetric(metricId, 1, 0, Integer.parseInt(parameter));
        } catch (Exception e) {
            // Reached when the placement id is null, non-numeric such as "banner", or out of int
            // range, so the failure is still counted, with -1 in place of the id.
            MRGSMetrics.addMetric(metricId, 1, 0, -1);
        }
    }
}
