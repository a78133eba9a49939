package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/** Gathers a result from the store in one or more calls. */
public interface Collector<T> {

    void collect(@NonNull ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onFailed(@NonNull MRGSError error);

        void onSuccess(@NonNull T result);
    }
}
