/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook.share;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.nio.file.Files;

/**
 * Shares content as the current user through the Graph API: a link to "me/feed", each photo to
 * "me/photos" (a local file is sent as its bytes).
 */
public final class ShareApi {
    public static void share(ShareContent content, final FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            callback.onError(new FacebookException("no user is logged in"));
            return;
        }
        Bundle parameters = new Bundle();
        String path;
        try {
            if (content instanceof SharePhotoContent) {
                path = "me/photos";
                for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                    Uri uri = photo.getImageUrl();
                    if ("file".equals(uri.getScheme())) {
                        parameters.putString("source", Base64.encodeToString(Files.readAllBytes(new File(uri.getPath()).toPath()), Base64.NO_WRAP));
                    } else {
                        parameters.putString("url", uri.toString());
                    }
                }
            } else {
                path = "me/feed";
                if (content.getContentUrl() != null) {
                    parameters.putString("link", content.getContentUrl().toString());
                }
                if (content instanceof ShareLinkContent && ((ShareLinkContent) content).getQuote() != null) {
                    parameters.putString("message", ((ShareLinkContent) content).getQuote());
                }
            }
        } catch (java.io.IOException e) {
            callback.onError(new FacebookException(e));
            return;
        }
        new GraphRequest(token, path, parameters, HttpMethod.POST, response -> {
            if (response.getError() != null) {
                callback.onError(new FacebookException(response.getError().getErrorMessage()));
            } else {
                callback.onSuccess(new Sharer.Result(response.getJSONObject().optString("id")));
            }
        }).executeAsync();
    }
}
