package games.my.mrgs.authentication.internal.utils

import android.app.Activity
import android.webkit.CookieManager

/**
 * True when the device has a working WebView: its CookieManager throws when the WebView package is
 * missing or being updated.
 */
fun Activity.isWebViewAvailable(): Boolean {
    return try {
        CookieManager.getInstance()
        true
    } catch (e: Throwable) {
        false
    }
}
