/*
 * Reports the screen size in pixels, read again on each call from the display metrics of the
 * activity the platform environment calls current, so the values follow whichever activity is in
 * front.
 */
package com.nordanix.plugins.ajavatools;

import android.util.DisplayMetrics;

/**
 * Facts about the device: its screen size in pixels.
 */
public class AJTDeviceInfo {
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;

    public AJTDeviceInfo(AJavaToolsPlatformEnvironment platformEnvironment) {
        mPlatformEnvironment = platformEnvironment;
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    private DisplayMetrics metrics() {
        return mPlatformEnvironment.getCurrentActivity().getResources().getDisplayMetrics();
    }
}
