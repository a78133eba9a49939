package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A campaign as the server's cross-promo check gives it:
 * {"id", "sub_id", "type": "static"|"video"|"playable", "link" (the store link), "click_in_seconds",
 * "skip_seconds", "send_time" (share of the skip time after which the show counts),
 * "companion_click_through" (the video's end card link), files "image", "video", "playable" (a
 * zip with index.html), "background" (each {"url", "hash"}), and "tracking": {event: [links]}}.
 */
public class MRGSAdvertisingCampaign {
    public static final String STATIC = "static";
    public static final String VIDEO = "video";
    public static final String PLAYABLE = "playable";

    private final MRGSMap map;

    private MRGSAdvertisingCampaign(MRGSMap map) {
        this.map = map;
    }

    /** Null when the map has no id or no known type. */
    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        if (map == null || map.get("id") == null) {
            return null;
        }
        Object type = map.get("type");
        if (!STATIC.equals(type) && !VIDEO.equals(type) && !PLAYABLE.equals(type)) {
            return null;
        }
        return new MRGSAdvertisingCampaign(map);
    }

    public MRGSMap toMRGSMap() {
        return map;
    }

    public String getId() {
        return String.valueOf(map.get("id"));
    }

    public String getSubId() {
        Object subId = map.get("sub_id");
        return subId == null ? "" : String.valueOf(subId);
    }

    public String getType() {
        return (String) map.get("type");
    }

    public String getLink() {
        return string("link");
    }

    public String getCompanionClickThrough() {
        return string("companion_click_through");
    }

    public int getClickInSeconds() {
        return (int) number("click_in_seconds");
    }

    public int getSkipSeconds() {
        return (int) number("skip_seconds");
    }

    public double getSendTime() {
        return number("send_time");
    }

    /** A file's link, or null when the campaign has no such file. */
    public String getFileUrl(String file) {
        Object value = map.getFromPath(file, "url");
        return value == null ? null : String.valueOf(value);
    }

    public String getFileHash(String file) {
        Object value = map.getFromPath(file, "hash");
        return value == null ? null : String.valueOf(value);
    }

    /** The tracking links of an event ("impression", "click", "start", ...). */
    public List<String> getTrackingLinks(String event) {
        List<String> links = new ArrayList<>();
        Object value = map.getFromPath("tracking", event);
        if (value instanceof Collection) {
            for (Object link : (Collection<?>) value) {
                links.add(String.valueOf(link));
            }
        }
        return links;
    }

    private String string(String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    private double number(String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
