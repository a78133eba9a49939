/*
 * Turns a single two-argument result callback into the listener interface, so it can be used
 * wherever a listener is expected; each outcome is passed on with the other argument set to null.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

/**
 * A per-call callback as a listener.
 */
final class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {
    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(@NonNull MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowResult(@NonNull MRGSCOPPAShowResult result) {
        callback.onShowResult(result, null);
    }

    @Override
    public void onShowError(@NonNull MRGSError error) {
        callback.onShowResult(null, error);
    }
}
