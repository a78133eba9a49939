/*
 * Persists one push token with its provider in a private SharedPreferences file, so a token that
 * could not be sent yet survives until it is read back and cleared. Each save overwrites the
 * previous pair.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import games.my.mrgs.MRGService

/**
 * Keeps the push token that came while the SDK could not send it, until runService sends it.
 */
object NotificationTokenStore {
    private const val PREFS = "pushNotifications.token"
    private const val KEY_PROVIDER = "provider"
    private const val KEY_TOKEN = "token"

    private fun preferences() = MRGService.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getPushToken(): PushTokenInfo? {
        val prefs = preferences()
        val provider = prefs.getString(KEY_PROVIDER, null)
        val token = prefs.getString(KEY_TOKEN, null)
        // Both keys must be present; a file holding only one of them yields null.
        return if (provider != null && token != null) PushTokenInfo(provider, token) else null
    }

    fun savePushToken(pushToken: PushTokenInfo) {
        preferences().edit().putString(KEY_PROVIDER, pushToken.provider).putString(KEY_TOKEN, pushToken.token).apply()
    }

    fun clearPushToken() {
        preferences().edit().clear().apply()
    }
}
