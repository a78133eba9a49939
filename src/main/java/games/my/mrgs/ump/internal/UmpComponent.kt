package games.my.mrgs.ump.internal

import games.my.mrgs.ump.MRGSUmp

/**
 * The UMP module's parts: the consent state (made on first use) and the buffer of its metric
 * codes.
 */
class UmpComponent : MRGSUmp() {

    @JvmField
    internal val metrics = MetricBuffer()

    @JvmField
    val consentState: Lazy<UmpConsentState> = lazy { UmpConsentState(metrics) }
}
