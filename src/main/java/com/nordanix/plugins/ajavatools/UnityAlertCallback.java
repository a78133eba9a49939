/*
 * Sends the user's alert button choice to a Unity GameObject. UnitySendMessage carries only
 * strings, so the button id is sent as decimal text.
 */
package com.nordanix.plugins.ajavatools;

import com.unity3d.player.UnityPlayer;

/**
 * Implementation of AlertCallback that calls the corresponding method name in the given Unity3d
 * gameObject
 */
class UnityAlertCallback implements AlertCallback {
    private final String mGameObjectName;
    private final String mCallbackName;
    
    public UnityAlertCallback(String gameObjectName, String callbackName) {
        mGameObjectName = gameObjectName;
        mCallbackName = callbackName;
    }

    /**
     * @see AlertCallback#onAlertButtonClicked(int)
     */
    @Override
    public void onAlertButtonClicked(int which) {
        // The id arrives as text, so a choice of 2 reaches the Unity method as "2" and must be
        // parsed there.
        UnityPlayer.UnitySendMessage(mGameObjectName, mCallbackName, Integer.toString(which));
    }
    
    @Override
    public String toString() {
        return String.format("UnityAlertCallback[gameObject: %s, callback: %s]", mGameObjectName, mCallbackName);
    }

}
