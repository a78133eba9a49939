/* Stand-in for the Google Mobile Ads SDK (not served): the events that an adapter reports for a loaded ad. */
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void reportAdImpression();

    void reportAdClicked();

    void onAdOpened();

    void onAdClosed();
}
