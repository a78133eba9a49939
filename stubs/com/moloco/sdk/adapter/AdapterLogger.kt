/* Stand-in for the Moloco SDK (not served): an adapter's logger; debug lines only in a debug build. */
package com.moloco.sdk.adapter

import android.util.Log

class AdapterLogger(val TAG: String, val isDebugBuild: Boolean) {
    fun d(msg: () -> String) {
        if (isDebugBuild) Log.d(TAG, msg())
    }
}
