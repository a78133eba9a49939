package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of JSON-like values; nested maps are MRGSMap and are reached by paths of keys.
 */
public class MRGSMap extends HashMap<Object, Object> {
    public MRGSMap() {
    }

    public MRGSMap(Object key, Object value) {
        put(key, value);
    }

    public MRGSMap(Map<?, ?> map) {
        super(map);
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    /** The value under key, or defaultValue when there is none. */
    public Object get(Object key, Object defaultValue) {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /** Puts the value and returns this map, so puts can be chained. */
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    /**
     * The value at the path of keys through nested maps: getFromPath("a", "b") is
     * map["a"]["b"]; null when a key is missing or a step is no map.
     */
    public Object getFromPath(String... path) {
        Object current = this;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
