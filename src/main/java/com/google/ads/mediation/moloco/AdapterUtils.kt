package com.google.ads.mediation.moloco

import android.content.res.Resources
import com.google.android.gms.ads.AdError
import com.moloco.sdk.publisher.AdFormatType

/**
 * The format's name for log lines and error messages, e.g. NATIVE_MEDIUM_IMAGE -> "Native Medium Image".
 */
internal fun AdFormatType.toTitlecase(): String =
    name.split("_").joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) }

/**
 * Density-independent pixels to pixels for the current screen.
 */
internal val Int.toPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

internal object FullscreenAd {
    /**
     * The show failure of a fullscreen ad that is not loaded, with the code and domain of the SDK's
     * own show failures.
     */
    fun adFailedToBeShownError(adFormatType: AdFormatType) =
        AdError(106, "${adFormatType.toTitlecase()} Ad failed to be shown", AdmobAdapter.SDK_ERROR_DOMAIN)
}
