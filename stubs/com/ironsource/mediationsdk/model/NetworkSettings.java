/*
 * Stand-in for the IronSource mediation SDK (not served): the settings of one ad network as the
 * mediation gives them to its adapter.
 */
package com.ironsource.mediationsdk.model;

public class NetworkSettings {
    private final String providerName;

    public NetworkSettings(String providerName) {
        this.providerName = providerName;
    }
}
