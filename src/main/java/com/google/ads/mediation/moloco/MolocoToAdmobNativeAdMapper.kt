package com.google.ads.mediation.moloco

import android.content.Context
import android.view.View
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.moloco.sdk.publisher.NativeAdForMediation

/**
 * Maps a loaded Moloco native ad to AdMob's native ad: its assets, and the impression and clicks
 * that AdMob records, handed back to the Moloco ad (which reports them through its listener).
 */
internal class MolocoToAdmobNativeAdMapper(
    context: Context,
    private val nativeAd: NativeAdForMediation
) : UnifiedNativeAdMapper() {
    init {
        headline = nativeAd.title
        body = nativeAd.description
        callToAction = nativeAd.callToActionText
        advertiser = nativeAd.sponsorText
        starRating = nativeAd.rating
    }

    override fun recordImpression() {
        nativeAd.handleImpression()
    }

    override fun handleClick(view: View) {
        nativeAd.handleGeneralAdClick()
    }
}
