/*
 * Stand-in for the Moloco SDK (not served): interstitial and rewarded ads. A loaded ad shows once,
 * in the SDK's own activity (FullscreenAdActivity); showing it again, or unloaded, fails.
 */
package com.moloco.sdk.publisher

import com.moloco.sdk.internal.AdServer
import com.moloco.sdk.internal.FullscreenAdActivity

open class FullscreenAd<T : InterstitialAdShowListener> internal constructor(private val adUnitId: String) : AdLoad {
    private var creative: AdServer.Creative? = null

    override fun load(bidResponse: String, listener: AdLoad.Listener) =
        serve(adUnitId, bidResponse, listener) { creative = it }

    fun show(listener: T) {
        val shown = creative
        creative = null
        if (shown == null) {
            Moloco.post { listener.onAdShowFailed(MolocoAdError(adUnitId, "No ad loaded to show")) }
        } else {
            FullscreenAdActivity.start(Moloco.params!!.context, MolocoAd(adUnitId), shown, listener)
        }
    }

    fun destroy() {
        creative = null
    }
}

class InterstitialAd internal constructor(adUnitId: String) : FullscreenAd<InterstitialAdShowListener>(adUnitId)

class RewardedInterstitialAd internal constructor(adUnitId: String) :
    FullscreenAd<RewardedInterstitialAdShowListener>(adUnitId)
