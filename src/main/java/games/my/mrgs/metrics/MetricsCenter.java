/*
 * Buffers metric events in memory and sends them in batches through the transfer service. addEvent
 * passes each event through MetricEventEnrichment, appends the enriched result, and then calls
 * flushIfNeed to decide whether to send. flush hands a copy of the buffer to the service and
 * empties the buffer. Every read or write of the buffer and of lastSentTime happens under the
 * events list's monitor.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MetricsCenter {

    /**
     * 5 minutes is 300 seconds. A batch is sent once this long has passed since the last flush,
     * even if fewer than MAX_SIZE_TO_SENDING events are queued.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5L);
    private static final int MAX_SIZE_TO_SENDING = 5;

    private static volatile MetricsCenter instance;

    @NonNull
    public static MetricsCenter getInstance() {
        if (instance == null) {
            synchronized (MetricsCenter.class) {
                if (instance == null) {
                    instance = new MetricsCenter();
                }
            }
        }
        return instance;
    }

    private final List<MetricEvent> events = new ArrayList<>();
    /**
     * Starts at 0, so the time condition holds on the first check as soon as timeUnix is at least
     * 300.
     */
    private long lastSentTime = 0L;

    /**
     * The event that gets queued is the one passed to the consumer by the enrichment step, not
     * necessarily origin itself.
     */
    public void addEvent(@NonNull final MetricEvent origin) {
        MetricEventEnrichment.enrich(origin, new Consumer<MetricEvent>() {
            @Override
            public void accept(MetricEvent event) {
                synchronized (events) {
                    events.add(event);
                    // Called while holding the events lock; flushIfNeed takes the same lock
                    // again, which Java's reentrant monitors allow.
                    flushIfNeed();
                }
            }
        });
    }

    public void flushIfNeed() {
        synchronized (events) {
            // Example: lastSentTime is 1000, timeUnix is 1200 and 3 events are queued. Neither 3
            // >= 5 nor 1200 >= 1300 holds, so nothing is sent.
            if (events.size() >= MAX_SIZE_TO_SENDING ||
                    MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
                flush();
            }
        }
    }

    public void flush() {
        synchronized (events) {
            // The timer restarts even when the buffer is empty, so an empty flush still delays the
            // next time-based send.
            lastSentTime = MRGS.timeUnix();

            if (events.size() > 0) {
                // Copying before clearing gives the service a list that later addEvent calls
                // cannot change.
                final List<MetricEvent> eventsToSending = new ArrayList<>(events);
                events.clear();

                MRGSTransferManager.serviceApi().metrics(eventsToSending);
            }
        }
    }

}
