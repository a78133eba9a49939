/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Logs in through the Graph API stand-in: "dialog/oauth" with the app id and the permissions
 * asked for (added to those of the current token) answers with the token of the person signed in
 * on this device. The one registered callback gets the result.
 */
public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = mCallback;
        final Set<String> asked = new HashSet<>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            asked.addAll(current.getPermissions());
        }
        Bundle parameters = new Bundle();
        parameters.putString("client_id", FacebookSdk.getApplicationId());
        parameters.putString("scope", String.join(",", asked));
        new GraphRequest(null, "dialog/oauth", parameters, HttpMethod.POST, response -> {
            if (response.getError() != null) {
                if (callback != null) {
                    callback.onError(new FacebookException(response.getError().getErrorMessage()));
                }
                return;
            }
            if (response.getJSONObject().optBoolean("cancelled")) {
                if (callback != null) {
                    callback.onCancel();
                }
                return;
            }
            List<String> granted = new ArrayList<>();
            JSONArray scopes = response.getJSONObject().optJSONArray("granted_scopes");
            for (int i = 0; scopes != null && i < scopes.length(); i++) {
                granted.add(scopes.optString(i));
            }
            AccessToken token = new AccessToken(response.getJSONObject().optString("access_token"),
                    FacebookSdk.getApplicationId(), response.getJSONObject().optString("user_id"), granted,
                    System.currentTimeMillis() + 1000L * response.getJSONObject().optLong("expires_in"));
            AccessToken.setCurrentAccessToken(token);
            if (callback != null) {
                callback.onSuccess(new LoginResult());
            }
        }).executeAsync();
    }
}
