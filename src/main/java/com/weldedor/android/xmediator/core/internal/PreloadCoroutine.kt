/*
 * Marks the preload owner as started, fills its queue once from the config, then processes the
 * queue and suspends until it completes.
 */
package com.weldedor.android.xmediator.core.internal

internal suspend fun PreloadOwner<*, *>.preload() {
    started.set(true)

    // Registers the configured items only once: lazy items first, then idle ones, timestamped in order
    val queue = preloadQueue
    // compareAndSet lets only the first call register items, even if several run at once; later
    // calls go straight to processing.
    if (queue.initialized.compareAndSet(false, true)) {
        queue.config.lazyItems.forEachIndexed { index, item ->
            val createdAt = queue.clock.now() + index
            // Entries are keyed by id, so a later item with the same id, such as an idle one,
            // replaces the earlier entry.
            queue.entries[item.id] = PreloadEntry(item.id, PreloadState.LAZY, PreloadPriority.HIGH, item.type, item.settings, createdAt, null)
        }
        queue.config.idleItems.forEachIndexed { index, item ->
            val createdAt = queue.clock.now() + index
            queue.entries[item.id] = PreloadEntry(item.id, PreloadState.IDLE, PreloadPriority.HIGH, item.type, item.settings, createdAt, null)
        }
    }
    processQueue()
    PreloadOwner.awaitQueue(this@preload)
}
