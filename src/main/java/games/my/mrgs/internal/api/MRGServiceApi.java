package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.metrics.MetricEvent;

import java.util.List;

import games.my.mrgs.tracker.MRGSTrackerEvent;

/**
 * The SDK's own calls to its server: config, metric batches, tracker event batches.
 */
public interface MRGServiceApi {
    void config();

    void metrics(@NonNull List<MetricEvent> events);

    void events(@NonNull String endpoint, @NonNull List<MRGSTrackerEvent> events);
}
