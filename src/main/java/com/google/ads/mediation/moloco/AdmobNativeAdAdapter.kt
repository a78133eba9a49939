/*
 * Loads a Moloco NativeAdForMediation for Google Mobile Ads native mediation. When a load
 * succeeds, it stores the ad and wraps it in MolocoToAdmobNativeAdMapper. It then hands that
 * mapper to the load callback and routes the ad's impression and click notifications to the
 * MediationNativeAdCallback that callback returns. Unlike the other adapters, this class
 * implements no mediation interface and takes the AdFormatType from its caller; destroy releases
 * the stored ad.
 */
package com.google.ads.mediation.moloco

import android.content.Context

import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.moloco.sdk.adapter.AdapterLogger
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation

internal class AdmobNativeAdAdapter(
    private val logger: AdapterLogger,
    private val userId: String?,
    private val displayManagerName: String,
    private val displayManagerVersion: String
) {
    /**
     * Set only after a successful load, so destroy before that has nothing to release.
     */
    private var nativeAd: NativeAdForMediation? = null
    fun load(
        adLoader: NativeAdForMediation,
        adFormatType: AdFormatType,
        adUnitId: String,
        context: Context,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>,
        bidResponse: String?
    ) {
        logger.d { "${adFormatType.toTitlecase()} $adUnitId" }

        val adLoadListener = object : AdLoad.Listener {
            override fun onAdLoadSuccess(molocoAd: MolocoAd) {
                logger.d { "${adFormatType.toTitlecase()} " }
                nativeAd = adLoader
                val nativeMappedAd = MolocoToAdmobNativeAdMapper(context, adLoader)
                // The interaction listener is attached after onSuccess because it needs the
                // callback this call returns.
                val mediationCallback: MediationNativeAdCallback = callback.onSuccess(nativeMappedAd)
                // forwards impression and click events of the native ad to AdMob
                adLoader.setInteractionListener(object : NativeAdForMediation.InteractionListener {
                    override fun onImpressionHandled() {
                        mediationCallback.reportAdImpression()
                    }

                    override fun onGeneralClickHandled() {
                        mediationCallback.reportAdClicked()
                    }
                })
            }

            override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
                logger.d { "${adFormatType.toTitlecase()} " }
                // Any load failure becomes the shared no-fill error, and the Moloco error details
                // are dropped.
                callback.onFailure(AdmobAdapter.adErrorNoFill)
            }
        }

        // Null, empty and whitespace-only bid responses all use the loadAd path, which also passes
        // the ad's ORTB request requirements; otherwise bidResponse is smart-cast to non-null for
        // load.
        if (bidResponse.isNullOrBlank()) {
            adLoader.loadAd(
                context,
                adFormatType,
                adUnitId,
                userId,
                displayManagerName,
                displayManagerVersion,
                adLoadListener,
                adLoader.getNativeAdOrtbRequestRequirements(),
                MediationType.CUSTOM_ADMOB
            )
        } else {
            adLoader.load(bidResponse, adLoadListener)
        }
    }

    fun destroy() {
        // Clearing the reference makes a second destroy a no-op.
        nativeAd?.destroy()
        nativeAd = null
    }
}
