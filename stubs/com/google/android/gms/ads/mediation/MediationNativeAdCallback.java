/* Stand-in for the Google Mobile Ads SDK (not served): the events of a native ad. */
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback extends MediationAdCallback {
}
