/*
 * Bridges a Moloco Banner into the Google Mobile Ads mediation banner contract. loadAndShow starts
 * a load, either from a bid response or through the loadAd path with CUSTOM_ADMOB mediation type.
 * When the load succeeds, it keeps the Banner and hands this adapter to the load callback. It then
 * connects the MediationBannerAdCallback that callback returns to a show listener that forwards
 * impressions and clicks. getView wraps the stored Banner in a fixed-size container, so it only
 * works between a successful load and destroy.
 */
package com.google.ads.mediation.moloco

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class AdmobBannerAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) : MediationBannerAd {
    /**
     * Set only in onAdLoadSuccess and cleared by destroy; getView needs it to be non-null.
     */
    private var bannerAd: Banner? = null
    private val adFormatType = AdFormatType.BANNER

    fun loadAndShow(
        adLoader: Banner,
        adUnitId: String,
        context: Context,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
        bidResponse: String?
    ) {
        logger.d { "${adFormatType.toTitlecase()} $adUnitId" }
        val mediationCallback = object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                logger.d { "${adFormatType.toTitlecase()} " }
                bannerAd = adLoader
                // onSuccess returns the callback used for later show events, so the show listener
                // can only be attached after this call.
                val mediationCallback = callback.onSuccess(this@AdmobBannerAdAdapter)
                adLoader.setAdShowListener(createAdViewAdShowListener(adFormatType, mediationCallback))
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                logger.d { "${adFormatType.toTitlecase()} " }
                // Every load failure is reported as the same no-fill error; the details in
                // molocoAdError are not passed on.
                callback.onFailure(AdmobAdapter.adErrorNoFill)
            }
        }
        // Only a null bid response selects the loadAd path with CUSTOM_ADMOB mediation type; any
        // non-null string, blank included, goes to load.
        if (bidResponse == null) {
            adLoader.loadAd(
                context,
                adFormatType,
                adUnitId,
                userId,
                displayManagerName,
                displayManagerVersion,
                mediationCallback,
                mediationType = MediationType.CUSTOM_ADMOB,
            )
        } else {
            adLoader.load(bidResponse, mediationCallback)
        }
    }

    // called by the googleMobileAds SDK
    override fun getView(): View {
        // Throws if called before a successful load or after destroy, because bannerAd is null in
        // both cases.
        val bannerAd = this.bannerAd!!
        val bannerContainer = FrameLayout(bannerAd.context)
        // The container is fixed at 320 by 50, each value run through toPx, independent of the
        // Banner's own layout.
        bannerContainer.layoutParams = ViewGroup.LayoutParams(320.toPx, 50.toPx)

        bannerAd.run {
            // The Banner itself becomes the child view, so it must not already have another parent
            // when getView runs.
            bannerContainer.addView(this)
        }
        return bannerContainer
    }

    private fun createAdViewAdShowListener(
        adFormatType: AdFormatType,
        callback: MediationBannerAdCallback
    ): BannerAdShowListener {
        return object : BannerAdShowListener {
            override fun onAdShowSuccess(molocoAd: MolocoAd) {
                logger.d { "${adFormatType.toTitlecase()} " }
                callback.reportAdImpression()
                callback.onAdOpened()
            }

            override fun onAdClicked(molocoAd: MolocoAd) {
                logger.d { "${adFormatType.toTitlecase()} " }
                callback.reportAdClicked()
            }

            override fun onAdHidden(molocoAd: MolocoAd) {
                // not used in Banner ads
            }

            override fun onAdShowFailed(molocoAdError: MolocoAdError) {
                // not used in Banner ads
            }
        }
    }

    fun destroy() {
        // Destroys and clears the Banner, so calling destroy again does nothing.
        bannerAd?.destroy()
        bannerAd = null
    }
}
