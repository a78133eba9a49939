/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import server.PlayGamesServer;

/**
 * A GoogleApiClient for the games service on this machine (the served GoogleApiClient.Builder
 * needs androidx.fragment at run time). connect() signs in the account of the device, on the main
 * thread; with no account on the device it fails with SIGN_IN_REQUIRED (no resolution).
 */
public class GamesApiClient extends GoogleApiClient {
    private final Context mContext;
    private final List<ConnectionCallbacks> mConnected = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> mFailed = new CopyOnWriteArrayList<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private volatile String mPlayerId;
    private volatile boolean mConnecting;

    public GamesApiClient(Context context, ConnectionCallbacks connected, OnConnectionFailedListener failed) {
        mContext = context.getApplicationContext();
        mConnected.add(connected);
        mFailed.add(failed);
    }

    /** The signed-in player, else IllegalStateException as a call on a disconnected client. */
    public static String player(GoogleApiClient client) {
        String id = client instanceof GamesApiClient ? ((GamesApiClient) client).mPlayerId : null;
        if (id == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return id;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void connect() {
        if (mPlayerId != null || mConnecting) {
            return;
        }
        mConnecting = true;
        mMain.post(() -> {
            if (!mConnecting) {
                return;
            }
            mConnecting = false;
            String account = PlayGamesServer.get().deviceAccount();
            if (account != null) {
                mPlayerId = account;
                for (ConnectionCallbacks c : mConnected) {
                    c.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener l : mFailed) {
                    l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    @Override
    public void disconnect() {
        mPlayerId = null;
        mConnecting = false;
    }

    @Override
    public void reconnect() {
        disconnect();
        connect();
    }

    @Override
    public boolean isConnected() {
        return mPlayerId != null;
    }

    @Override
    public boolean isConnecting() {
        return mConnecting;
    }

    @Override
    public ConnectionResult blockingConnect() {
        String account = PlayGamesServer.get().deviceAccount();
        mPlayerId = account;
        return account != null ? ConnectionResult.RESULT_SUCCESS : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // The timeout is ignored in this stub; the call returns at once.
        return blockingConnect();
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        return isConnected() ? ConnectionResult.RESULT_SUCCESS : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        // No account is cleared in this stub: it reconnects with the device's account, unlike the
        // library, which drops the default account first.
        reconnect();
        return new ResultFuture<>(() -> new Status(GamesStatusCodes.STATUS_OK));
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        // The api argument is ignored in this stub: any API counts as connected while a player is
        // signed in.
        return isConnected();
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnected.add(callbacks);
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailed.add(listener);
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mConnected.remove(callbacks);
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailed.remove(listener);
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return mConnected.contains(callbacks);
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return mFailed.contains(listener);
    }

    /**
     * This does nothing in this stub, unlike the library, which stops automatic lifecycle
     * management.
     */
    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
