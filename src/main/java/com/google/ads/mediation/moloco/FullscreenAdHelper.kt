/*
 * Chooses how a fullscreen Moloco ad loads: from a bid response when one is given, otherwise by ad
 * unit through the adapter's loadAd helper, tagged as custom AdMob mediation.
 */
package com.google.ads.mediation.moloco

import android.content.Context
import com.moloco.sdk.adapter.loadAd
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.FullscreenAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener

internal fun FullscreenAd<in RewardedInterstitialAdShowListener>.loadFullscreenAd(
    adUnitId: String, userId: String?,
    displayManagerName: String, displayManagerVersion: String, adFormatType: AdFormatType,
    context: Context, loadListener: AdLoad.Listener, bidResponse: String?,
) {
    // Null, empty and whitespace-only bid responses all take the ad unit path, and this check is
    // what keeps the !! below from failing.
    if (bidResponse.isNullOrBlank().not())
        this.load(
            bidResponse!!,
            loadListener
        )
    else
        this.loadAd(
            context, adFormatType, adUnitId, userId, displayManagerName, displayManagerVersion,
            loadListener, mediationType = MediationType.CUSTOM_ADMOB
        )
}
