/* Stand-in for the Moloco SDK (not served): what the SDK is initialized with. */
package com.moloco.sdk.publisher.init

import android.content.Context
import com.moloco.sdk.publisher.MediationInfo

class MolocoInitParams(val context: Context, val appKey: String, val mediationInfo: MediationInfo)
