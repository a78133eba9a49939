/* Stand-in for the Google Mobile Ads SDK (not served): the result of an adapter's ad load; success returns the SDK's callback for the ad's events. */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<A, C> {
    C onSuccess(A ad);

    void onFailure(AdError error);
}
