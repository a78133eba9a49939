/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook;

/** Told of each change of the current access token, on the main thread, while tracking. */
public abstract class AccessTokenTracker {
    private boolean mTracking;

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!mTracking) {
            mTracking = true;
            AccessToken.sTrackers.add(this);
        }
    }

    public void stopTracking() {
        mTracking = false;
        AccessToken.sTrackers.remove(this);
    }

    void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
    }
}
