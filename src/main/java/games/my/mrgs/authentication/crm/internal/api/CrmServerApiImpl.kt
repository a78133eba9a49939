/*
 * Implements the two CRM requests over HttpURLConnection. Each public method builds a map of
 * parameters and hands it to post. post runs on the IO dispatcher and sends the non-empty values
 * as a URL-encoded form to the project's API URL, with the action in the query string. It returns
 * the JSON object of the answer or throws IOException. getSubscriptions turns the answer's array
 * into Subscription values, and createSocialDeepLink reads the link fields.
 */
package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.Subscription
import games.my.mrgs.internal.MRGSHost
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends the CRM requests to the SDK's server as actions of the project's API: the parameters go
 * as a form, the answer is JSON (or {"error": "..."}).
 */
internal class CrmServerApiImpl(private val projectId: String, private val host: MRGSHost) : CrmServerApi {

    override suspend fun getSubscriptions(userId: String, lang: String?, knownUserId: String?): List<MRGSCRMSubscription> {
        val json = post(ACTION_SUBSCRIPTIONS, mapOf("user_id" to userId, "lang" to lang, "known_user_id" to knownUserId))
        // An answer with no subscriptions array gives an empty list rather than an error.
        val array = json.optJSONArray("subscriptions") ?: return emptyList()
        val subscriptions = mutableListOf<MRGSCRMSubscription>()
        for (i in 0 until array.length()) {
            val each = array.getJSONObject(i)
            // Names are matched exactly against the enum constant names. An entry whose network is
            // unknown or missing is skipped, so the list can be shorter than the array.
            val network = MRGSCRMNetwork.entries.firstOrNull { it.name == each.optString("network") } ?: continue
            // A missing subscribed_at becomes 0, which the interface treats as not subscribed.
            subscriptions.add(Subscription(network, each.optLong("subscribed_at", 0L)))
        }
        return subscriptions
    }

    override suspend fun createSocialDeepLink(request: SocialDeepLinkRequest): SocialDeepLink {
        val json = post(
            ACTION_DEEP_LINK, mapOf(
                "network" to request.network.name,
                "user_id" to request.userId,
                "lang" to request.lang,
                "email" to request.email,
                "access_token" to request.accessToken,
                "country" to request.country,
                "language" to request.language,
                "platform" to request.platform,
                "session_token" to request.sessionToken,
                "host" to request.host,
                "known_user_id" to request.knownUserId,
            )
        )
        // url is required, and getString throws JSONException when it's absent; expires_at
        // defaults to 0 and subscribed to false.
        return SocialDeepLink(json.getString("url"), json.optLong("expires_at", 0L), json.optBoolean("subscribed", false))
    }

    private suspend fun post(action: String, params: Map<String, String?>): JSONObject = withContext(Dispatchers.IO) {
        // Null and empty values are dropped, and only values are encoded, not keys. For example,
        // user_id=42 with lang null and known_user_id "" gives the body user_id=42 alone.
        val body = params.filterValues { !it.isNullOrEmpty() }
            .map { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
            .joinToString("&")
        val connection = URL(host.getApi(projectId) + "?action=" + action).openConnection() as HttpURLConnection
        try {
            // Both timeouts are 30 seconds, given in milliseconds.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // For codes 400 and up the body comes from errorStream, which can be null; the text is
            // then empty.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Any status other than 200 fails, including other 2xx codes, and the check comes only
            // after the body has been read.
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
            val json = JSONObject(text)
            // The payload may be wrapped in a response object or sit at the top level, and both
            // shapes are read the same way.
            val response = json.optJSONObject("response") ?: json
            // An error key at that level becomes an IOException that carries its text.
            if (response.has("error")) throw IOException(response.getString("error"))
            response
        } finally {
            // disconnect sits in finally, so the connection is released both on success and when
            // any exception is thrown.
            connection.disconnect()
        }
    }

    private companion object {
        const val ACTION_SUBSCRIPTIONS = "crmSubscriptions"
        const val ACTION_DEEP_LINK = "crmSocialDeepLink"
    }
}
