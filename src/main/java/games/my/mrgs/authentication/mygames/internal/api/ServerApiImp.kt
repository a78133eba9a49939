/*
 * Asks the SDK's server whether a session token has turned into a MyGames sign-in, using one
 * blocking HTTP POST run on the IO dispatcher. The form body carries the URL-encoded token and
 * auth host and goes to the project's API URL with the action mygamesSessionToken. A non-200
 * status or an error field throws IOException, and a reply without access_token yields null.
 * Otherwise the reply becomes a Credentials holding an AuthToken and, when present, the parsed
 * user.
 */
package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.MRGS
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.internal.request.ParseUtils
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.utils.MRGSJson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends the MyGames requests to the SDK's server as actions of the project's API.
 */
internal class ServerApiImp(private val projectId: String, private val host: MRGSHost) : ServerApi {

    override suspend fun checkSessionToken(authHost: String, sessionToken: String): MRGSCredentials? =
        withContext(Dispatchers.IO) {
            val body = "session_token=" + URLEncoder.encode(sessionToken, "UTF-8") +
                    "&host=" + URLEncoder.encode(authHost, "UTF-8")
            // The action goes in the query string, while the token travels in the POST body.
            val connection = URL(host.getApi(projectId) + "?action=mygamesSessionToken").openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
                // responseCode is read only after the body has been written, so the request has
                // already been sent.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                // The fields may sit under a "response" object or at the top level; when that
                // object is absent, the root is used.
                val json = JSONObject(text).let { it.optJSONObject("response") ?: it }
                if (json.has("error")) throw IOException(json.getString("error"))
                // No access_token means no sign-in yet. Returning null lets SessionTokenManager
                // keep asking on its next round.
                if (!json.has("access_token")) return@withContext null
                val credentials = Credentials(MRGSMyGames.SOCIAL_ID)
                // An empty or missing refresh_token becomes a null token secret. expires_in is
                // relative: with the time now at 1000 and expires_in 3600, the expiration date is
                // 4600. Without expires_in the date is 0, which AuthUtils treats as never
                // expiring.
                credentials.setAccessToken(
                    AuthToken.builder(MRGSMyGames.SOCIAL_ID)
                        .withAccessToken(json.getString("access_token"))
                        .withTokenSecret(json.optString("refresh_token").takeIf { it.isNotEmpty() })
                        .withExpirationDate(if (json.has("expires_in")) MRGS.timeUnix() + json.getLong("expires_in") else 0L)
                        .build()
                )
                // Without a user object, the credentials hold only the token, and the user and
                // user id stay null.
                json.optJSONObject("user")?.let {
                    val user = ParseUtils.parseUser(MRGSJson.mapWithString(it.toString()))
                    credentials.setUser(user)
                    credentials.setUserId(user.userId)
                }
                credentials
            } finally {
                // disconnect runs on every path, including the early null return and any thrown
                // error.
                connection.disconnect()
            }
        }
}
