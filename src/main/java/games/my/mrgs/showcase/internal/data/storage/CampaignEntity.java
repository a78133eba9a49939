/*
 * Holds a campaign's id and recipient id as a JSON object under the keys "id" and "recipientId".
 * The slider entity in this package builds and reads it through the package-private toJson and
 * fromJson.
 */
package games.my.mrgs.showcase.internal.data.storage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the storage keeps of a campaign: its id and its recipient's id.
 */
public final class CampaignEntity {
    private final String id;
    private final int recipientId;

    public CampaignEntity(String id, int recipientId) {
        this.id = id;
        this.recipientId = recipientId;
    }

    public String getId() {
        return id;
    }

    public int getRecipientId() {
        return recipientId;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("recipientId", recipientId);
    }

    /**
     * Throws JSONException when either key is missing or recipientId is not a number.
     */
    static CampaignEntity fromJson(JSONObject json) throws JSONException {
        return new CampaignEntity(json.getString("id"), json.getInt("recipientId"));
    }
}
