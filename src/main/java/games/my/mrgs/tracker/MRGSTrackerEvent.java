package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tracker event: the endpoint it goes to and its fields.
 */
public final class MRGSTrackerEvent {
    final String endpoint;
    final JSONObject json;

    MRGSTrackerEvent(String endpoint, @NonNull JSONObject json) {
        this.endpoint = endpoint;
        this.json = json;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        return json;
    }

    @Override
    public String toString() {
        return endpoint + " " + json;
    }
}
