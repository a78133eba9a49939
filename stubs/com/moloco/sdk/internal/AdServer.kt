/*
 * Stand-in for the Moloco ad service, on this machine: the publishers' apps with their ad units
 * and creatives, the auction that answers an ad request with a bid, and the serving of a bid's
 * creative (once). A job or test publishes the inventory, as a publisher does on the service.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.publisher.AdFormatType
import com.moloco.sdk.publisher.Moloco
import java.util.UUID

object AdServer {
    class Creative(
        val title: String,
        val text: String,
        val callToAction: String,
        val sponsor: String,
        val rating: Double,
        val videoMillis: Long = 0,
    ) {
        fun has(asset: String) = when (asset) {
            "title" -> title.isNotEmpty()
            "text" -> text.isNotEmpty()
            "callToAction" -> callToAction.isNotEmpty()
            else -> false
        }
    }

    private class AdUnit(val appKey: String, val format: AdFormatType, val creatives: List<Creative>)

    private val units = HashMap<String, AdUnit>()
    private val bids = HashMap<String, Pair<String, Creative>>()
    private var served = 0

    @Synchronized
    fun publish(appKey: String, adUnitId: String, format: AdFormatType, vararg creatives: Creative) {
        units[adUnitId] = AdUnit(appKey, format, creatives.toList())
    }

    /** Forgets the inventory and the bids, and the SDK's initialization (tests). */
    @Synchronized
    fun reset() {
        units.clear()
        bids.clear()
        Moloco.params = null
    }

    @Synchronized
    fun knows(appKey: String) = units.values.any { it.appKey == appKey }

    /**
     * The auction for one ad request: a bid response for a creative of the app's ad unit of that
     * format (with the assets required), taken in turn, or null when there is none to bid.
     */
    @Synchronized
    fun bid(appKey: String?, adUnitId: String, format: AdFormatType, required: Set<String> = emptySet()): String? {
        val unit = units[adUnitId]?.takeIf { it.appKey == appKey && it.format == format } ?: return null
        val creatives = unit.creatives.filter { c -> required.all { c.has(it) } }
        if (creatives.isEmpty()) return null
        val bidResponse = UUID.randomUUID().toString()
        bids[bidResponse] = adUnitId to creatives[served++ % creatives.size]
        return bidResponse
    }

    /** The creative of a bid made for this ad unit, served once; null for any other bid response. */
    @Synchronized
    fun serve(bidResponse: String, adUnitId: String): Creative? {
        val bid = bids[bidResponse]?.takeIf { it.first == adUnitId } ?: return null
        bids.remove(bidResponse)
        return bid.second
    }
}
