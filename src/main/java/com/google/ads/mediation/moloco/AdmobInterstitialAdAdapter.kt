/*
 * Adapts a Moloco InterstitialAd to the Google Mobile Ads MediationInterstitialAd contract. loadAd
 * passes the unit id, user and display-manager data and the optional bid response to
 * loadFullscreenAd. When the load succeeds, it stores the ad and keeps the callback that onSuccess
 * returns. showAd later shows the stored ad with a listener that turns Moloco show events into
 * impression, open, close, click and failure reports on that callback. destroy releases the ad.
 */
package com.google.ads.mediation.moloco

import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class AdmobInterstitialAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) : MediationInterstitialAd {
    private var ad: InterstitialAd? = null
    /**
     * Assigned only when a load succeeds, so showAd can read it only after at least one successful
     * load.
     */
    private lateinit var showCallback: MediationInterstitialAdCallback
    private val adFormatType = AdFormatType.INTERSTITIAL

    fun loadAd(
        ad: InterstitialAd,
        adUnitId: String,
        context: Context,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>,
        bidResponse: String?
    ) {
        val mediationCallback = object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                logger.d { "${adFormatType.toTitlecase()} " }
                // The ad is stored only on success; until then, and again after destroy, ad is
                // null.
                this@AdmobInterstitialAdAdapter.ad = ad
                showCallback = callback.onSuccess(this@AdmobInterstitialAdAdapter)
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                logger.d { "${adFormatType.toTitlecase()} " }
                // Every load failure maps to the shared no-fill error, whatever molocoAdError
                // holds.
                callback.onFailure(AdmobAdapter.adErrorNoFill)
            }
        }
        // Unlike the banner and native adapters, this method does not choose between the bid
        // response and a plain load; it passes the nullable bidResponse through to
        // loadFullscreenAd.
        ad.loadFullscreenAd(
            adUnitId,
            userId,
            displayManagerName,
            displayManagerVersion,
            adFormatType,
            context,
            mediationCallback,
            bidResponse
        )
    }

    // called by the googleMobileAds SDK
    override fun showAd(context: Context) {
        // ad is null here after destroy; the failure goes to the callback saved by the earlier
        // successful load.
        if (ad == null) {
            logger.d { "${adFormatType.toTitlecase()} Interstitial object is null, so cannot show it" }
            showCallback.onAdFailedToShow(FullscreenAd.adFailedToBeShownError(adFormatType))
        } else {
            // A new listener is built for each show, bound to the callback captured at load time.
            ad?.show(createAdShowListener(adFormatType, showCallback))
        }
    }

    fun destroy() {
        ad?.destroy()
        ad = null
    }

    private fun createAdShowListener(
        adFormatType: AdFormatType,
        listener: MediationInterstitialAdCallback
    ): InterstitialAdShowListener {
        return object : InterstitialAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) {
                logger.d { "${adFormatType.toTitlecase()} " }
                listener.reportAdImpression()
                listener.onAdOpened()
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) {
                logger.d { "${adFormatType.toTitlecase()} " }
                // The Moloco error is not forwarded; AdMob always receives code 106 with the
                // com.moloco.sdk domain.
                listener.onAdFailedToShow(
                    AdError(
                        106,
                        "${adFormatType.toTitlecase()} Ad failed to be shown",
                        "com.moloco.sdk"
                    )
                )
            }

            override fun onAdHidden(molocoAd: MolocoAd) {
                logger.d { "${adFormatType.toTitlecase()} " }
                // onAdHidden is the only Moloco event that is reported to AdMob as onAdClosed.
                listener.onAdClosed()
            }

            override fun onAdClicked(molocoAd: MolocoAd) {
                logger.d { "${adFormatType.toTitlecase()} " }
                listener.reportAdClicked()
            }
        }
    }
}
