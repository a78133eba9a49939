/* Stand-in for the Moloco SDK (not served): the SDK's logger, writing to the Android log. */
package com.moloco.sdk.internal

import android.util.Log

object MolocoLogger {
    fun adapter(tag: String, debug: Boolean, msg: String) {
        Log.d(tag, msg)
    }
}
