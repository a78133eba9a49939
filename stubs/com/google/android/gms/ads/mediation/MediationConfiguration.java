/* Stand-in for the Google Mobile Ads SDK (not served): one mediation configuration of an adapter, with its server parameters. */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationConfiguration {
    private final Bundle serverParameters;

    public MediationConfiguration(Bundle serverParameters) {
        this.serverParameters = serverParameters;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
