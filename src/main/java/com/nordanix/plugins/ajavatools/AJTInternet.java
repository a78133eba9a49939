/*
 * Reports network reachability as one of four int codes, and opens URLs in WebActivity with a
 * callback from the caller. Reachability reads the active network from the connectivity service
 * through the application context. Web loading stores the callback in WebActivity's static
 * sCallbacks map under a generated key, passes that key as the intent's "id" extra, and launches
 * from the current activity.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AJTInternet {

    /**
     * These are the codes getNetworkReachability returns; MOBILE and WIFI are each one above the
     * matching ConnectivityManager type constant.
     */
    public static final int REACHABILITY_NOT_REACHABLE = 0;
    public static final int REACHABILITY_MOBILE = 1;
    public static final int REACHABILITY_WIFI = 2;
    public static final int REACHABILITY_OTHER = 3;

    private final Logger mLog = LoggerFactory.getLogger(AJTInternet.class);

    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;

    public AJTInternet(AJavaToolsPlatformEnvironment platformEnvironment) {
        mPlatformEnvironment = platformEnvironment;
        mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
    }

    public int getNetworkReachability() {
        // Stays NOT_REACHABLE when there is no connected active network or the lookup throws.
        int ret = REACHABILITY_NOT_REACHABLE;

        try {
            final ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null && info.isConnected()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_WIFI:
                        // TYPE_MOBILE is 0 and TYPE_WIFI is 1, so adding one gives 1
                        // (REACHABILITY_MOBILE) or 2 (REACHABILITY_WIFI).
                        ret = info.getType() + 1;
                        break;

                    default:
                        ret = REACHABILITY_OTHER;
                        break;
                }
            }

        } catch (Exception e) {
            // Likely missing the android.permission.ACCESS_NETWORK_STATE permission
            mLog.warn("android.permission.ACCESS_NETWORK_STATE not available?", e);
        }

        return ret;
    }

    public void loadWebView(String url, WebViewCallback callback) {
        mLog.trace("loadWebView({}, {})", url, callback);

        // The key is a fresh object's default toString, the class name plus hash code, and it ties
        // the intent to its map entry.
        final String senderId = new Object().toString();
        final Intent intent =
                new Intent(mContext, WebActivity.class)
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url))
                        .putExtra("id", senderId);

        // The callback is registered before launch so the entry is present by the time the
        // activity starts.
        WebActivity.sCallbacks.put(senderId, callback);
        try {
            mPlatformEnvironment.getCurrentActivity().startActivity(intent);
        } catch(RuntimeException e) {
            // A failed launch drops the entry, so the static map keeps no callback for an activity
            // that never opened, and then the error is rethrown.
            WebActivity.sCallbacks.remove(senderId);
            throw e;
        }
    }

}
