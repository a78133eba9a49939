/*
 * Each public method reports one fixed negative code to MRGSMetrics, followed by 1, 0 and the page
 * id as an int.
 */
package games.my.mrgs.showcase.internal.metrics;

import games.my.mrgs.MRGSMetrics;

/**
 * This class is used to send metrics for ads.
 */
public class AdsMetrics {
    private static final int APP_WAS_CLOSED = -8;

    private static final int CONTENT_LOADING_ERROR = -10;

    private static final int HASH_CHECKING_ERROR = -11;

    private static final int LOCAL_HASH_CHECKING_ERROR = -12;

    private static final int LINK_CHECKING_ERROR = -14;

    public static void appWasClosed(String pageId) {
        // Integer.parseInt throws NumberFormatException for a null or non-numeric id such as
        // "12a", so callers must pass digits only; "12" is sent as 12.
        MRGSMetrics.addMetric(APP_WAS_CLOSED, 1, 0, Integer.parseInt(pageId));
    }

    public static void contentLoadingError(String pageId) {
        MRGSMetrics.addMetric(CONTENT_LOADING_ERROR, 1, 0, Integer.parseInt(pageId));
    }

    public static void hashCheckingError(String pageId) {
        MRGSMetrics.addMetric(HASH_CHECKING_ERROR, 1, 0, Integer.parseInt(pageId));
    }

    public static void linkCheckingError(String pageId) {
        MRGSMetrics.addMetric(LINK_CHECKING_ERROR, 1, 0, Integer.parseInt(pageId));
    }

    public static void localHashCheckingError(String pageId) {
        MRGSMetrics.addMetric(LOCAL_HASH_CHECKING_ERROR, 1, 0, Integer.parseInt(pageId));
    }

}
