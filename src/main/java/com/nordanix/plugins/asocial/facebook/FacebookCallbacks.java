package com.nordanix.plugins.asocial.facebook;

import com.facebook.FacebookException;

import org.json.JSONArray;

/**
 * What FacebookGlu and FacebookImpl report to the engine.
 */
public interface FacebookCallbacks {
    /** "OPENED" or "CLOSED_LOGIN_FAILED". */
    void onFacebookLoginComplete(String state);

    void onFacebookPostFeedCancelled();

    void onFacebookPostFeedFailed(FacebookException error);

    void onFacebookPostFeedComplete(String postId);

    void onUserInfoRetrievalFailed(String error);

    void onUserInfoRetrievalSuccess();

    /** requestType is "friends" or "invitable_friends". */
    void onFriendsListRetrieved(JSONArray friends, String requestType);

    void onFacebookRequestCancelled();

    void onInvitedFriendList(String[] recipients);

    void onFacebookRequestComplete();

    void onFacebookRequestFailed(FacebookException error);
}
