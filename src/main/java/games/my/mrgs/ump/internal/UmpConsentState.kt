package games.my.mrgs.ump.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService

/**
 * The consent that the consent form stored on the device (the IAB TCF keys in the app's default
 * preferences), read on each [refresh] and reported as a metric code.
 */
class UmpConsentState internal constructor(private val metrics: MetricBuffer) {

    /** Set once the app is in front; from then on codes are sent at once. */
    @Volatile
    @JvmField
    var active = false

    @JvmField
    var lastCode = CODE_UNKNOWN

    fun refresh() {
        val context = MRGService.getAppContext() ?: return
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val gdprApplies = prefs.all["IABTCF_gdprApplies"]?.toString()?.toIntOrNull() ?: -1
        val tcString = prefs.getString("IABTCF_TCString", null)
        lastCode = when {
            gdprApplies == 0 -> CODE_NOT_REQUIRED
            !tcString.isNullOrEmpty() -> CODE_OBTAINED
            gdprApplies == 1 -> CODE_REQUIRED
            else -> CODE_UNKNOWN
        }
        MRGSLog.d("MRGSUmp consent state: $lastCode")
        metrics.add(lastCode)
        if (active) {
            metrics.sendImmediately = true
            metrics.flushAsync()
        }
    }

    companion object {
        const val CODE_UNKNOWN = 0
        const val CODE_NOT_REQUIRED = 1
        const val CODE_REQUIRED = 2
        const val CODE_OBTAINED = 3
    }
}
