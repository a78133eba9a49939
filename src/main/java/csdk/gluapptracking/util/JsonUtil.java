/*
 * Converts between JSON text and plain Java values. Parsing yields HashMaps, ArrayLists, strings,
 * booleans, numbers and nulls. On API 11 and later a lenient streaming JsonReader builds these
 * directly. On older versions an org.json JSONObject is built first and then converted by
 * toSimpleJavaTypes, which also turns Bundles into maps. Serialization runs the other way: toJson
 * passes any object to value, which dispatches on its runtime type and recurses through maps,
 * iterables and arrays into a JSONStringer. Types it does not recognise are written as a small
 * wrapper object.
 */
package csdk.gluapptracking.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class JsonUtil {

    public static Map<String,Object> parseJsonObject(String str) throws JSONException {
        // HONEYCOMB is API level 11, the first level that has android.util.JsonReader; older
        // devices use org.json instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return Api11.parseJsonObject(str);
        } else {
            return Api1.parseJsonObject(str);
        }
    }

    /**
     * The cast holds because toSimpleJavaTypes turns a Bundle into a HashMap and a null bundle
     * into null.
     */
    public static Map<String,Object> toMap(Bundle bundle) {
        return (Map<String,Object>) toSimpleJavaTypes(bundle);
    }

    public static Map<String,Object> toMap(JSONObject jsonObject) {
        return (Map<String,Object>) toSimpleJavaTypes(jsonObject);
    }

    /**
     * A checked JSONException from the stringer is rethrown unchecked through Common.propagate.
     */
    public static String toJson(Object obj) {
        final JSONStringer json = new JSONStringer();
        try {
            value(json, obj);
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
        return json.toString();
    }

    /**
     * A null value leaves out both the key and the value, so optional fields disappear instead of
     * appearing as null.
     */
    public static void optKeyValue(JSONStringer json, String key, Object value) throws JSONException {
        if (value != null) {
            json.key(key);
            JsonUtil.value(json, value);
        }
    }

    /**
     * The order of the checks decides the output. ISerializableJsonObject is tested before Map and
     * Iterable, so an object that implements both writes its own fields inside an open object.
     * Throwable is tested just before the toString fallback.
     */
    public static void value(JSONStringer json, Object obj) throws JSONException {
        if (obj == null) {
            json.value(obj);
        } else if (obj instanceof ISerializableJsonObject) {
            json.object();
            ((ISerializableJsonObject) obj).write(json);
            json.endObject();
        } else if (obj instanceof Number || obj instanceof Boolean || obj instanceof CharSequence ||
                obj instanceof Character) {
            json.value(obj);
        } else if (obj instanceof Map) {
            serializeMap(json, (Map<?, ?>) obj);
        } else if (obj instanceof Iterable) {
            serializeIterable(json, (Iterable<?>) obj);
        } else if (obj.getClass().isArray()) {
            serializeArray(json, obj);
        } else if (obj instanceof Throwable) {
            serializeThrowable(json, (Throwable) obj);
        } else {
            serializeDefaultObject(json, obj);
        }
    }

    /**
     * Keys are checked first. A plain JSON object is written only when every key is a
     * CharSequence. A single other key, such as an Integer, switches the whole map to the flatmap
     * form. An empty map counts as all-string and is written as {}.
     */
    private static void serializeMap(JSONStringer json, Map<?, ?> obj) throws JSONException {

        boolean onlyStringKeys = true;
        for (Object k : obj.keySet()) {
            if (!(k instanceof CharSequence)) {
                onlyStringKeys = false;
                break;
            }
        }
        if (onlyStringKeys) {
            json.object();
            for (Map.Entry<?, ?> kv : obj.entrySet()) {
                final Object key = kv.getKey();
                json.key(key.toString());
                value(json, kv.getValue());
            }
            json.endObject();
        } else {
            serializeMapWithNonStringKeys(json, obj);
        }
    }

    /**
     * Writes the map as a list of key-value pairs so each key keeps its own JSON type, because
     * JSON object keys must be strings. Example: {1: "a"} becomes {"cls":"flatmap","v":[[1,"a"]]}.
     */
    private static void serializeMapWithNonStringKeys(JSONStringer json, Map<?, ?> obj) throws JSONException {
        json.object();
        optKeyValue(json, "cls", "flatmap");
        json.key("v").array();
        for (Map.Entry<?, ?> kv : obj.entrySet()) {
            json.array();
            value(json, kv.getKey());
            value(json, kv.getValue());
            json.endArray();
        }
        json.endArray();
        json.endObject();
    }

    private static void serializeIterable(JSONStringer json, Iterable<?> obj) throws JSONException {
        json.array();
        for (Object v : obj) {
            value(json, v);
        }
        json.endArray();
    }

    /**
     * Reflection handles arrays of any component type, including primitive arrays such as int[],
     * which are not Object[].
     */
    private static void serializeArray(JSONStringer json, Object obj) throws JSONException {
        final int count = Array.getLength(obj);
        json.array();
        for (int i = 0; i < count; ++i) {
            value(json, Array.get(obj, i));
        }
        json.endArray();
    }

    /**
     * Only the simple class name and the message are kept. A null message leaves out "m", giving
     * for example {"cls":"IllegalStateException"}.
     */
    private static void serializeThrowable(JSONStringer json, Throwable obj) throws JSONException {
        json.object();
        optKeyValue(json, "cls", obj.getClass().getSimpleName());
        optKeyValue(json, "m", obj.getMessage());
        json.endObject();
    }

    /**
     * Any other type is written as {"str": ...} holding its toString text.
     */
    private static void serializeDefaultObject(JSONStringer json, Object obj) throws JSONException {
        json.object();
        optKeyValue(json, "str", obj.toString());
        json.endObject();
    }

    /**
     * Recursively turns Bundle and org.json trees into maps, lists and scalars. Characters and
     * other CharSequences become Strings, JSONObject.NULL becomes null, and any other type throws
     * IllegalArgumentException.
     */
    private static Object toSimpleJavaTypes(Object obj) {
        final Object ret;
        if (obj == null || obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
            ret = obj;
        } else if (obj instanceof CharSequence || obj instanceof Character) {
            ret = obj.toString();
        } else if (obj instanceof Iterable) {
            final List<Object> list = new ArrayList<Object>();
            for (Object v : (Iterable<?>) obj) {
                list.add(toSimpleJavaTypes(v));
            }
            ret = list;
        } else if (obj.getClass().isArray()) {
            final List<Object> list = new ArrayList<Object>();
            for (int i = 0, count = Array.getLength(obj); i < count; ++i) {
                final Object v = Array.get(obj, i);
                list.add(toSimpleJavaTypes(v));
            }
            ret = list;
        } else if (obj instanceof Bundle) {
            final Map<String, Object> map = Common.createMap();
            final Bundle bundle = (Bundle) obj;
            for (String key : bundle.keySet()) {
                final Object v = bundle.get(key);
                map.put(key, toSimpleJavaTypes(v));
            }
            ret = map;
        } else if (obj instanceof JSONArray) {
            final List<Object> list = new ArrayList<Object>();
            final JSONArray jsonArray = (JSONArray) obj;
            // opt returns raw elements, which can include JSONObject.NULL; the recursive call
            // turns these into null.
            for (int i = 0; i < jsonArray.length(); ++i) {
                list.add(toSimpleJavaTypes(jsonArray.opt(i)));
            }
            ret = list;
        } else if (obj instanceof JSONObject) {
            final Map<String, Object> map = Common.createMap();
            final JSONObject jsonObject = (JSONObject) obj;
            final Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                final String key = it.next();
                map.put(key, toSimpleJavaTypes(jsonObject.opt(key)));
            }
            ret = map;
        } else if (obj == JSONObject.NULL) {
            ret = null;
        } else {
            throw new IllegalArgumentException(String.format("Unsupported type %s", obj.getClass()));
        }
        return ret;
    }

    public static class Api1 {

        public static Map<String,Object> parseJsonObject(String str) throws JSONException {
            return JsonUtil.toMap(new JSONObject(str));
        }

    }

    /**
     * The annotation marks the API 11 calls as intended; this class is reached only through the
     * version check in parseJsonObject.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class Api11 {

        public static Map<String,Object> parseJsonObject(String str) throws JSONException {
            try {
                final JsonReader reader = new JsonReader(new StringReader(str));
                // Lenient mode accepts non-standard input, such as unquoted names, single-quoted
                // strings and comments, that strict mode rejects.
                reader.setLenient(true);
                // Only the first top-level object is read; any text after it is not examined.
                return parseJsonObject(reader);
            } catch (IOException e) {
                throw Common.propagate(e);
            }
        }

        /**
         * Reads exactly one value at the reader's current position and moves past it, recursing
         * into objects and arrays.
         */
        public static Object parseJsonValue(JsonReader json) throws JSONException, IOException {
            final Object ret;
            final JsonToken token = json.peek();
            if (token == JsonToken.BEGIN_OBJECT) {
                ret = parseJsonObject(json);
            } else if (token == JsonToken.BEGIN_ARRAY) {
                ret = parseJsonArray(json);
            } else if (token == JsonToken.BOOLEAN) {
                ret = json.nextBoolean();
            } else if (token == JsonToken.NULL) {
                json.nextNull();
                ret = null;
            } else if (token == JsonToken.NUMBER) {
                // nextString returns the number's literal text, so Long or Double is chosen from
                // its form: "42" gives Long 42, while "4.2" and "1e3" give Doubles. An integer
                // outside the Long range, such as one with twenty digits, makes parseLong throw
                // NumberFormatException.
                final String s = json.nextString();
                // Integers stay Long; the Object cast keeps them from being widened to Double.
                ret = (!s.contains(".") && !s.contains("e") && !s.contains("E")) ? (Object) Long.parseLong(s) : Double.parseDouble(s);
            } else if (token == JsonToken.STRING) {
                ret = json.nextString();
            } else  {
                throw new JSONException("Unexpected token " + token);
            }
            return ret;
        }

        /**
         * The reader must be positioned at the start of an object, or beginObject throws.
         * Duplicate keys keep the last value, because put replaces the earlier entry.
         */
        public static Map<String,Object> parseJsonObject(JsonReader json) throws JSONException, IOException {
            final Map<String,Object> ret = Common.createMap();
            json.beginObject();
            while (true) {
                final JsonToken token = json.peek();
                if (token == JsonToken.END_OBJECT) {
                    break;
                } else if (token == JsonToken.NAME) {
                    final String key = json.nextName();
                    final Object val = parseJsonValue(json);
                    ret.put(key, val);
                } else {
                    throw new JSONException("Expected } or name but found " + token);
                }
            }
            json.endObject();
            return ret;
        }

        /**
         * Elements are collected in input order; an empty array gives an empty list.
         */
        public static List<Object> parseJsonArray(JsonReader json) throws JSONException, IOException {
            final List<Object> ret = new ArrayList<>();
            json.beginArray();
            while (true) {
                final JsonToken token = json.peek();
                if (token == JsonToken.END_ARRAY) {
                    break;
                } else {
                    ret.add(parseJsonValue(json));
                }
            }
            json.endArray();
            return ret;
        }
    }
}
