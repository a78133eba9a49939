/*
 * Stand-in for the game engine's player (the engine is not in the tree): the activity that the
 * engine shows and the bridge that its scripts receive messages through. UnitySendMessage prints
 * what reaches the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        // the engine's view takes the keys and the mouse: it holds the focus
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("[engine] " + gameObject + "." + method + "(" + message + ")");
    }
}
