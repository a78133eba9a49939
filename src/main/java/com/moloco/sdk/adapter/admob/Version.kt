/*
 * Supplies the adapter's fixed version string and the Mobile Ads SDK version, queried on each
 * access.
 */
package com.moloco.sdk.adapter.admob

import com.google.android.gms.ads.MobileAds

internal object Version {
    const val admobAdapterVersion: String = "3.1.0.0"

    val admobSdkVersion: String
        get() = MobileAds.getVersion().toString()
}
