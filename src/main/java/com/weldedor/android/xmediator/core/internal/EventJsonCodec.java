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
     * putOpt skips null values, so absent optional fields are left out of the object instead of
     * being written as JSON null.
     */
    public static final JSONObject toJson(AppEventRecord accommodation) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", accommodation.id);
        jsonObject.put("timestamp_seconds", accommodation.timestampSeconds);
        jsonObject.put("type", accommodation.type);
        jsonObject.putOpt("threads_count", accommodation.threadsCount);
        jsonObject.putOpt("component", accommodation.component);
        jsonObject.putOpt("message", accommodation.message);
        jsonObject.putOpt("stacktrace", accommodation.stacktrace);
        jsonObject.putOpt("toggles", accommodation.toggles);
        Iterable<AbTestInfo> abTests = accommodation.abTests;
        // A null list leaves out "ab_tests". An empty list writes an empty array.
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
        jsonObject.putOpt("fallback_strategy", accommodation.fallbackStrategy);
        jsonObject.putOpt("thread_name", accommodation.threadName);
        return jsonObject;
    }

    /**
     * "id" and "type" are required, and getString throws JSONException when either is missing. A
     * missing "timestamp_seconds" falls back to defaultTimestampSeconds.
     */
    public static final AppEventRecord fromJson(JSONObject jsonObject, long defaultTimestampSeconds) throws JSONException {
        String string = jsonObject.getString("id");
        string.getClass();
        String string2 = jsonObject.getString("type");
        string2.getClass();
        long optLong = jsonObject.optLong("date", 0L);
        if (optLong > 0) {
            new Date(optLong);
        }
        long optLong2 = jsonObject.optLong("timestamp_seconds", defaultTimestampSeconds);
        // optString returns "" for a missing key, so these fields come back as empty strings
        // rather than null.
        String optString = jsonObject.optString("component");
        String optString2 = jsonObject.optString("message");
        // optInt returns 0 when the key is absent, so a threadsCount written as null reads back as
        // 0.
        Integer threadsCount = jsonObject.optInt("threads_count");
        String optString3 = jsonObject.optString("stacktrace");
        Set<String> parseToggles = parseToggles(jsonObject.optJSONArray("toggles"));
        JSONArray optJSONArray = jsonObject.optJSONArray("ab_tests");
        ArrayList arrayList = null;
        if (optJSONArray != null) {
            arrayList = new ArrayList();
            int length = optJSONArray.length();
            int i = 0;
            while (i < length) {
                JSONObject abTestObject = optJSONArray.getJSONObject(i);
                abTestObject.getClass();
                // An A/B test's type defaults to "placement". Its id, name and group are required
                // and throw if missing.
                arrayList.add(new AbTestInfo(abTestObject.getLong("id"), (String) Objects.requireNonNull(abTestObject.optString("type", "placement")), (String) Objects.requireNonNull(abTestObject.getString("name")), (String) Objects.requireNonNull(abTestObject.getString("group"))));
                i++;
            }
        }
        long timestampSeconds = optLong2;
        String optString4 = jsonObject.optString("fallback_strategy");
        optString4.getClass();
        // Empty fallback_strategy and thread_name become null, so toJson omits them again.
        if (optString4.length() <= 0) {
            optString4 = null;
        }
        String optString5 = jsonObject.optString("thread_name");
        optString5.getClass();
        return new AppEventRecord(string, string2, timestampSeconds, optString, optString2, threadsCount, optString3, parseToggles, arrayList, optString4, optString5.length() > 0 ? optString5 : null);
    }

    /**
     * Returns null for a null array. Duplicate entries collapse into one set element, and
     * non-string entries become their string form.
     */
    public static final Set parseToggles(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        return SequencesKt.toSet(SequencesKt.map(CollectionsKt.asSequence(RangesKt.until(0, jsonArray.length())), index -> optStringAt(jsonArray, (Integer) index)));
    }

    public static final String optStringAt(JSONArray jsonArray, int i) {
        return jsonArray.optString(i);
    }
}
