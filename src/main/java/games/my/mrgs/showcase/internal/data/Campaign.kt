/*
 * Holds a showcase campaign, built in one of two ways. From server JSON, id and link must be
 * present and non-empty and recipient_id must be an int, while the creative image and video fields
 * are optional. From a stored CampaignEntity, only id and recipientId are carried over, and every
 * other field is empty or null.
 */
package games.my.mrgs.showcase.internal.data

import games.my.mrgs.internal.utils.optStringOrNull
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity
import org.json.JSONObject

internal class Campaign {
    val id: String
    val link: String
    val recipientId: Int
    val imageUrl: String
    val imageHash: String
    val imageUrl800: String?
    val imageFileHash800: String?
    val imageUrl1200: String?
    val imageFileHash1200: String?
    val imageUrl1920: String?
    val imageFileHash1920: String?
    val imageUrl2400: String?
    val imageFileHash2400: String?
    val videoUrl: String?
    val videoFileHash: String?

    /** Original JSON object */
    private val originalJson: JSONObject

    constructor(json: JSONObject) {
        // getString throws if the key is missing, and requireNotEmpty then rejects an empty value.
        id = json.getString("id").requireNotEmpty { "id must not be empty" }
        link = json.getString("link").requireNotEmpty { "link must not be empty" }
        recipientId = json.getInt("recipient_id")
        // optString gives an empty string when the key is absent, so imageUrl and imageHash are
        // never null. The sized variants use optStringOrNull, so they are null when absent.
        imageUrl = json.optString("creative_file")
        imageHash = json.optString("creative_file_hash")
        imageUrl800 = json.optStringOrNull("creative_file_800")
        imageFileHash800 = json.optStringOrNull("creative_file_hash_800")
        imageUrl1200 = json.optStringOrNull("creative_file_1200")
        imageFileHash1200 = json.optStringOrNull("creative_file_hash_1200")
        imageUrl1920 = json.optStringOrNull("creative_file_1920")
        imageFileHash1920 = json.optStringOrNull("creative_file_hash_1920")
        imageUrl2400 = json.optStringOrNull("creative_file_2400")
        imageFileHash2400 = json.optStringOrNull("creative_file_hash_2400")
        videoUrl = json.optStringOrNull("creative_video_file")
        videoFileHash = json.optStringOrNull("creative_video_file_hash")
        // The passed JSONObject is kept as the same reference.
        originalJson = json
    }

    /**
     * An object from this constructor carries no link or creative data: link and base image fields
     * are empty strings, the rest are null, and originalJson is an empty object.
     */
    constructor(entity: CampaignEntity) {
        id = entity.id
        link = ""
        recipientId = entity.recipientId
        imageUrl = ""
        imageHash = ""
        imageUrl800 = null
        imageFileHash800 = null
        imageUrl1200 = null
        imageFileHash1200 = null
        imageUrl1920 = null
        imageFileHash1920 = null
        imageUrl2400 = null
        imageFileHash2400 = null
        videoUrl = null
        videoFileHash = null
        originalJson = JSONObject()
    }
}
