package games.my.mrgs.ump.internal

import games.my.mrgs.MRGSMetrics
import games.my.mrgs.internal.utils.ThreadUtils

/**
 * Collects metric codes and sends them to MRGS metrics, either right away
 * once [sendImmediately] is set, or later in a batch via [flushAsync].
 */
internal class MetricBuffer {

    @Volatile
    @JvmField
    var sendImmediately = false

    @JvmField
    val pending = ArrayList<Int>()

    /** Queue [code]. If [sendImmediately] has been flipped, emit directly. */
    fun add(code: Int) {
        // Once set, codes skip the buffer and go straight out with the same arguments as a flush.
        if (sendImmediately) {
            MRGSMetrics.addMetric(-20, 1, 1, code)
            return
        }
        synchronized(pending) { pending.add(code) }
    }

    /** Sends any buffered metrics on the serial executor. */
    fun flushAsync() {
        if (pending.isEmpty()) return
        ThreadUtils.getSerialExecutor().execute {
            // The lock is held while sending, so add() blocks until the batch is sent and cleared.
            synchronized(pending) {
                for (code in pending) {
                    MRGSMetrics.addMetric(-20, 1, 1, code)
                }
                pending.clear()
            }
        }
    }
}
