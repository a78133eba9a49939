/* Stand-in for the Google Mobile Ads SDK (not served): the request of a native ad. */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationNativeAdConfiguration extends MediationAdConfiguration {
    public MediationNativeAdConfiguration(Context context, Bundle serverParameters, boolean testRequest) {
        super(context, serverParameters, testRequest);
    }
}
