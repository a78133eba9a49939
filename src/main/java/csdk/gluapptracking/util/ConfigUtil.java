/*
 * Reads values from a nested configuration map by a dotted path such as "a.b.c", walking one map
 * level per segment. Each typed getter delegates to getObject and casts the result. When the map
 * is null or the path is missing, it returns a default: false, 0 or null unless the caller passes
 * one. A value of the wrong type throws ClassCastException and does not fall back to the default.
 */
package csdk.gluapptracking.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class ConfigUtil {

    public static boolean getBoolean(@Nullable Object map, @NonNull String path) {
        return getBoolean(map, path, false);
    }

    public static boolean getBoolean(@Nullable Object map, @NonNull String path, boolean defValue) {
        final Object val = getObject(map, path);
        // This is an unboxing cast, so a String "true" stored here throws instead of being parsed.
        return val != null ? (Boolean) val : defValue;
    }

    public static long getLong(@Nullable Object map, @NonNull String path) {
        return getLong(map, path, 0);
    }

    public static long getLong(@Nullable Object map, @NonNull String path, long defValue) {
        final Object val = getObject(map, path);
        // Any Number is accepted, so a Double 2.9 reads as 2 after longValue truncates it.
        return val != null ? ((Number) val).longValue() : defValue;
    }

    public static double getDouble(@Nullable Object map, @NonNull String path) {
        return getDouble(map, path, 0);
    }

    public static double getDouble(@Nullable Object map, @NonNull String path, double defValue) {
        final Object val = getObject(map, path);
        return val != null ? ((Number) val).doubleValue() : defValue;
    }

    public static @Nullable String getString(@Nullable Object map, @NonNull String path) {
        return getString(map, path, null);
    }

    public static @Nullable String getString(@Nullable Object map, @NonNull String path, @Nullable String defValue) {
        final Object val = getObject(map, path);
        return val != null ? (String) val : defValue;
    }

    public static @Nullable Map<String,Object> getMap(@Nullable Object map, @NonNull String path) {
        return getMap(map, path, null);
    }

    public static @Nullable Map<String,Object> getMap(@Nullable Object map, @NonNull String path, @Nullable Map<String,Object> defValue) {
        final Object val = getObject(map, path);
        return val != null ? (Map<String,Object>) val : defValue;
    }

    public static List<Object> getList(@Nullable Object map, @NonNull String path) {
        return getList(map, path, null);
    }

    public static @Nullable List<Object> getList(@Nullable Object map, @NonNull String path, @Nullable List<Object> defValue) {
        final Object val = getObject(map, path);
        return val != null ? (List<Object>) val : defValue;
    }

    public static Object getObject(@Nullable Object map, @NonNull String path) {
        return getObject(map, path, null);
    }

    /**
     * Example: for path "a.b" over {"a": {"b": 1}} the loop visits "a" then "b" and returns 1.
     * Over {} the first step sets iter to null, so the second step returns defValue. If an
     * intermediate value is not a map, as in {"a": 5}, the cast on the next step throws
     * ClassCastException.
     */
    public static @Nullable Object getObject(@Nullable Object map, @NonNull String path, @Nullable Object defValue) {
        if (map != null) {
            Object iter = map;
            for (String p : splitPath(path)) {
                if (iter != null) {
                    @SuppressWarnings("unchecked")
                    final Map<String,Object> node = (Map<String,Object>) iter;
                    iter = node.get(p);
                } else {
                    return defValue;
                }
            }
            // A key that is present with a null value also gives defValue, so null and missing are
            // treated alike.
            defValue = iter != null ? iter : defValue;
        }
        return defValue;
    }

    private static @NonNull String[] splitPath(@NonNull String str) {
        // The dot is escaped because split takes a regular expression; as a result, keys that
        // themselves contain dots cannot be reached.
        return str.split("\\.");
    }
}
