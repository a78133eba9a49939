/*
 * Stand-in for the Moloco SDK (not served): a banner, a view that shows its creative once loaded;
 * shown on screen (attached to a window) it counts an impression, tapped a click.
 */
package com.moloco.sdk.publisher

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

class Banner internal constructor(context: Context, private val adUnitId: String) : FrameLayout(context), AdLoad {
    private var listener: BannerAdShowListener? = null
    private var loaded = false
    private var impression = false

    fun setAdShowListener(listener: BannerAdShowListener?) {
        this.listener = listener
    }

    override fun load(bidResponse: String, listener: AdLoad.Listener) = serve(adUnitId, bidResponse, listener) {
        loaded = true
        addView(TextView(context).apply { text = "${it.title} · ${it.callToAction}" })
        setOnClickListener { this.listener?.onAdClicked(MolocoAd(adUnitId)) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded && !impression) {
            impression = true
            listener?.onAdShowSuccess(MolocoAd(adUnitId))
        }
    }

    fun destroy() {
        loaded = false
        removeAllViews()
    }
}
