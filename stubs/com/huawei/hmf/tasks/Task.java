/* Stand-in for Huawei HMF tasks (com.huawei.hmf.tasks, not served): a finished task whose listeners hear its result on the main thread. */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Unlike HMF's Task, this one has no getResult or isSuccessful, so a result reaches callers only
 * through listeners.
 */
public final class Task<T> {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) {
            main.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            main.post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
