/*
 * Part of the device stand-in. Job "vitals": the command line that reaches the game activity
 * carries VkQuality's choice. The start ran on a device without Vulkan (no choice, and VkQuality's
 * kill switch is set). Then the device gains Vulkan and its cache is cleared (Vulkan chosen);
 * launched again (kill switch: no choice); cache cleared with a force_gles file (GLES chosen).
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import device.Device;
import device.Job;

import games.my.qualevo.vitals.VkQualityImpl;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

public class VitalsJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, true);
        clearCache(app);
        System.out.println("[device] Vulkan present, cache cleared; launching");
        Device.start();
        System.out.println("[device] launching again");
        Device.start();
        clearCache(app);
        VkQualityImpl.getForceGlesFile(app).createNewFile();
        System.out.println("[device] cache cleared, " + VkQualityImpl.getForceGlesFile(app).getName() + " created; launching");
        Device.start();
    }

    private static void clearCache(Context app) {
        for (File f : app.getCacheDir().listFiles()) {
            f.delete();
        }
    }
}
