/*
 * Helpers for building tracker parameter maps and endpoint paths. Both optParams overloads merge
 * entries, from another map or from a JSON object string, into a target map through optParam,
 * which drops null keys and values; fixEndpoint wraps a path in leading and trailing slashes.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

class TrackerUtils {

    public static void optParam(@NonNull Map<String, Object> params, String key, Object value) {
        // A null key or value is skipped, so it never overwrites an existing entry under that key.
        if (null != key && null != value) {
            params.put(key, value);
        }
    }

    public static void optParams(@NonNull Map<String, Object> params, Map<String, Object> newParams) {
        if (null != newParams && !newParams.isEmpty()) {
            for (Map.Entry<String, Object> entry : newParams.entrySet()) {
                optParam(params, entry.getKey(), entry.getValue());
            }
        }
    }

    public static void optParams(@NonNull Map<String, Object> params, @Nullable String customParams) {
        if (MRGSStringUtils.isEmpty(customParams)) {
            return;
        }

        JSONObject customJSON = null;
        try {
            customJSON = new JSONObject(customParams);
        } catch (JSONException e) {
            // Malformed JSON is logged and the target map is left unchanged.
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }


        if (null == customJSON) {
            return;
        }

        Iterator<String> iterator = customJSON.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A key whose value cannot be read is logged and skipped while the remaining keys are
            // still merged.
            try {
                Object value = customJSON.get(key);
                optParam(params, key, value);
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + e);
            }
        }
    }

    @Nullable
    public static String fixEndpoint(@Nullable String endpoint) {
        if (MRGSStringUtils.isEmpty(endpoint)) {
            return endpoint;
        }

        String fixed = endpoint;
        // Example: "events" becomes "/events/", "/events" becomes "/events/", and "/" stays "/";
        // null or empty input is returned as is.
        if (!endpoint.startsWith("/")) {
            fixed = "/" + fixed;
        }
        if (!endpoint.endsWith("/")) {
            fixed = fixed + "/";
        }
        return fixed;
    }
}
