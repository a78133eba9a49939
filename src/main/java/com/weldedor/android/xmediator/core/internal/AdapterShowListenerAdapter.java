/*
 * Relays each show event that an ad adapter reports to the ShowCallback passed in, with one
 * delegate call per event and no state or filtering of its own. The parameterless
 * onNetworkImpression forwards a null impression info, while the overload that takes info requires
 * it to be non-null.
 */
package com.weldedor.android.xmediator.core.internal;

import com.etermax.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo;
import com.etermax.xmediator.core.domain.fullscreen.listeners.AdapterShowListener;
import com.etermax.xmediator.core.domain.mediation.errors.AdapterShowError;

/**
 * Forwards adapter show events to a {@link ShowCallback}.
 */
public final class AdapterShowListenerAdapter implements AdapterShowListener {
    public final ShowCallback delegate;

    public AdapterShowListenerAdapter(ShowCallback showCallback) {
        this.delegate = showCallback;
    }

    @Override
    public final void onClicked() {
        this.delegate.onClicked();
    }

    @Override
    public final void onDismissed() {
        this.delegate.onDismissed();
    }

    @Override
    public final void onFailedToShow(AdapterShowError adapterShowError) {
        // getClass acts as a null check here, throwing NullPointerException before the delegate
        // can receive a null error.
        adapterShowError.getClass();
        this.delegate.onFailedToShow(adapterShowError);
    }

    @Override
    public final void onNetworkImpression() {
        // Passes null, so the delegate gets the impression event without any network impression
        // details.
        this.delegate.onNetworkImpression((AdapterImpressionInfo) null);
    }

    @Override
    public final void onShowed() {
        this.delegate.onShowed();
    }

    @Override
    public final void onNetworkImpression(AdapterImpressionInfo adapterImpressionInfo) {
        // A null impression info is rejected here with NullPointerException instead of being
        // forwarded.
        adapterImpressionInfo.getClass();
        this.delegate.onNetworkImpression(adapterImpressionInfo);
    }
}
