/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** A user's access token as the Graph API issued it. */
public final class AccessToken {
    static final List<AccessTokenTracker> sTrackers = new CopyOnWriteArrayList<>();
    private static volatile AccessToken sCurrent;

    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final long mExpires;

    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions, long expires) {
        mToken = accessToken;
        mApplicationId = applicationId;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** Sets the current token and tells the trackers on the main thread. */
    public static void setCurrentAccessToken(final AccessToken accessToken) {
        final AccessToken old = sCurrent;
        sCurrent = accessToken;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AccessTokenTracker tracker : sTrackers) {
                tracker.notifyChanged(old, accessToken);
            }
        });
    }

    /** True once the lifetime the Graph API gave with the token (expires_in) has passed. */
    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpires;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + mUserId + " permissions:" + mPermissions + "}";
    }
}
