/*
 * Receives either a result or the exception that stopped the call.
 */
package games.my.mrgs.coppa.internal.api;

public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Exception error);
}
