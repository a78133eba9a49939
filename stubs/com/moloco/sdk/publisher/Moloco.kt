/*
 * Stand-in for the Moloco SDK (not served): the SDK's entry. Initialization checks the app key
 * with the ad service (AdServer); ad objects are made only once it has succeeded. Results arrive
 * on the main thread, in the order asked.
 */
package com.moloco.sdk.publisher

import android.os.Handler
import android.os.Looper
import com.google.ads.mediation.moloco.InitializationStatus
import com.moloco.sdk.internal.AdServer
import com.moloco.sdk.publisher.init.MolocoInitParams

enum class AdFormatType { BANNER, NATIVE_MEDIUM_IMAGE, INTERSTITIAL, REWARDED }

class MediationInfo(val mediatorName: String)

/** Gets the outcome of the initialization (its status type is the adapter's, as it names it). */
class MolocoInitializationListener(private val onStatus: (InitializationStatus) -> Any?) {
    fun onMolocoInitializationStatus(status: InitializationStatus) {
        onStatus(status)
    }
}

object Moloco {
    internal var params: MolocoInitParams? = null

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun isInitialized() = params != null

    fun initialize(initParams: MolocoInitParams, listener: MolocoInitializationListener) = post {
        println("[moloco] initialize ${initParams.appKey} for ${initParams.mediationInfo.mediatorName}")
        if (AdServer.knows(initParams.appKey)) {
            params = initParams
            listener.onMolocoInitializationStatus(InitializationStatus.InitializationSuccess)
        } else {
            listener.onMolocoInitializationStatus(InitializationStatus.InitializationFailed)
        }
    }

    fun createBanner(adUnitId: String, callback: (Banner?) -> Unit) =
        post { callback(params?.let { Banner(it.context, adUnitId) }) }

    fun createNativeAd(adUnitId: String, callback: (NativeAdForMediation?) -> Unit) =
        post { callback(params?.let { NativeAdForMediation(adUnitId) }) }

    fun createInterstitial(adUnitId: String, callback: (InterstitialAd?) -> Unit) =
        post { callback(params?.let { InterstitialAd(adUnitId) }) }

    fun createRewardedInterstitial(adUnitId: String, callback: (RewardedInterstitialAd?) -> Unit) =
        post { callback(params?.let { RewardedInterstitialAd(adUnitId) }) }
}
