/* Stand-in for the Google Mobile Ads SDK (not served): the events of a banner ad. */
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
}
