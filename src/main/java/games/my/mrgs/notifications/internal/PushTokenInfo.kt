package games.my.mrgs.notifications.internal

/**
 * A push token and the push service ("google", "huawei", "facebook") that issued it.
 */
data class PushTokenInfo(val provider: String, val token: String)
