/*
 * Queues HTTP requests to the service backend through MRGSTransferManager, building each URL from
 * the app id and the host. config adds a request built with post() and no body argument to the
 * buffer. metrics and events turn their events into one JSON array and push it to the front of the
 * queue as a persistent form-typed POST. Nothing is queued when no event serializes.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.tracker.MRGSTrackerEvent;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGServiceApiImpl implements MRGServiceApi {
    /**
     * Both fields are fixed at construction and feed every URL built in this class.
     */
    final String appId;
    final MRGSHost host;

    public MRGServiceApiImpl(@NonNull String appId, @NonNull MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config() {
        MRGSTransferManager.addRequestToBuffer(new HttpRequest.Builder().
                url(host.getConfig(appId)).
                post().
                build());
    }

    @Override
    public void metrics(@NonNull List<MetricEvent> events) {
        JSONArray array = new JSONArray();
        // An event whose toJson throws is logged and left out, so the array can hold fewer entries
        // than the list.
        for (MetricEvent event : events) {
            try {
                array.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#metrics, exception: " + e);
            }
        }

        // An empty list, or one where every event failed to serialize, reaches the else branch and
        // nothing is queued.
        if (array.length() > 0) {
            MRGSTransferManager.addRequestFirst(new HttpRequest.Builder().
                    url(host.getMetrics(appId)).
                    post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, array.toString())).
                    persistent(true).
                    build());
        } else {
            MRGSLog.error("MRGServiceApi#metrics, wasn't sent, because events size is 0: ");
        }
    }

    @Override
    public void events(@NonNull String endpoint, @NonNull List<MRGSTrackerEvent> events) {
        JSONArray array = new JSONArray();
        for (MRGSTrackerEvent event : events) {
            try {
                array.put(event.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#cusomLogs, exception: " + e);
            }
        }

        if (array.length() > 0) {
            // Follows the same path as metrics, except that the URL comes from the caller's
            // endpoint name via makeEndpoint.
            MRGSTransferManager.addRequestFirst(new HttpRequest.Builder().
                    url(host.makeEndpoint(appId, endpoint)).
                    post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, array.toString())).
                    persistent(true).
                    build());
        } else {
            MRGSLog.error("MRGServiceApi#customLogs, wasn't sent, because events size is 0: ");
        }
    }
}
