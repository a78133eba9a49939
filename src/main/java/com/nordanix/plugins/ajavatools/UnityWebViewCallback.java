/*
 * Forwards every web view event message, unchanged, to a method named by the caller on a Unity
 * GameObject.
 */
package com.nordanix.plugins.ajavatools;

import com.unity3d.player.UnityPlayer;

class UnityWebViewCallback implements WebViewCallback {
    private final String mGameObjectName;
    private final String mCallbackName;
    
    public UnityWebViewCallback(String gameObjectName, String callbackName) {
        mGameObjectName = gameObjectName;
        mCallbackName = callbackName;
    }    

    /**
    * @see WebViewCallback#onWebViewEvent(String) 
    */
    @Override
    public void onWebViewEvent(String message) {
        UnityPlayer.UnitySendMessage(mGameObjectName, mCallbackName, message);
    }
}
