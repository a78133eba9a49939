package games.my.mrgs.tracker;

import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

/**
 * Events sent to the server's tracker, in batches per endpoint, each with the device, user, app
 * and session fields added.
 */
public final class MRGSTracker {
    private MRGSTracker() {
    }

    /** Sends the params as one event to the endpoint (e.g. "advertising_tracking_error"). */
    public static void trackEvent(String endpoint, Map<String, ?> params) {
        Object json = MRGSJson.toJson(params);
        Tracker.getInstance().trackEvent(new MRGSTrackerEvent(endpoint,
                json instanceof JSONObject ? (JSONObject) json : new JSONObject()));
    }
}
