/*
 * Tests the launcher in the split build, where the game needs an expansion file. Each test turns
 * the split build on before and off after through ObbJob. obb() boots the device and creates a
 * file of a chosen size at the downloader's save path for "main.obb". The tests cover a missing
 * file, a file the launcher accepts, and a file of the wrong size, which is deleted and downloaded
 * again.
 */
package launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.Helpers;

import device.Device;
import device.jobs.ObbJob;

import games.my.qualevo.vitals.VitalsActivity;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job "obb" (the split build) and the validation of the expansion file. */
@RunWith(RobolectricTestRunner.class)
public class ObbTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void splitBuild() throws Exception {
        ObbJob.obbEnabled(app, true);
    }

    @After
    public void fullBuild() throws Exception {
        ObbJob.obbEnabled(app, false);
    }

    private File obb(long size) throws Exception {
        Device.boot();
        // The path comes from the expansion downloader's Helpers, so it matches where the launcher
        // looks.
        File obb = new File(Helpers.generateSaveFileName(app, "main.obb"));
        obb.getParentFile().mkdirs();
        // Only the length matters for validation, so setLength makes a file of exactly that size
        // without writing content.
        try (RandomAccessFile f = new RandomAccessFile(obb, "rw")) {
            f.setLength(size);
        }
        return obb;
    }

    @Test
    public void missingObbAsksPermissionThenEndsUnlicensed() throws Exception {
        Bundle extras = new Bundle();
        // This extra makes the launcher ask for storage permission before it looks for the file.
        extras.putBoolean("REQUIRE_STORAGE_PERMISSION_FOR_OBB", true);
        Activity launcher = Device.start(extras);
        assertTrue(Device.texts(launcher.getWindow().getDecorView())
                .contains("Download failed because you may not have purchased this app"));
        // After the failed download the launcher stays open, showing the failure text, and the
        // permission has been granted.
        assertFalse(launcher.isFinishing());
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void obbOfTheRightSizeStartsTheGame() throws Exception {
        // 1024 bytes is the size the launcher accepts, so it goes straight on to the game.
        obb(1024);
        assertTrue(Device.start() instanceof VitalsActivity);
    }

    @Test
    public void obbOfAnotherSizeIsDeletedAndDownloadedAgain() throws Exception {
        File obb = obb(1000);
        Activity launcher = Device.start();
        assertFalse(obb.exists());
        assertTrue(Device.texts(launcher.getWindow().getDecorView())
                .contains("Download failed because you may not have purchased this app"));
    }
}
