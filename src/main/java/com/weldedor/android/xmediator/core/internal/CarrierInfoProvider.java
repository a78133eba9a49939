/*
 * Supplies the mobile network operator name as a single metrics entry. initialize looks up the
 * TelephonyManager only when the carrier toggle is on, and close drops it. collect then returns a
 * one-entry map whose value is the operator name, or an empty string when the name is unavailable.
 */
package com.weldedor.android.xmediator.core.internal;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.etermax.xmediator.core.utils.XMediatorToggles;

import java.util.Locale;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class CarrierInfoProvider implements MetricsProvider {
    public TelephonyManager telephonyManager;

    @Override
    public final void initialize(Application application) {
        // If the toggle is off at initialize, the manager stays null, and collect reports an empty
        // name even if the toggle is turned on later.
        if (XMediatorToggles.INSTANCE.getCarrierInfoEnabled$com_weldedor_android_xmediator_core()) {
            Object systemService = application.getSystemService("phone");
            // The instanceof check leaves the field null when the service is missing or has an
            // unexpected type, instead of throwing.
            this.telephonyManager = systemService instanceof TelephonyManager ? (TelephonyManager) systemService : null;
        }
    }

    @Override
    public final void close() {
        this.telephonyManager = null;
    }

    @Override
    public final Map collect(MemoryLevel memoryLevel) {
        // Only a null check; the requested level does not change what is returned.
        memoryLevel.getClass();
        Locale locale = Locale.US;
        String localize = LocalizedKeys.localize(locale, "CARRIER", locale);
        TelephonyManager telephonyManager;
        // The toggle is checked again here, so switching it off after initialize also yields an
        // empty name.
        String networkOperatorName = (XMediatorToggles.INSTANCE.getCarrierInfoEnabled$com_weldedor_android_xmediator_core() && (telephonyManager = this.telephonyManager) != null) ? telephonyManager.getNetworkOperatorName() : null;
        // Replacing null with an empty string ensures the map always has exactly one entry with a
        // non-null value.
        if (networkOperatorName == null) {
            networkOperatorName = "";
        }
        return MapsKt.mapOf(TuplesKt.to(localize, networkOperatorName));
    }
}
