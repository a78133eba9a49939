package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

/** The purchase funnel as SDK metrics: one metric, its object telling the step. */
final class BillingMetrics {
    private static final int PURCHASE = -30;

    private BillingMetrics() {
    }

    static void logPurchasingEvent() {
        MRGSMetrics.addMetric(PURCHASE, 1, 0, 1);
    }

    static void logPurchasedEvent() {
        MRGSMetrics.addMetric(PURCHASE, 1, 0, 2);
    }

    static void logCanceledEvent() {
        MRGSMetrics.addMetric(PURCHASE, 1, 0, 3);
    }

    static void logFailedEvent() {
        MRGSMetrics.addMetric(PURCHASE, 1, 0, 4);
    }
}
