/*
 * Builds one metric event from the id, value, level and object id, and hands it to the shared
 * MetricsCenter, which does the sending.
 */
package games.my.mrgs;

import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * Counters sent to the SDK's server in batches.
 */
public final class MRGSMetrics {
    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MetricsCenter.getInstance().addEvent(MetricEvent.newEvent(metricId)
                .setValue(value).setLevel(level).setObjectId(objectId).build());
    }
}
