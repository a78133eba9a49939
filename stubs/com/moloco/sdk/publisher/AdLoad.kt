/* Stand-in for the Moloco SDK (not served): loading an ad from a bid response, and its outcome. */
package com.moloco.sdk.publisher

import com.moloco.sdk.internal.AdServer

interface AdLoad {
    fun load(bidResponse: String, listener: Listener)

    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

class MolocoAd(val adUnitId: String)

class MolocoAdError(val adUnitId: String, val description: String)

/** Asks the ad service for the creative of the bid, then tells the listener on the main thread. */
internal fun serve(adUnitId: String, bidResponse: String, listener: AdLoad.Listener, loaded: (AdServer.Creative) -> Unit) =
    Moloco.post {
        val creative = AdServer.serve(bidResponse, adUnitId)
        if (creative == null) {
            listener.onAdLoadFailed(MolocoAdError(adUnitId, "Bid response not valid for this ad unit"))
        } else {
            println("[moloco] ad served: $adUnitId \"${creative.title}\"")
            loaded(creative)
            listener.onAdLoadSuccess(MolocoAd(adUnitId))
        }
    }

interface AdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdHidden(molocoAd: MolocoAd)
    fun onAdClicked(molocoAd: MolocoAd)
}

interface BannerAdShowListener : AdShowListener

interface InterstitialAdShowListener : AdShowListener

interface RewardedInterstitialAdShowListener : InterstitialAdShowListener {
    fun onUserRewarded(molocoAd: MolocoAd)
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
}
