/*
 * Keeps an ad roller's id and its campaign list, built either from a stored entity or from a JSON
 * object. Callers read copies of the list, remove campaigns by index, and get the source JSON back
 * through toJson, which removals do not change.
 */
package games.my.mrgs.showcase.internal.data

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.showcase.internal.data.storage.RollerAdsEntity
import org.json.JSONException
import org.json.JSONObject

private val TAG = RollerAds::class.java.name

internal class RollerAds {

    val id: String
    private val originalJson: JSONObject
    private val campaignList: MutableList<Campaign> = mutableListOf()

    constructor(entity: RollerAdsEntity) {
        id = entity.id
        // Instances built from an entity keep no JSON, so toJson returns an empty object for them.
        originalJson = JSONObject()

        entity.campaigns.forEach {
            campaignList.add(Campaign(it))
        }
    }

    @Throws(JSONException::class, IllegalArgumentException::class)
    constructor(json: JSONObject) {
        // A missing id throws JSONException and an empty id fails requireNotEmpty, so no instance
        // is built.
        id = json.getString("id").requireNotEmpty { "id must not be empty" }
        originalJson = json

        val campaigns = json.optJSONArray("campaigns")
        if (campaigns != null) {
            for (i in 0 until campaigns.length()) {
                // A malformed entry is logged and skipped, so five entries with one bad entry
                // yield four campaigns.
                try {
                    val campaignObject = campaigns.getJSONObject(i)
                    campaignList.add(Campaign(campaignObject))
                } catch (e: Exception) {
                    MRGSLog.error("$TAG couldn't parse campaign, cause: ", e)
                }
            }
        }
    }

    // Returns a copy so callers can't modify the internal list
    val campaigns: List<Campaign>
        get() = ArrayList(campaignList)
    val campaignsSize: Int
        get() = campaignList.size

    /**
     * Throws IndexOutOfBoundsException unless 0 <= index < campaignsSize.
     */
    fun removeCampaign(index: Int): Campaign {
        return campaignList.removeAt(index)
    }

    fun toJson(): JSONObject {
        return originalJson
    }
}
