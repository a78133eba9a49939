/*
 * Stand-in for the Login with Amazon SDK's user profile (not served): fetched from the Amazon
 * sign-in service stand-in with the access token that the SDK holds.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import org.json.JSONObject;

public class User {
    private final String userId;
    private final String userName;
    private final String userPostalCode;

    private User(String userId, String userName, String userPostalCode) {
        this.userId = userId;
        this.userName = userName;
        this.userPostalCode = userPostalCode;
    }

    public static void fetch(Context context, Listener<User, AuthError> listener) {
        new Thread(() -> {
            String token = AuthorizationManager.prefs(context).getString("access_token", null);
            if (token == null) {
                listener.onError(new AuthError("no authorization", AuthError.Type.ERROR_INVALID_GRANT));
                return;
            }
            try {
                JSONObject answer = AuthorizationManager.call("/user/profile", null, token);
                if (answer.has("error")) {
                    listener.onError(AuthorizationManager.error(answer));
                } else {
                    listener.onSuccess(new User(answer.getString("user_id"), answer.optString("name", null),
                            answer.optString("postal_code", null)));
                }
            } catch (Exception e) {
                listener.onError(new AuthError(String.valueOf(e), AuthError.Type.ERROR_NETWORK));
            }
        }).start();
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPostalCode() {
        return userPostalCode;
    }
}
