/* Stand-in for the Google Mobile Ads SDK (not served): how an adapter reports its initialization. */
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();

    void onInitializationFailed(String error);
}
