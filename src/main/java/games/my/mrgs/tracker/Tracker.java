/*
 * Buffers tracker events per endpoint in one process-wide instance and hands them in batches to
 * the transfer service's events call. Each tracked event is enriched first, and only the
 * enrichment callback files it under its normalized endpoint and then checks whether to flush. A
 * flush happens when that endpoint's list reaches 20 events or at least 60 seconds have passed
 * since the last flush. Flushing sends a copy of each non-empty list and clears it. The map and
 * the last-sent time are only touched while holding the map's monitor.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Tracker {

    protected static final String TAG = MRGSTracker.class.getSimpleName();
    private static final int MAX_SIZE_TO_SENDING = 20;
    /**
     * Sixty, compared directly with MRGS.timeUnix() values in flushIfNeed.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile Tracker instance;
    private final Map<String, List<MRGSTrackerEvent>> events = new HashMap<>();
    /**
     * Starts at 0, so the time test in flushIfNeed passes on the first check and the first filed
     * event triggers a flush.
     */
    private long lastSentTime = 0;

    @NonNull
    public static Tracker getInstance() {
        // The volatile field is read once into a local so the fast path needs no lock.
        Tracker i = instance;
        if (null == i) {
            synchronized (Tracker.class) {
                i = instance;
                if (null == i) {
                    instance = i = new Tracker();
                }
            }
        }
        return i;
    }

    Tracker() {
    }

    public void trackEvent(@NonNull MRGSTrackerEvent event) {
        MRGSLog.vp(TAG + " trackEvent: " + event);
        if (null == event) {
            MRGSLog.vp(TAG + " trackEvent, failed: event cannot be null");
            return;
        }

        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // The event is buffered only inside this callback, so it joins a batch after enrichment
        // completes, possibly on another thread, which is why the map is locked; the JSON passed
        // to the callback is not used, the event itself is stored.
        EventEnrichment.enrich(event.json, new Consumer<JSONObject>() {
            @Override
            public void accept(JSONObject json) {
                synchronized (events) {
                    String endpoint = TrackerUtils.fixEndpoint(event.endpoint);

                    List<MRGSTrackerEvent> eventsList = events.get(endpoint);
                    if (null == eventsList) {
                        eventsList = new ArrayList<>();
                        events.put(endpoint, eventsList);
                    }
                    eventsList.add(event);

                    flushIfNeed(eventsList);
                }
            }
        });

    }

    public void flushIfNeed() {
        flushIfNeed(null);
    }

    private void flushIfNeed(@Nullable List<MRGSTrackerEvent> eventsList) {
        synchronized (events) {
            // Example: 19 events are buffered for an endpoint and the 20th arrives, so size 20 >=
            // 20 and everything is flushed; the public no-argument overload passes null, so only
            // the time test applies there.
            if ((null != eventsList && eventsList.size() >= MAX_SIZE_TO_SENDING)
                    || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
                flush();
            }
        }
    }

    public void flush() {
        synchronized (events) {
            // The timestamp is set before the emptiness check, so even a flush with nothing to
            // send restarts the 60-second window.
            lastSentTime = MRGS.timeUnix();

            if (events.values().isEmpty()) {
                return;
            }

            for (Map.Entry<String, List<MRGSTrackerEvent>> entry : events.entrySet()) {
                List<MRGSTrackerEvent> eventList = entry.getValue();
                if (eventList.isEmpty()) {
                    continue;
                }

                String endpoint = entry.getKey();
                // The copy is sent and the original cleared, so events added later never reach the
                // list already handed off, and the emptied list stays in the map for reuse.
                List<MRGSTrackerEvent> eventsListCopy = new ArrayList<>(eventList);
                eventList.clear();

                MRGSTransferManager.serviceApi().events(endpoint, eventsListCopy);
            }
        }
    }
}
