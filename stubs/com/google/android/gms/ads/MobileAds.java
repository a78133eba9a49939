/* Stand-in for the Google Mobile Ads SDK (not served): the SDK's version (this stand-in's own). */
package com.google.android.gms.ads;

public class MobileAds {
    public static VersionInfo getVersion() {
        return new VersionInfo(1, 0, 0);
    }
}
