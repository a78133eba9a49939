/*
 * Builds the history JSON from ShowedAdvert entries. Both arrays are created first, so the
 * "campaign" and "roller" keys appear even when there is no history. toString returns the text
 * that the content requests put in their "history" field.
 */
package games.my.mrgs.showcase.internal.history;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The show history as the content request sends it: {"campaign": [{"id", "shows", "time"}],
 * "roller": [...]}, times in seconds.
 */
public final class WatchHistory {
    private final JSONObject json;

    private WatchHistory(JSONObject json) {
        this.json = json;
    }

    public static WatchHistory from(List<ShowedAdvert> adverts) {
        JSONObject json = new JSONObject();
        try {
            json.put(ShowedAdvert.CAMPAIGN, new JSONArray()).put(ShowedAdvert.ROLLER, new JSONArray());
            for (ShowedAdvert a : adverts) {
                // An entry whose type matches neither key finds no array and is dropped.
                JSONArray list = json.optJSONArray(a.getType());
                if (list != null) {
                    // Milliseconds become whole seconds by integer division: 12345 ms gives 12.
                    list.put(new JSONObject().put("id", a.getId()).put("shows", a.getShows())
                            .put("time", a.getLastShowTime() / 1000L));
                }
            }
        } catch (JSONException e) {
            // JSONException is wrapped in an unchecked exception, so callers need no catch.
            throw new IllegalStateException(e);
        }
        return new WatchHistory(json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
