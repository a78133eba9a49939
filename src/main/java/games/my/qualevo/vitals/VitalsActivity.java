package games.my.qualevo.vitals;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import NorteTo.lKsHusPHbretecowev.StartupBanner;

/**
 * The game activity: the engine's player, started by {@link VitalsPreloadingActivity} with the
 * "unity" command line. Shows the startup banner (first launch only).
 */
public class VitalsActivity extends UnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StartupBanner.showStartupBanner(this);
    }
}
