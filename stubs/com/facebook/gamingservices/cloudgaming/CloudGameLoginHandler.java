/*
 * Stand-in for the Facebook SDK's cloud-gaming login (com.facebook.gamingservices, not served):
 * the game runs in no cloud here, so init fails as it does outside the cloud.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.FacebookException;

public class CloudGameLoginHandler {
    public static boolean isRunningInCloud() {
        return false;
    }

    public static void init(Context context, int timeoutInSec) {
        throw new FacebookException("not running in a cloud game host");
    }
}
