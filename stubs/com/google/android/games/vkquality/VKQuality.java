/*
 * Stand-in for the VKQuality library (a device-analysis library that recommends Vulkan or GLES):
 * answers from the device it runs on. No Vulkan hardware feature: ERROR_NO_VULKAN (-2). A custom
 * data file name that is neither in filesDir nor in the assets: ERROR_MISSING_DATA_FILE (-5).
 * Otherwise Android older than 10: GLES because old device (3); else Vulkan because future
 * Android (2).
 */
package com.google.android.games.vkquality;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;

public class VKQuality {
    private final Context context;
    private boolean started;

    public VKQuality(Context context) {
        this.context = context;
    }

    public int StartVkQualityWithFlags(String dataFileName, int flags) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION)) {
            return -2;
        }
        if (!dataFileName.isEmpty() && !new File(context.getFilesDir(), dataFileName).isFile()) {
            try {
                context.getAssets().open(dataFileName).close();
            } catch (IOException e) {
                return -5;
            }
        }
        started = true;
        return 0;
    }

    public int GetVkQuality() {
        if (!started) {
            return -1;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? 3 : 2;
    }

    public void StopVkQuality() {
        started = false;
    }
}
