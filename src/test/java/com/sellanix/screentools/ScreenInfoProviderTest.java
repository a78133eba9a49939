/*
 * Checks that ScreenInfoProviderR and ScreenInfoProviderLegacy both report the same metrics for a
 * Robolectric screen of 360 by 640 dp at xhdpi, after a UnityPlayerActivity has been set up. The
 * expected safe area spans the whole screen with its top given as 1280 and its bottom as 0.
 */
package com.sellanix.screentools;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenInfoProviderTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void bothProvidersReadSizeDpiDensityAndSafeArea() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        for (ScreenInfoProvider screen : new ScreenInfoProvider[] {new ScreenInfoProviderR(), new ScreenInfoProviderLegacy()}) {
            // At xhdpi one dp is two pixels, so 360 by 640 dp gives 720 by 1280 pixels. The
            // density and both dpi values are 320.
            assertEquals(720, screen.getWidthPixels());
            assertEquals(1280, screen.getHeightPixels());
            assertEquals(320f, screen.getXDpi(), 0f);
            assertEquals(320f, screen.getYDpi(), 0f);
            assertEquals(320, screen.getDensity());
            // no cutout: the whole screen, y axis bottom-up
            assertEquals(new Rect(0, 1280, 720, 0), screen.getSafeArea());
        }
    }
}
