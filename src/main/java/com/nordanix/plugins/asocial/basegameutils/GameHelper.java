/*
 * Keeps one games client connected for an activity and turns its connection callbacks into a
 * single success or failure report to a GameHelperListener. setup must run first, because it
 * builds the client that onStart, beginUserInitiatedSignIn and reconnectClient all call connect()
 * on. The client answers through onConnected or onConnectionFailed. A failure the service can mend
 * opens a sign-in screen, and that screen's answer returns through onActivityResult. mConnecting,
 * mUserInitiatedSignIn and mConnectOnStart live only in memory and steer these steps, while the
 * cancellation count lives in SharedPreferences and outlasts the process.
 */
package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.internal.GamesApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the player in to the games service and keeps the connection across the activity's start
 * and stop. On start it signs in by itself unless the player signed out or auto sign-in was
 * cancelled often enough (setSignInCancelledToMax); a sign-in the player asks for always tries.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Receives the outcome through notifyListener: success after onConnected or when already
     * signed in, failure when no automatic sign-in starts, the player cancels the screen, or a
     * connection fails with no screen to show.
     */
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** Why sign-in failed: the service's error code, and the result of a sign-in screen if any. */
    public static class SignInFailureReason {
        /**
         * Marks a failure that had no sign-in screen result, so toString leaves the activity
         * result out.
         */
        public static final int NO_ACTIVITY_RESULT_CODE = -100;
        private final int mServiceErrorCode;
        private final int mActivityResultCode;

        public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
            mServiceErrorCode = serviceErrorCode;
            mActivityResultCode = activityResultCode;
        }

        public int getServiceErrorCode() {
            return mServiceErrorCode;
        }

        public int getActivityResultCode() {
            return mActivityResultCode;
        }

        @Override
        public String toString() {
            // For example, (4, NO_ACTIVITY_RESULT_CODE) gives
            // "SignInFailureReason(serviceErrorCode:4)", while (4, 0) gives
            // "SignInFailureReason(serviceErrorCode:4,activityResultCode:0)".
            return "SignInFailureReason(serviceErrorCode:" + mServiceErrorCode
                    + (mActivityResultCode == NO_ACTIVITY_RESULT_CODE ? ")" : ",activityResultCode:" + mActivityResultCode + ")");
        }
    }

    /**
     * A bit flag that setup tests with &; a requestedClients value without this bit builds no
     * client.
     */
    public static final int CLIENT_GAMES = 1;
    /**
     * Passed to startResolutionForResult and matched in onActivityResult, which ignores every
     * other request code.
     */
    static final int RC_RESOLVE = 9001;
    private static final String PREFS = "GameHelper";
    private static final String KEY_SIGN_IN_CANCELLATIONS = "KEY_SIGN_IN_CANCELLATIONS";
    /**
     * Automatic sign-in in onStart, and sign-in screens for it in onConnectionFailed, run only
     * while the stored count is below this, so a third cancellation stops them.
     */
    private static final int MAX_AUTO_SIGN_IN_ATTEMPTS = 3;

    private final Logger mLog = LoggerFactory.getLogger(GameHelper.class);
    /**
     * Bound to the main looper, so the work that onStart posts runs on the UI thread after the
     * current call returns.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private final int mRequestedClients;
    private GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    /**
     * Cleared by a cancelled screen, a failed connection or signOut, and set again only by
     * beginUserInitiatedSignIn; unlike the cancellation count, it is not kept across processes.
     */
    private boolean mConnectOnStart = true;
    /**
     * True from a connect until onConnected, onConnectionFailed, onStop or signOut; it stops
     * onStart from connecting twice and lets onStop disconnect an attempt still in progress.
     */
    private boolean mConnecting;
    /**
     * Lets onConnectionFailed open the sign-in screen even after the cancellation count has
     * reached its maximum.
     */
    private boolean mUserInitiatedSignIn;
    private boolean mDebugLog;
    private String mDebugTag = "GameHelper";
    /**
     * Null means no error; onConnected and beginUserInitiatedSignIn clear it.
     */
    private SignInFailureReason mSignInFailureReason;

    /**
     * Builds no client; setup must follow, otherwise onStart finds no client and reports failure.
     */
    public GameHelper(Activity activity, int requestedClients) {
        mActivity = activity;
        mRequestedClients = requestedClients;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void enableDebugLog(boolean enabled, String tag) {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    /** Builds the client for the requested clients; once only. */
    public void setup(GameHelperListener listener) {
        if (mListener != null) {
            throw new IllegalStateException("GameHelper: setup() called twice");
        }
        mListener = listener;
        // Without the CLIENT_GAMES bit the client stays null: beginUserInitiatedSignIn reports
        // API_UNAVAILABLE, and connect and reconnectClient do nothing.
        if ((mRequestedClients & CLIENT_GAMES) != 0) {
            mGoogleApiClient = new GamesApiClient(mActivity, this, this);
        }
    }

    /** Takes the activity; then signs in by itself, once the current call on the UI thread is over. */
    public void onStart(Activity activity) {
        mActivity = activity;
        // The checks run inside the posted task, so they see the state at the moment it runs
        // rather than at the call.
        mHandler.post(() -> {
            // A connection that is already up or pending gets no second connect and no listener
            // call.
            if (isSignedIn() || mConnecting) {
                return;
            }
            if (mGoogleApiClient != null && mConnectOnStart && getSignInCancellations() < MAX_AUTO_SIGN_IN_ATTEMPTS) {
                debugLog("onStart: connecting");
                mConnecting = true;
                mGoogleApiClient.connect();
            } else {
                debugLog("onStart: not signing in by itself");
                // Reports failure so that the listener learns no sign-in is coming.
                notifyListener(false);
            }
        });
    }

    public void onStop() {
        // Also disconnects a pending attempt. mConnecting is cleared in every case so the next
        // onStart may try again.
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mConnecting)) {
            mGoogleApiClient.disconnect();
        }
        mConnecting = false;
    }

    /** The result of a sign-in screen: OK tries again, anything else counts as a cancellation. */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        if (responseCode == Activity.RESULT_OK) {
            connect();
        } else {
            // For example, a count of 2 becomes 3, so onStart stops signing in by itself in later
            // sessions too; mConnectOnStart already stops it in this one.
            setSignInCancellations(getSignInCancellations() + 1);
            mConnectOnStart = false;
            mUserInitiatedSignIn = false;
            mSignInFailureReason = new SignInFailureReason(ConnectionResult.CANCELED, responseCode);
            notifyListener(false);
        }
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        // A sign-in the player asks for starts again from a count of 0 and re-enables automatic
        // sign-in on later starts.
        resetSignInCancellations();
        mSignInFailureReason = null;
        mConnectOnStart = true;
        // Already connected: reports success at once without reconnecting.
        if (isSignedIn()) {
            notifyListener(true);
            return;
        }
        if (mGoogleApiClient == null) {
            mSignInFailureReason = new SignInFailureReason(ConnectionResult.API_UNAVAILABLE, SignInFailureReason.NO_ACTIVITY_RESULT_CODE);
            notifyListener(false);
            return;
        }
        // Set before connecting so that a failure can open the sign-in screen whatever the
        // cancellation count is.
        mUserInitiatedSignIn = true;
        connect();
    }

    public void signOut() {
        if (!isSignedIn()) {
            return;
        }
        // Needs a connected client, hence the isSignedIn check above. Clearing mConnectOnStart
        // keeps the next onStart from signing back in. No listener call follows.
        Games.signOut(mGoogleApiClient);
        mConnectOnStart = false;
        mConnecting = false;
        mGoogleApiClient.disconnect();
    }

    /**
     * Built on mActivity, the activity last given to the constructor or onStart; the OK button has
     * no listener and only closes the dialog.
     */
    public Dialog makeSimpleDialog(String text) {
        return new AlertDialog.Builder(mActivity).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    public Dialog makeSimpleDialog(String title, String text) {
        return new AlertDialog.Builder(mActivity).setTitle(title).setMessage(text).setNeutralButton(android.R.string.ok, null).create();
    }

    public void reconnectClient() {
        if (mGoogleApiClient == null) {
            return;
        }
        // A connected client is reconnected; otherwise connect() starts a fresh attempt and sets
        // mConnecting.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.reconnect();
        } else {
            connect();
        }
    }

    public boolean hasSignInError() {
        return mSignInFailureReason != null;
    }

    public SignInFailureReason getSignInError() {
        return mSignInFailureReason;
    }

    /**
     * Stored, so automatic sign-in stays off across restarts until resetSignInCancellations or
     * beginUserInitiatedSignIn writes 0.
     */
    public void setSignInCancelledToMax() {
        setSignInCancellations(MAX_AUTO_SIGN_IN_ATTEMPTS);
    }

    public void resetSignInCancellations() {
        setSignInCancellations(0);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected");
        mConnecting = false;
        mUserInitiatedSignIn = false;
        mSignInFailureReason = null;
        notifyListener(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("onConnectionSuspended: " + cause);
        // Starts a new attempt through connect(), which returns at once if the client still counts
        // as connected.
        connect();
    }

    /** A failure that a sign-in screen can mend starts it; any other gives up. */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("onConnectionFailed: " + result);
        mConnecting = false;
        // For example, an automatic attempt with a count of 3 gives up without a screen, while a
        // sign-in the player asked for still shows one.
        if (result.hasResolution() && mActivity != null && (mUserInitiatedSignIn || getSignInCancellations() < MAX_AUTO_SIGN_IN_ATTEMPTS)) {
            try {
                result.startResolutionForResult(mActivity, RC_RESOLVE);
                // The outcome of the screen arrives later in onActivityResult under RC_RESOLVE, so
                // no listener call is made now.
                return;
            } catch (android.content.IntentSender.SendIntentException e) {
                // Falls through and is reported as an ordinary failure.
                mLog.error("sign-in screen could not start", e);
            }
        }
        mUserInitiatedSignIn = false;
        // After a failure, onStart no longer signs in by itself until beginUserInitiatedSignIn.
        mConnectOnStart = false;
        mSignInFailureReason = new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE);
        notifyListener(false);
    }

    private void connect() {
        // Does nothing for a missing or already connected client, so repeated calls cannot start
        // parallel attempts.
        if (mGoogleApiClient == null || mGoogleApiClient.isConnected()) {
            return;
        }
        mConnecting = true;
        mGoogleApiClient.connect();
    }

    private void notifyListener(boolean success) {
        if (mListener != null) {
            if (success) {
                mListener.onSignInSucceeded();
            } else {
                mListener.onSignInFailed();
            }
        }
    }

    private SharedPreferences prefs() {
        return mActivity.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private int getSignInCancellations() {
        // Without an activity the count reads as 0, and setSignInCancellations drops writes.
        return mActivity == null ? 0 : prefs().getInt(KEY_SIGN_IN_CANCELLATIONS, 0);
    }

    private void setSignInCancellations(int count) {
        if (mActivity != null) {
            prefs().edit().putInt(KEY_SIGN_IN_CANCELLATIONS, count).apply();
        }
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            // Logged at debug level only after enableDebugLog(true), prefixed with the tag.
            mLog.debug("{}: {}", mDebugTag, message);
        }
    }
}
