/*
 * Starts the app twice through Device.start, and both times the launcher reaches VitalsActivity.
 * The banner image shows only on the first start, because the first launch is remembered between
 * the two starts.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import device.Device;

import games.my.qualevo.vitals.VitalsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job "start": launcher, properties, upgrade check, preloading, game; the banner on the first launch only. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheGameWithTheBannerOnFirstLaunchOnly() throws Exception {
        Activity game = Device.start();
        assertTrue(game instanceof VitalsActivity);
        assertTrue(Device.texts(game.getWindow().getDecorView()).contains("(image)"));

        // Device state carries over from the first start, so this counts as a later launch.
        Activity again = Device.start();
        assertTrue(again instanceof VitalsActivity);
        assertEquals(false, Device.texts(again.getWindow().getDecorView()).contains("(image)"));
    }
}
