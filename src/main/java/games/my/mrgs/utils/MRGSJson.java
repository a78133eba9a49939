/*
 * Converts JSON text into MRGSMap and MRGSList trees, and maps, collections and arrays back into
 * JSON text. Parsing reads one value with JSONTokener, then toMap and toList recurse through
 * fromJson: nested objects become maps, nested arrays become lists, and JSON null entries are
 * dropped rather than kept as null. Writing goes through toJson, which recurses over Map,
 * Collection and Object[] and writes Java null as JSONObject.NULL. A parse failure is logged and
 * gives null; a map entry that JSONObject.put rejects is logged and skipped.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON text to and from MRGSMap and MRGSList: objects become MRGSMap, arrays MRGSList, JSON null
 * is left out.
 */
public final class MRGSJson {
    private MRGSJson() {
    }

    /** The map that a JSON object text holds, or null when the text is no JSON object. */
    public static MRGSMap mapWithString(String json) {
        // Only null or zero-length text returns null here without parsing; whitespace-only text
        // still goes to the tokenizer.
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            // nextValue reads just the first value and ignores any text after it. A top-level
            // array or scalar is not an object, so "[1]" gives null here.
            Object value = new JSONTokener(json).nextValue();
            return value instanceof JSONObject ? toMap((JSONObject) value) : null;
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson mapWithString failed: " + e);
            return null;
        }
    }

    /** The list that a JSON array text holds, or null when the text is no JSON array. */
    public static MRGSList listWithString(String json) {
        if (MRGSStringUtils.isEmpty(json)) {
            return null;
        }
        try {
            // This mirrors mapWithString, so "{}" gives null here; only an array yields a list.
            Object value = new JSONTokener(json).nextValue();
            return value instanceof JSONArray ? toList((JSONArray) value) : null;
        } catch (JSONException e) {
            MRGSLog.error("MRGSJson listWithString failed: " + e);
            return null;
        }
    }

    public static String stringWithMap(Map<?, ?> map) {
        return toJson(map).toString();
    }

    public static String stringWithList(List<?> list) {
        return toJson(list).toString();
    }

    public static HashMap<String, Object> toHashMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // fromJson returns null only for JSON null, so such keys are left out:
            // {"a":null,"b":1} gives a map with just b.
            Object value = fromJson(json.get(key));
            if (value != null) {
                map.put(key, value);
            }
        }
        return map;
    }

    public static MRGSMap toMap(JSONObject json) throws JSONException {
        MRGSMap map = new MRGSMap();
        map.putAll(toHashMap(json));
        return map;
    }

    public static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            // Dropped nulls shift later elements down, so [1,null,2] becomes a two-element list of
            // 1 and 2.
            Object value = fromJson(array.get(i));
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // Strings, numbers and booleans pass through as the JSON library produced them.
        return value == JSONObject.NULL ? null : value;
    }

    /** Maps, lists and arrays as JSON objects and arrays; other values as they are. */
    public static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf, so a null key becomes "null", and two keys
                    // with the same string form overwrite each other; the later one in iteration
                    // order wins.
                    json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                } catch (JSONException ex) {
                    MRGSLog.error("MRGSJson skips " + e.getKey() + ": " + ex);
                }
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // Java null becomes JSONObject.NULL so that it is written as null. Any other value,
        // including objects of unrecognised types, is handed to the JSON library unchanged.
        return value == null ? JSONObject.NULL : value;
    }
}
