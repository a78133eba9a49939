/*
 * Stand-in for the IronSource mediation SDK (not served): how an adapter reports that its network
 * started.
 */
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface NetworkInitializationListener {
    void onInitSuccess();

    void onInitFailed(int errorCode, String errorMessage);
}
