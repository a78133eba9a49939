/*
 * Static facade through which game code reaches a FacebookImpl built by the constructor, which
 * also stores the platform environment in static fields. Each forwarding method first checks
 * canUseFacebook (API level at least ICE_CREAM_SANDWICH_MR1 and an impl exists) or isLoggedIn (a
 * non-empty access token), and otherwise returns early, sometimes logging an error. post and
 * request copy a string map into a Bundle, emptying the caller's map, before handing it to the
 * impl. init is the only call posted onto the current activity's UI thread.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookGlu {
    private static final Logger sLog = LoggerFactory.getLogger(FacebookGlu.class);

    // The API is only enabled when the Android version is 4.0.3 or higher.
    private static final boolean sApiEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

    /**
     * Static, so each new FacebookGlu replaces the environment and impl seen by every static
     * method.
     */
    private static ASocialPlatformEnvironment sPlatformEnvironment = null;

    private static FacebookImpl sFacebookImpl = null;

    /**
     * Must run before the static methods; until then sFacebookImpl is null and canUseFacebook
     * returns false.
     */
    public FacebookGlu(ASocialPlatformEnvironment aSocialPlatformEnvironment, FacebookCallbacks facebookCallbacks) {
        sLog.trace("FacebookGlu({}, {})", aSocialPlatformEnvironment, facebookCallbacks);
        sPlatformEnvironment = aSocialPlatformEnvironment;

        sFacebookImpl = new FacebookImpl();
        sFacebookImpl.setPlatformEnvironmentAndCallbacks(aSocialPlatformEnvironment, facebookCallbacks);
    }

    public static void init(final String appID) {
        // The availability check runs inside the Runnable, so it is evaluated on the UI thread
        // when the task runs, not when init is called.
        sPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!canUseFacebook()) return;

                sFacebookImpl.init(appID);
            }
        });
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!canUseFacebook()) return;

        sFacebookImpl.onActivityResult(requestCode, resultCode, data);
    }

    public static void onDestroy() {
        if (!canUseFacebook()) return;

        sFacebookImpl.onDestroy();
    }

    public static void onPause() {
        if (!canUseFacebook()) return;

        sFacebookImpl.onPause();
    }

    public static void onResume() {
        if (!canUseFacebook()) return;

        sFacebookImpl.onResume();
    }

    public static boolean isLoggedIn() {
        // Login is inferred from the token alone; getAccessToken returns "" when the API is
        // unavailable, so this is false then too.
        return (!TextUtils.isEmpty(getAccessToken()));
    }

    public static void post(Map initData, boolean toFriend) {
        // Checked before copying, so when it fails the caller's map is left untouched.
        if (!isLoggedIn()) {
            sLog.error("post() called before init() OR user not logged in.");
            return;
        }

        Bundle postData = new Bundle();

           // A null initData posts an empty Bundle, as a null map does in request.
        if (initData != null) {
           Iterator iterator = initData.entrySet().iterator();
           while (iterator.hasNext()) {
               Map.Entry mapEntry = (Map.Entry)iterator.next();
               // Keys and values are cast to String, so a map holding other types throws
               // ClassCastException here.
               postData.putString((String)mapEntry.getKey(), (String)mapEntry.getValue());
               if (initData != null) {
                   sLog.debug("Key: {} | Value: {}",mapEntry.getKey(), mapEntry.getValue());
               }
               iterator.remove(); // removes the entry from the passed map
           }
        }
        sFacebookImpl.post(postData, toFriend);

    }

    public static void requestPermission(final String permissionName) {
        if (!isLoggedIn()) {
            sLog.error("requestPermission() called before init() OR user not logged in.");
            return;
        }

        sFacebookImpl.requestPermission(permissionName);
    }

    public static boolean hasPermission(String permissionName) {
        if (!isLoggedIn()) {
            sLog.error("hasPermission() called before init() OR user not logged in.");
            return false;
        }

        return sFacebookImpl.hasPermission(permissionName);
    }

    public static void request(boolean doStoreResponse, Map info) {
        if (!isLoggedIn()) {
            sLog.error("request() called before init() OR user not logged in.");
            return;
        }

        Bundle graphInfo = new Bundle();
        // Same copy as in post: a null map sends an empty Bundle, and otherwise the caller's map
        // is empty afterwards.
        if (info != null) {
           Iterator iterator = info.entrySet().iterator();
           while (iterator.hasNext()) {
               Map.Entry mapEntry = (Map.Entry)iterator.next();
               graphInfo.putString((String)mapEntry.getKey(), (String)mapEntry.getValue());
               sLog.debug("Key:"+mapEntry.getKey()+" | Value:"+mapEntry.getValue());
               iterator.remove(); // removes the entry from the passed map
           }
        }

        sFacebookImpl.request(graphInfo);
    }



    /**
     * login and logout need only the impl and API level, not an existing token.
     */
    public static void login() {
        if (!canUseFacebook()) return;
        sFacebookImpl.login();
    }

    public static void logout() {
        if (!canUseFacebook()) return;
        sFacebookImpl.logout();
    }



    public static void onSaveInstanceState(Bundle outState) {
        if (!canUseFacebook()) return;
        sFacebookImpl.onSaveInstanceState(outState);
    }

    /**
     * Returns "" rather than null when not logged in, and logs nothing.
     */
    public static String getAppID() {
        if (!isLoggedIn()) { return ""; }
        return sFacebookImpl.getAppID();
    }

    /**
     * Guarded only by canUseFacebook, since isLoggedIn itself depends on this value.
     */
    public static String getAccessToken() {
        if (!canUseFacebook()) return "";
        return sFacebookImpl.getAccessToken();
    }

    public static String getUserInfo(String key) {
        if (!isLoggedIn()) { return ""; }
        return sFacebookImpl.getUserInfo(key);
    }


    public static void logPurchase(final double price, final String currencyCode) {
        if (!isLoggedIn()) {
            sLog.error("logPurchase() called before init() OR user not logged in.");
            return;
        }

        // Checked after login, so an empty currency code is reported only for a logged-in user.
        if (TextUtils.isEmpty(currencyCode)) {
            sLog.error("Currency code can't be empty");
            return;
        }
        sFacebookImpl.logPurchase(price, currencyCode);
    }

    public static void postPhoto(final String filePath) {
        if (!isLoggedIn()) {
            sLog.error("postPhoto() called before init() OR user not logged in.");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            sLog.error("Photo file path can't be null or empty.");
            return;
        }
        // Only emptiness is checked; the path is wrapped in a File without testing that it exists.
        sFacebookImpl.postPhoto(new File(filePath));
    }

    public static void sendInvite(final String message, final String destUserID) {
        if (!isLoggedIn()) {
            sLog.error("sendInvite() called before init() OR user not logged in.");
            return;
        }
        sFacebookImpl.sendInvite(message, destUserID);
    }

    public static void getFriends() {
        // Returns without logging, unlike the other void methods guarded by login.
        if (!isLoggedIn()) {
            return;
        }
        sFacebookImpl.getFriends();
    }

    /**
     * Example: on API level 15 with the constructor already run this is true; on API level 14, or
     * before the constructor, it is false.
     */
    private static boolean canUseFacebook() { return (sApiEnabled && sFacebookImpl != null); }
}
