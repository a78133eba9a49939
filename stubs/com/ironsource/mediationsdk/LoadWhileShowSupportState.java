/*
 * Stand-in for the IronSource mediation SDK (not served): whether a network can load an ad while
 * another of its ads shows.
 */
package com.ironsource.mediationsdk;

public enum LoadWhileShowSupportState {
    NONE,
    LOAD_WHILE_SHOW_BY_NETWORK
}
