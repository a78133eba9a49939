/*
 * Stand-in for the Moloco SDK (not served): a native ad for a mediator, which renders its assets
 * itself and hands back the impression and clicks (handled once loaded, the impression once).
 */
package com.moloco.sdk.publisher

class NativeAdForMediation internal constructor(private val adUnitId: String) : AdLoad {
    interface InteractionListener {
        fun onImpressionHandled()
        fun onGeneralClickHandled()
    }

    /** The assets that an ad must have to be served for this request. */
    class Requirements(val assets: Set<String>)

    var title: String? = null
        private set
    var description: String? = null
        private set
    var callToActionText: String? = null
        private set
    var sponsorText: String? = null
        private set
    var rating: Double? = null
        private set
    private var listener: InteractionListener? = null
    private var impression = false

    fun getNativeAdOrtbRequestRequirements() = Requirements(setOf("title", "text", "callToAction"))

    override fun load(bidResponse: String, listener: AdLoad.Listener) = serve(adUnitId, bidResponse, listener) {
        title = it.title
        description = it.text
        callToActionText = it.callToAction
        sponsorText = it.sponsor
        rating = it.rating
    }

    fun setInteractionListener(listener: InteractionListener?) {
        this.listener = listener
    }

    fun handleImpression() {
        if (title != null && !impression) {
            impression = true
            listener?.onImpressionHandled()
        }
    }

    fun handleGeneralAdClick() {
        if (title != null) listener?.onGeneralClickHandled()
    }

    fun destroy() {
        title = null
        listener = null
    }
}
