/*
 * Stand-in for the Login with Amazon SDK's result listener (not served).
 */
package com.amazon.identity.auth.device.api;

public interface Listener<S, E> {
    void onSuccess(S result);

    void onError(E error);
}
