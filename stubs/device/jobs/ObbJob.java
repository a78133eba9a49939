/*
 * Part of the device stand-in. Job "obb": the launcher as the split build, whose build properties
 * have OBB_ENABLED=true (the device sets it in the properties that GluHelpers has read). First the
 * main OBB is missing and the launch asks for the storage permission
 * (REQUIRE_STORAGE_PERMISSION_FOR_OBB): the permission step, then the download screen, where the
 * licence server stand-in refuses. Then an OBB of the right size is present: validated, and the
 * game starts.
 */
package device.jobs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.android.vending.expansion.downloader.Helpers;

import device.Device;
import device.Job;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;

public class ObbJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        obbEnabled(app, true);
        String name = GluHelpers.getProperty(app, "OBB_MAIN_FILENAME");
        long size = Long.parseLong(GluHelpers.getProperty(app, "OBB_MAIN_FILESIZE"));
        File obb = new File(Helpers.generateSaveFileName(app, name));

        System.out.println("[device] split build (OBB_ENABLED=true), " + name + " missing; launching with REQUIRE_STORAGE_PERMISSION_FOR_OBB");
        Bundle extras = new Bundle();
        extras.putBoolean("REQUIRE_STORAGE_PERMISSION_FOR_OBB", true);
        Device.start(extras);

        obb.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(obb, "rw")) {
            f.setLength(size);
        }
        System.out.println("[device] " + obb.getName() + " of " + size + " bytes present; launching");
        Device.start();
    }

    /** The build properties of the split build (true) or full build: raw/properties with OBB_ENABLED set. */
    public static void obbEnabled(Context app, boolean enabled) throws Exception {
        GluHelpers.getProperty(app, "OBB_ENABLED");
        Field f = GluHelpers.class.getDeclaredField("properties");
        f.setAccessible(true);
        ((Properties) f.get(null)).setProperty("OBB_ENABLED", String.valueOf(enabled));
    }
}
