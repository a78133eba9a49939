/*
 * Holds one tracking link with a shared attempt counter and converts it to and from a JSON object
 * with keys link and attempts, so it can be saved and restored.
 */
package games.my.mrgs.advertising.internal

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONException
import org.json.JSONObject

internal class AdTrackingLink {
    val link: String
    val attempts: AtomicInteger

    constructor(link: String, attempts: AtomicInteger = AtomicInteger(0)) {
        this.link = link
        this.attempts = attempts
    }

    @Throws(JSONException::class)
    constructor(json: JSONObject) {
        this.link = json.getString("link")
        // Throws JSONException when either key is missing or attempts is not numeric.
        this.attempts = AtomicInteger(json.getInt("attempts"))
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("link", link)
        json.put("attempts", attempts.get())
        return json
    }
}
