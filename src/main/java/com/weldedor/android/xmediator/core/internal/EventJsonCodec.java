/*
 * Converts AppEventRecord objects to and from JSONObject. toJson always writes id, timestamp and
 * type, adds each optional field only when it is non-null, and writes A/B tests as an array of
 * objects. fromJson reads these back, falling back to the caller's default timestamp and turning
 * empty fallback strategy and thread name strings into null. parseToggles turns a JSON array into
 * a set of strings.
 */
package com.weldedor.android.xmediator.core.internal;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON serialization for {@link AppEventRecord}.
 */
public abstract class EventJsonCodec {
    /**
     * putOpt skips null values, so null optional fields are left out of the output rather than
     * written as JSON null.
     */
    public static final JSONObject toJson(AppEventRecord record) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", record.id);
        jsonObject.put("timestamp_seconds", record.timestampSeconds);
        jsonObject.put("type", record.type);
        jsonObject.putOpt("threads_count", record.threadsCount);
        jsonObject.putOpt("component", record.component);
        jsonObject.putOpt("message", record.message);
        jsonObject.putOpt("stacktrace", record.stacktrace);
        jsonObject.putOpt("toggles", record.toggles);
        Iterable<AbTestInfo> abTests = record.abTests;
        // Stays null when the record has no A/B tests, so ab_tests is left out rather than written
        // as an empty array.
        JSONArray jsonArray = null;
        if (abTests != null) {
            jsonArray = new JSONArray();
            for (AbTestInfo abTestInfo : abTests) {
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("id", abTestInfo.id);
                jsonObject2.put("type", abTestInfo.type);
                jsonObject2.put("name", abTestInfo.name);
                jsonObject2.put("group", abTestInfo.group);
                jsonArray.put(jsonObject2);
            }
        }
        jsonObject.putOpt("ab_tests", jsonArray);
        jsonObject.putOpt("fallback_strategy", record.fallbackStrategy);
        jsonObject.putOpt("thread_name", record.threadName);
        return jsonObject;
    }

    /**
     * Throws JSONException if id or type is missing, or if any A/B test entry lacks an id, name or
     * group.
     */
    public static final AppEventRecord fromJson(JSONObject jsonObject, long defaultTimestampSeconds) throws JSONException {
        String id = jsonObject.getString("id");
        id.getClass();
        String type = jsonObject.getString("type");
        type.getClass();
        long optLong = jsonObject.optLong("date", 0L);
        if (optLong > 0) {
            new Date(optLong);
        }
        // A record without timestamp_seconds takes the caller's defaultTimestampSeconds.
        long optLong2 = jsonObject.optLong("timestamp_seconds", defaultTimestampSeconds);
        // optString returns an empty string for a missing key. As a result, component, message and
        // stacktrace come back as "" rather than null, so a null component written by toJson reads
        // back as "".
        String component = jsonObject.optString("component");
        String message = jsonObject.optString("message");
        // optInt returns 0 for a missing key, so threadsCount is never null after parsing.
        Integer threadsCount = jsonObject.optInt("threads_count");
        String stacktrace = jsonObject.optString("stacktrace");
        Set<String> toggles = parseToggles(jsonObject.optJSONArray("toggles"));
        JSONArray abTestsJson = jsonObject.optJSONArray("ab_tests");
        ArrayList abTests = null;
        if (abTestsJson != null) {
            abTests = new ArrayList();
            int length = abTestsJson.length();
            int i = 0;
            while (i < length) {
                JSONObject abTestObject = abTestsJson.getJSONObject(i);
                abTestObject.getClass();
                // A missing type defaults to "placement", while getLong and getString make id,
                // name and group mandatory.
                abTests.add(new AbTestInfo(abTestObject.getLong("id"), Objects.requireNonNull(abTestObject.optString("type", "placement")), Objects.requireNonNull(abTestObject.getString("name")), Objects.requireNonNull(abTestObject.getString("group"))));
                i++;
            }
        }
        long timestampSeconds = optLong2;
        String fallbackStrategy = jsonObject.optString("fallback_strategy");
        fallbackStrategy.getClass();
        // An empty fallback strategy becomes null, which toJson will then omit.
        if (fallbackStrategy.length() <= 0) {
            fallbackStrategy = null;
        }
        String threadName = jsonObject.optString("thread_name");
        threadName.getClass();
        // The thread name gets the same treatment, with an empty string stored as null.
        return new AppEventRecord(id, type, timestampSeconds, component, message, threadsCount, stacktrace, toggles, abTests, fallbackStrategy, threadName.length() > 0 ? threadName : null);
    }

    /**
     * Returns null for an absent array, so the record's toggles stay null. Duplicates collapse in
     * the set, so ["a","b","a"] gives {a, b}.
     */
    public static final Set parseToggles(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        return SequencesKt.toSet(SequencesKt.map(CollectionsKt.asSequence(RangesKt.until(0, jsonArray.length())), index -> optStringAt(jsonArray, (Integer) index)));
    }

    /**
     * optString converts non-string elements such as numbers to their text form instead of
     * failing.
     */
    public static final String optStringAt(JSONArray jsonArray, int i) {
        return jsonArray.optString(i);
    }
}
