/*
 * Adapts one rewarded fullscreen ad from the Moloco SDK to the AdMob rewarded mediation interface.
 * load() starts the Moloco load and, on success, keeps the ad and the show callback that AdMob
 * returns. showAd() then plays the ad with a listener that turns each Moloco show event into the
 * matching AdMob callback. The stored ad and show callback are shared state that only a successful
 * load sets, so a load must succeed before showAd, and destroy() clears the ad again.
 */
package com.google.ads.mediation.moloco

import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

/**
 * userId and the display manager name and version are passed unchanged into every load request
 * this adapter makes.
 */
internal class AdmobRewardedAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String,
) : MediationRewardedAd {
    /**
     * Null until a load succeeds and again after destroy(); showAd() treats null as a failure to
     * show.
     */
    private var ad: RewardedInterstitialAd? = null
    /**
     * Assigned only in onAdLoadSuccess, from the value AdMob returns; every show event is reported
     * through it.
     */
    private lateinit var showCallback: MediationRewardedAdCallback
    private val adFormatType = AdFormatType.REWARDED

    /**
     * Whether the bid response or the ad unit is used is decided in loadFullscreenAd. The ad
     * argument is kept only once loading succeeds.
     */
    fun load(
        ad: RewardedInterstitialAd,
        adUnitId: String,
        context: Context,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
        bidResponse: String?,
    ) {

        ad.loadFullscreenAd(
            adUnitId, userId, displayManagerName, displayManagerVersion,
            adFormatType, context, object : AdLoad.Listener {
                override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                    // Set before onSuccess, so the ad is already stored by the time AdMob has this
                    // adapter.
                    this@AdmobRewardedAdAdapter.ad = ad
                    showCallback = callback.onSuccess(this@AdmobRewardedAdAdapter)
                }

                override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                    MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                    // Every Moloco load error reaches AdMob as the same no-fill error; the Moloco
                    // error details are not passed on.
                    callback.onFailure(AdmobAdapter.adErrorNoFill)
                }
            }, bidResponse
        )
    }

    override fun showAd(context: Context) {
        // With no loaded ad, a failure to show is reported through the stored callback instead of
        // showing anything.
        ad.let {
            if (ad == null) {
                MolocoLogger.adapter(
                    logger.TAG,
                    logger.isDebugBuild,
                    "${adFormatType.toTitlecase()} Rewarded object is null, so cannot show it"
                )
                showCallback.onAdFailedToShow(FullscreenAd.adFailedToBeShownError(adFormatType))
            } else {
                // A fresh show listener is built for each show, bound to the current show
                // callback.
                it!!.show(createAdShowListener(adFormatType, showCallback))
            }
        }
    }

    /**
     * Maps each Moloco show event one-to-one onto an AdMob rewarded callback.
     */
    private fun createAdShowListener(
        adFormatType: AdFormatType,
        listener: MediationRewardedAdCallback,
    ): RewardedInterstitialAdShowListener {
        return object : RewardedInterstitialAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                // The impression is reported first, then the ad is marked as opened.
                listener.reportAdImpression()
                listener.onAdOpened()
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                // Every show failure becomes error 106 with domain com.moloco.sdk; the Moloco
                // error itself is not forwarded.
                listener.onAdFailedToShow(
                    AdError(106, "${adFormatType.toTitlecase()} Ad failed to be shown", "com.moloco.sdk")
                )
            }

            override fun onAdHidden(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                listener.onAdClosed()
            }

            override fun onAdClicked(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                listener.reportAdClicked()
            }

            override fun onUserRewarded(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                // The reward is always AdMob's default reward item; no amount or type is taken
                // from Moloco.
                listener.onUserEarnedReward(RewardItem.DEFAULT_REWARD)
            }

            override fun onRewardedVideoStarted(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                listener.onVideoStart()
            }

            override fun onRewardedVideoCompleted(molocoAd: MolocoAd) {
                MolocoLogger.adapter(logger.TAG, logger.isDebugBuild, "${adFormatType.toTitlecase()} ")
                listener.onVideoComplete()
            }
        }
    }

    /**
     * Releases the Moloco ad and clears the field, so a later showAd reports a failure to show.
     */
    fun destroy() {
        ad?.destroy()
        ad = null
    }
}
