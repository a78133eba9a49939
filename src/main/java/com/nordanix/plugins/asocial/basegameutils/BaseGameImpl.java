/*
 * Wraps a GameHelper for one current activity and forwards lifecycle and sign-in calls to it,
 * while subclasses supply the success and failure callbacks. onCreate must run first: it stores
 * the instance and activity in static fields, builds the helper lazily through getGameHelper,
 * passes this object to the helper's setup and starts it. onStop sets a static flag so that the
 * next onResume calls onStart again. Most forwarding methods use mHelper without a null check, so
 * they need onCreate to have run.
 */
package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseGameImpl implements GameHelper.GameHelperListener {

    private static final Logger mLogger = LoggerFactory.getLogger(BaseGameImpl.class);
    
    /** the singleton instance */
    public static BaseGameImpl instance;

    /**
     * Defaults to CLIENT_GAMES and is read only when the helper is built, so onCreate sets it
     * before that happens.
     */
    protected int mRequestedClients = CLIENT_GAMES;

    /** The helper object. */
    public GameHelper mHelper;

    /**
     * Static, so it is shared by all instances; onStop sets it and onResume clears it after
     * restarting the helper.
     */
    public static boolean mOnStopCalled = false;
    private static String mDebugTag = "BaseGameImpl";
    protected boolean mDebugLog = false;
    protected boolean mHasSignInFailedAlreadyCalled;
    /**
     * Set only in onCreate; used to build the helper and passed to its onStart.
     */
    private static Activity mCurrentActivity;

    /** Requested clients value for the games client only. */
    public static final int CLIENT_GAMES = 1;

    /** Requested clients value for all clients. */
    public static final int CLIENT_ALL = 9;

    protected void setRequestedClients(final int requestedClients) {
        mRequestedClients = requestedClients;
    }

    /**
     * Returns the game helper, creating it on first use.
     */
    public GameHelper getGameHelper() {
        // The helper is built once with the activity, clients and debug flag current at that
        // moment; later changes do not rebuild it.
        if (mHelper == null) {
            mHelper = new GameHelper(mCurrentActivity, mRequestedClients);
            mHelper.enableDebugLog(mDebugLog);
        }
        return mHelper;
    }

    /**
     * Pass in the requested clients, the activity and whether debug logging should be enabled.
     */
    public void onCreate(final int requestedClients, final Activity activity, final boolean debugLog) {
        mLogger.trace("onCreate({}, {}, {})", requestedClients, activity, debugLog);

        instance = this;
        // These fields must be set before getGameHelper runs, because it reads the activity,
        // requested clients and debug flag when building the helper.
        mCurrentActivity = activity;

        this.mDebugLog = debugLog;
        setRequestedClients(requestedClients);

        // Create the game helper if needed
        if (mHelper == null) {
            getGameHelper();
        }

        mHelper.setup(this);
        // getGameHelper passes the flag without a tag; when logging is on it is set again here
        // with mDebugTag.
        if (this.mDebugLog) {
        	mHelper.enableDebugLog(this.mDebugLog, mDebugTag);
        }
        // Starts the helper at once, so callers need not call onStart after onCreate.
        onStart();
    }

    protected void onActivityResult(int request, int response, Intent data) {
        mHelper.onActivityResult(request, response, data);
    }

    protected void onStart() {
        mHelper.onStart(mCurrentActivity);
    }

    protected void onStop() {
        mOnStopCalled = true;     // call onStart when we come back
        if (mHelper != null) {
            mHelper.onStop();
        }
    }

    protected void onResume() {
        // Restarts only after an onStop, so a resume that follows onCreate directly does not start
        // the helper twice.
        if (mOnStopCalled) {
            onStart();
            mOnStopCalled = false;
        }
    }

    protected GoogleApiClient getApiClient() {
        return mHelper.getApiClient();
    }

    /**
     * Only stops the helper; the helper, instance and activity references are kept.
     */
    protected void onDestroy() {
        onStop();
    }

    protected boolean isSignedIn() {
        return mHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        mHelper.beginUserInitiatedSignIn();
    }

    public void signOut() {
        mHelper.signOut();
    }

    protected void showAlert(String message) {
        mHelper.makeSimpleDialog(message).show();
    }

    protected void showAlert(String title, String message) {
        mHelper.makeSimpleDialog(title, message).show();
    }

    protected void enableDebugLog(boolean enabled, String tag) {
    	// Records the passed flag, which the helper also receives.
    	mDebugLog = enabled;
    	// The tag is static, so it is shared by all instances and used by a later onCreate that
    	// enables logging.
    	mDebugTag = tag;
    	if (mHelper != null) {
    		mHelper.enableDebugLog(enabled, tag);
    	}
    }

    protected void reconnectClient() {
    	mHelper.reconnectClient();
    }

    protected boolean hasSignInError() {
    	return mHelper.hasSignInError();
    }

    protected GameHelper.SignInFailureReason getSignInError() {
    	return mHelper.getSignInError();
    }

    /**
     * Null-checked, unlike most forwarders, so calling it before onCreate does nothing.
     */
    protected void setSignInCancelledToMax() {
        if (mHelper != null) {
            mHelper.setSignInCancelledToMax();
        }
    }

    protected void resetSignInCancellations() {
        if (mHelper != null) {
            mHelper.resetSignInCancellations();
        }
    }

    @Override
    abstract public void onSignInFailed();

    @Override
    abstract public void onSignInSucceeded();
}
