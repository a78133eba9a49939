/*
 * Stand-in for the IronSource mediation SDK (not served): the data of an ad request that the
 * mediation hands to an adapter (the network's configuration for the app).
 */
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final Map<String, Object> configuration;

    public AdData(Map<String, Object> configuration) {
        this.configuration = configuration;
    }
}
