/*
 * Stand-in for the Chartboost ad SDK (not served): keeps the data-use consents that the app hands
 * it, one per standard, and prints each.
 */
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.Privacy.model.CCPA;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Chartboost {
    private static final Map<String, CCPA> consents = new LinkedHashMap<>();

    private Chartboost() {
    }

    public static synchronized void addDataUseConsent(Context context, CCPA consent) {
        consents.put("ccpa", consent);
        System.out.println("[chartboost] data use consent: " + consent);
    }
}
