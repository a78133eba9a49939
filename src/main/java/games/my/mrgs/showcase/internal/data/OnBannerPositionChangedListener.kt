/*
 * Reports the index of the first completely visible item to a callback when a RecyclerView with a
 * LinearLayoutManager stops scrolling, and only when that index differs from the last one
 * reported. Other layout managers and NO_POSITION are ignored.
 */
package games.my.mrgs.showcase.internal.data

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Class for tracking changing of current banner
 *
 * @property isEnabled is banner position tracking enabled or not
 */
class OnBannerPositionChangedListener(
    private val onFirstVisibleItemPositionChangedListener: (Int) -> Unit
) : RecyclerView.OnScrollListener() {

    /**
     * While disabled, positions are neither reported nor remembered, so after re-enabling a change
     * is measured against the last reported position.
     */
    var isEnabled = true
    /**
     * Starts at 0, so settling on item 0 before any other change never triggers the callback.
     */
    private var lastKnownPosition = 0

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (isEnabled) {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            // Only the idle state counts, so positions passed during a fling are not reported.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager != null) {
                val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                if (position != RecyclerView.NO_POSITION && lastKnownPosition != position) {
                    lastKnownPosition = position
                    onFirstVisibleItemPositionChangedListener(position)
                }
            }
        }
    }

}
