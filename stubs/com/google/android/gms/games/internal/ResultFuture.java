/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** A result worked out by the service on a worker thread; callbacks get it on the main thread. */
public class ResultFuture<R extends Result> extends PendingResult<R> {
    private final CompletableFuture<R> mFuture;
    private volatile boolean mCanceled;

    public ResultFuture(Supplier<R> work) {
        mFuture = CompletableFuture.supplyAsync(work);
    }

    @Override
    public R await() {
        return mFuture.join();
    }

    @Override
    public R await(long time, TimeUnit unit) {
        try {
            return mFuture.get(time, unit);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        mFuture.whenComplete((result, error) -> main.post(() -> {
            if (!mCanceled) {
                if (error != null) {
                    throw new IllegalStateException(error);
                }
                callback.onResult(result);
            }
        }));
    }

    @Override
    public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
        setResultCallback(callback);
    }
}
