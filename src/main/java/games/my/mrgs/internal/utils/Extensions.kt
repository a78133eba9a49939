package games.my.mrgs.internal.utils

import games.my.mrgs.MRGSDevice
import org.json.JSONObject

/** The device's id (its OpenUDID), or null when none can be had. */
fun MRGSDevice.getDeviceId(): String? {
    var id: String? = null
    getOpenUDID { id = it }
    return id
}

/** The string under [key], or null when it is missing, JSON null or empty. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/** This string, or IllegalArgumentException with the message when it is empty. */
inline fun String.requireNotEmpty(lazyMessage: () -> Any): String {
    require(isNotEmpty(), lazyMessage)
    return this
}
