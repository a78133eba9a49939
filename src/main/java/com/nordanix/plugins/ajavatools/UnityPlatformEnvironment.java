package com.nordanix.plugins.ajavatools;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The engine's platform environment: its current activity.
 */
public class UnityPlatformEnvironment implements AJavaToolsPlatformEnvironment {
    @Override
    public Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }
}
