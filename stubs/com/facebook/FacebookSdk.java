/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook;

import android.content.Context;

/**
 * The SDK's settings. The Graph API is reached at the URL in the system property
 * "zbs.facebook.graph.url" (default https://graph.facebook.example).
 */
public final class FacebookSdk {
    private static volatile String sApplicationId;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static synchronized void sdkInitialize(Context context) {
    }

    public static String getGraphApiUrl() {
        return System.getProperty("zbs.facebook.graph.url", "https://graph.facebook.example");
    }
}
