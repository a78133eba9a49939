/*
 * Stand-in for the Chartboost ad SDK's CCPA consent (not served).
 */
package com.chartboost.sdk.Privacy.model;

public final class CCPA {
    public enum CCPA_CONSENT {
        OPT_OUT_SALE, OPT_IN_SALE
    }

    private final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        this.consent = consent;
    }

    @Override
    public String toString() {
        return "CCPA " + consent;
    }
}
