/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.share.model.AppInviteContent;

/** The app invite dialog: posts the invite as the current user to "{app id}/appinvites". */
public class AppInviteDialog {
    /** Shown when a user is logged in. */
    public static boolean canShow() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Bundle parameters = new Bundle();
        if (content.getApplinkUrl() != null) {
            parameters.putString("app_link_url", content.getApplinkUrl());
        }
        if (content.getPreviewImageUrl() != null) {
            parameters.putString("preview_image_url", content.getPreviewImageUrl());
        }
        new GraphRequest(AccessToken.getCurrentAccessToken(), FacebookSdk.getApplicationId() + "/appinvites", parameters, HttpMethod.POST, null).executeAsync();
    }
}
