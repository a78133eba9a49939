/*
 * Turns a slider id and its campaigns into one JSON string and back, nesting each campaign as an
 * object in a "campaigns" array. The storage writes and reads that string, so toJson and fromJson
 * must agree on these keys.
 */
package games.my.mrgs.showcase.internal.data.storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the storage keeps of a slider: its id and its campaigns.
 */
public final class RollerAdsEntity {
    private final String id;
    private final List<CampaignEntity> campaigns;

    public RollerAdsEntity(String id, List<CampaignEntity> campaigns) {
        this.id = id;
        this.campaigns = campaigns;
    }

    public String getId() {
        return id;
    }

    public List<CampaignEntity> getCampaigns() {
        return campaigns;
    }

    /**
     * The array keeps the list's order, and an empty list gives an empty array.
     */
    String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CampaignEntity c : campaigns) {
            array.put(c.toJson());
        }
        return new JSONObject().put("id", id).put("campaigns", array).toString();
    }

    /**
     * A missing key or one malformed campaign entry throws JSONException, so the whole slider
     * fails to read rather than that entry being skipped.
     */
    static RollerAdsEntity fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        JSONArray array = json.getJSONArray("campaigns");
        List<CampaignEntity> campaigns = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            campaigns.add(CampaignEntity.fromJson(array.getJSONObject(i)));
        }
        return new RollerAdsEntity(json.getString("id"), campaigns);
    }
}
