/*
 * Models a statistics event as an id, an action name and a JSON object of fields, together with a
 * stored JSON form and a builder. A builder made from an action creates a random UUID id. A
 * builder made from an existing event keeps its id and action and deep-copies the fields through
 * their JSON text, so edits to the copy never reach the original.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One statistics event: its action, its fields, and an id that its copies keep (so that a copy
 * sent removes the stored original).
 */
public final class Event {
    private final String id;
    private final String action;
    private final JSONObject fields;

    Event(String id, String action, JSONObject fields) {
        this.id = id;
        this.action = action;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public JSONObject getFields() {
        return fields;
    }

    /** {"id":…,"action":…,"fields":{…}}, as stored. */
    public String toJson() {
        try {
            return new JSONObject().put("id", id).put("action", action).put("fields", fields).toString();
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws JSONException if id, action or fields is missing or has the wrong type; callers must
     * handle that for each stored string.
     */
    public static Event fromJson(@NonNull String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new Event(o.getString("id"), o.getString("action"), o.getJSONObject("fields"));
    }

    @Override
    public String toString() {
        // The id is left out of the string.
        return action + " " + fields;
    }

    /** Collects the fields of an event. */
    public static final class Builder {
        private final String id;
        private final String action;
        private final JSONObject fields;

        Builder(String action) {
            this(UUID.randomUUID().toString(), action, new JSONObject());
        }

        Builder(Event event) {
            this(event.id, event.action, copy(event.fields));
        }

        private Builder(String id, String action, JSONObject fields) {
            this.id = id;
            this.action = action;
            this.fields = fields;
        }

        private static JSONObject copy(JSONObject fields) {
            try {
                // Copying through the JSON text gives a deep copy, so nested objects are not
                // shared with the original.
                return new JSONObject(fields.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        Builder put(String key, Object value) {
            try {
                fields.put(key, value);
            } catch (JSONException e) {
                // A JSONException, for example from a NaN or infinite number, becomes an unchecked
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Event build() {
            // The event gets the builder's own fields object, not a copy, so later puts on this
            // builder also change events that were already built.
            return new Event(id, action, fields);
        }
    }
}
