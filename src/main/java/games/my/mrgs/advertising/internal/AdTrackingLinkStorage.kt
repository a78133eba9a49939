/*
 * Saves a list of tracking links as one JSON array string in private SharedPreferences and reads
 * it back. write turns each link into JSON with toJson and replaces the whole stored value, while
 * read parses that value and rebuilds each link through its JSON constructor. Bad entries are
 * logged and skipped on both paths, so one bad entry does not lose the whole list.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import android.content.SharedPreferences

import games.my.mrgs.MRGSLog

import org.json.JSONArray
import org.json.JSONException

internal class AdTrackingLinkStorage {
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun read(context: Context): List<AdTrackingLink> {
        val links = mutableListOf<AdTrackingLink>()
        val prefs = getPrefs(context)
        val linksString = prefs.getString(KEY_LINKS, null)
        // A missing value or an empty string gives an empty list.
        if (linksString.isNullOrEmpty()) return links
        var jsonArray: JSONArray? = null
        try {
            jsonArray = JSONArray(linksString)
        } catch (e: JSONException) {
            MRGSLog.d("MRGSAdvertising failed couldn't read tracking links json: $e")
        }
        // A string that cannot be parsed leaves jsonArray null, so read returns an empty list.
        if (jsonArray == null || jsonArray.length() == 0) return links
        val length = jsonArray.length()
        for (i in 0 until length) {
            // Each element has its own try, so if the entry at index 1 of three lacks attempts,
            // only that entry is dropped and the other two are returned.
            try {
                val linkJson = jsonArray.getJSONObject(i)
                links.add(AdTrackingLink(linkJson))
            } catch (e: JSONException) {
                MRGSLog.d("MRGSAdvertising failed couldn't read tracking link json: $e")
            }
        }
        return links
    }

    fun write(context: Context, links: List<AdTrackingLink>) {
        val jsonArray = JSONArray()
        for (link in links) {
            try {
                jsonArray.put(link.toJson())
            } catch (e: JSONException) {
                MRGSLog.d("MRGSAdvertising(Storage) failed creation json: $e")
            }
        }

        MRGSLog.d("MRGSAdvertising(Storage) saved links: ${jsonArray.length()}")
        // apply() writes in the background and overwrites the old value, so an empty list is
        // stored as [].
        getPrefs(context).edit().apply {
            putString(KEY_LINKS, jsonArray.toString())
            apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "games.my.mrgs.advertising.tracking-links"
        private const val KEY_LINKS = "links"
    }
}
