/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

/** The answer to one request; it reaches the callback on the main thread. */
public class AGResponseHandle<T extends RequestResponse> {
    private final T mResponse;

    public AGResponseHandle(T response) {
        mResponse = response;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(mResponse));
    }
}
