/*
 * Tests how VkQualityImpl adds a graphics flag to the game's command line. Before each test the
 * shadow package manager reports Vulkan hardware and the meta-data asks for runVkQuality. The
 * helper run drives a fresh VkQualityImpl through RunAsync, Wait and Apply, and returns the
 * command line Apply produces.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import device.Device;

import games.my.qualevo.vitals.VkQualityImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job "vitals": VkQuality's choice on the game's command line; and the rules of that choice. */
@RunWith(RobolectricTestRunner.class)
public class VitalsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Bundle metaData = new Bundle();

    @Before
    public void vulkanDevice() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
        metaData.putBoolean("runVkQuality", true);
    }

    private String run(String cmdLine) {
        VkQualityImpl impl = new VkQualityImpl(app);
        // The calls keep the order RunAsync, Wait, Apply, so Apply only runs once Wait has
        // returned.
        impl.RunAsync(metaData, cmdLine);
        impl.Wait();
        return impl.Apply(cmdLine);
    }

    @Test
    public void gameCommandLineCarriesTheVulkanChoice() throws Exception {
        Activity game = Device.start();
        assertEquals("-force-vulkan", game.getIntent().getStringExtra("unity"));
    }

    @Test
    public void choiceIsMadeOnceUntilTheCacheIsCleared() {
        // The first run turns "-a" into "-a -force-vulkan" and leaves the kill switch file behind;
        // with that file present, the second run returns "-a" unchanged.
        assertEquals("-a -force-vulkan", run("-a"));
        assertTrue(VkQualityImpl.getKillSwitchFile(app).exists());
        assertEquals("-a", run("-a"));
    }

    @Test
    public void forceGlesFileAndGivenOverridesWin() throws Exception {
        // A command line that already has -force-gles30 is kept as given; once the force-GLES file
        // exists, a null command line becomes "-force-gles".
        assertEquals("-force-gles30", run("-force-gles30"));
        VkQualityImpl.getForceGlesFile(app).createNewFile();
        assertEquals("-force-gles", run(null));
    }

    @Test
    public void offUnlessTheManifestAsks() {
        metaData.putBoolean("runVkQuality", false);
        // With runVkQuality false, Apply on a null command line returns null.
        assertNull(run(null));
    }
}
