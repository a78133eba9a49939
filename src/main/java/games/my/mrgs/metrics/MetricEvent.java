package games.my.mrgs.metrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import games.my.mrgs.MRGS;

/**
 * Event for metrics
 * {@code metricId} or {@code metricCode} - unique event info
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MetricEvent {

    private static final String KEY_METRIC_CODE = "metricCode";
    private static final String KEY_METRIC_ID = "metricId";
    private static final String KEY_VALUE = "value";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_EVENT_TIME = "eventTime";

    private static final int DEFAULT_VALUE = 1;
    private static final int DEFAULT_LEVEL = 0;
    private static final int DEFAULT_OBJECT_ID = 0;

    /**
     * Shared by reference with the builder; mutating a builder after build, or the map from
     * newBuilder copies, follows these rules.
     */
    final Map<String, Object> params;

    private MetricEvent(@NonNull final Builder builder) {
        // The builder's map is taken without copying, so further setter calls on the same builder
        // also change this already-built event.
        this.params = builder.params;
    }

    /**
     * Create new event builder by {@code String metricCode}
     * @param metricCode - metric unique code
     */
    @NonNull
    public static Builder newEvent(@NonNull String metricCode) {
        return new Builder(metricCode);
    }

    /**
     * Create new event builder by {@code int metricId}
     * @param metricId - metric id
     */
    @NonNull
    public static Builder newEvent(int metricId) {
        return new Builder(metricId);
    }

    /**
     * Converts event to a JSON object
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips null values; since putOpt in the builder also rejects nulls, every entry is
        // written.
        for(Map.Entry<String, Object> param : params.entrySet()) {
            json.putOpt(param.getKey(), param.getValue());
        }
        return json;
    }

    @NonNull
    Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private final Map<String, Object> params = new HashMap<>();

        /**
         * Defaults: value 1, level 0, objectId 0; only code and id constructors apply them.
         */
        private Builder() {
            params.put(KEY_VALUE, DEFAULT_VALUE);
            params.put(KEY_LEVEL, DEFAULT_LEVEL);
            params.put(KEY_OBJECT_ID, DEFAULT_OBJECT_ID);
        }

        /**
         * Copies all params, including eventTime; build() on this builder overwrites eventTime
         * with the current time.
         */
        private Builder(@NonNull final MetricEvent fromEvent) {
            params.putAll(fromEvent.params);
        }

        private Builder(@NonNull String metricCode) {
            // Exactly one of metricCode or metricId is set, depending on which newEvent overload
            // was used.
            this();
            params.put(KEY_METRIC_CODE, metricCode);
        }

        private Builder(int metricId) {
            this();
            params.put(KEY_METRIC_ID, metricId);
        }

        /**
         * Set event value
         * {@code DEFAULT_VALUE by default}
         */
        @NonNull
        public Builder setValue(int value) {
            params.put(KEY_VALUE, value);
            return this;
        }

        /**
         * Set event level
         * {@code DEFAULT_LEVEL by default}
         */
        @NonNull
        public Builder setLevel(int level) {
            params.put(KEY_LEVEL, level);
            return this;
        }

        /**
         * Set event object id
         * {@code DEFAULT_OBJECT_ID by default}
         */
        @NonNull
        public Builder setObjectId(int objectId) {
            params.put(KEY_OBJECT_ID, objectId);
            return this;
        }

        /**
         * Set a custom parameter
         */
        @NonNull
        Builder putOpt(@Nullable String key, @Nullable Object value) {
            // Null keys or values are silently ignored rather than removing an existing entry.
            if (key != null && value != null) params.put(key, value);
            return this;
        }

        /**
         * Creates an event based on the passed parameters
         */
        @NonNull
        public MetricEvent build() {
            // The timestamp is taken at build time, not at creation or send time.
            params.put(KEY_EVENT_TIME, MRGS.timeUnix());
            return new MetricEvent(this);
        }
    }

}
