/*
 * Stand-in for the game engine's player activity: shows the player view and makes itself the
 * engine's current activity. Prints the command line it was started with.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        System.out.println("[engine] started with command line: " + getIntent().getStringExtra("unity"));
    }
}
