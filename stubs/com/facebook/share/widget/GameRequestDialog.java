/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The game request dialog: sends the request as the current user to "me/apprequests" (with no
 * recipients the person picks the friends that the filter allows); the registered callback gets
 * the request id and its recipients.
 */
public class GameRequestDialog {
    public static final class Result {
        private final List<String> mRecipients;

        public Result(List<String> recipients) {
            mRecipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }

    private FacebookCallback<Result> mCallback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        mCallback = callback;
    }

    public void show(GameRequestContent content) {
        final FacebookCallback<Result> callback = mCallback;
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            if (callback != null) {
                callback.onError(new FacebookException("no user is logged in"));
            }
            return;
        }
        Bundle parameters = new Bundle();
        if (content.getRecipients() != null && !content.getRecipients().isEmpty()) {
            parameters.putString("to", String.join(",", content.getRecipients()));
        }
        put(parameters, "message", content.getMessage());
        put(parameters, "object_id", content.getObjectId());
        put(parameters, "title", content.getTitle());
        if (content.getActionType() != null) {
            parameters.putString("action_type", content.getActionType().name().toLowerCase());
        }
        if (content.getFilters() != null) {
            parameters.putString("filters", content.getFilters().name().toLowerCase());
        }
        new GraphRequest(token, "me/apprequests", parameters, HttpMethod.POST, response -> {
            if (callback == null) {
                return;
            }
            if (response.getError() != null) {
                callback.onError(new FacebookException(response.getError().getErrorMessage()));
                return;
            }
            JSONArray to = response.getJSONObject().optJSONArray("to");
            List<String> recipients = new ArrayList<>();
            for (int i = 0; to != null && i < to.length(); i++) {
                recipients.add(to.optString(i));
            }
            if (recipients.isEmpty()) {
                callback.onCancel();
            } else {
                callback.onSuccess(new Result(recipients));
            }
        }).executeAsync();
    }

    private static void put(Bundle parameters, String key, String value) {
        if (value != null) {
            parameters.putString(key, value);
        }
    }
}
