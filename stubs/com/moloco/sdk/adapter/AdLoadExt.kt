/*
 * Stand-in for the Moloco SDK (not served): an adapter's ad request by ad unit (the waterfall),
 * sent to the ad service; its answer, a bid, is then loaded as a bid response is.
 */
package com.moloco.sdk.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.moloco.sdk.adapter.mediation.MediationType
import com.moloco.sdk.internal.AdServer
import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.NativeAdForMediation

fun AdLoad.loadAd(
    context: Context,
    adFormatType: AdFormatType,
    adUnitId: String,
    userId: String?,
    displayManagerName: String,
    displayManagerVersion: String,
    listener: AdLoad.Listener,
    requirements: NativeAdForMediation.Requirements? = null,
    mediationType: MediationType,
) {
    println("[moloco] ad request: $adUnitId $adFormatType by $displayManagerName $displayManagerVersion (${mediationType.mediator})")
    val bidResponse = AdServer.bid(Moloco.params?.appKey, adUnitId, adFormatType, requirements?.assets ?: emptySet())
    if (bidResponse != null) {
        load(bidResponse, listener)
    } else {
        Handler(Looper.getMainLooper()).post { listener.onAdLoadFailed(MolocoAdError(adUnitId, "No fill")) }
    }
}
