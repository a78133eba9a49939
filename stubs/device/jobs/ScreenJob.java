/*
 * Part of the device stand-in: the engine's part of job "screen" (screen tools). The engine makes
 * the package-private providers through JNI, which ignores Java's access rules; the job does the
 * same by reflection, then prints what each provider reads.
 */
package device.jobs;

import android.app.Activity;

import com.sellanix.screentools.ScreenInfoProvider;

import device.Job;

import java.lang.reflect.Constructor;

public class ScreenJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        for (String name : new String[] {"ScreenInfoProviderR", "ScreenInfoProviderLegacy"}) {
            Constructor<?> ctor = Class.forName("com.sellanix.screentools." + name).getDeclaredConstructor();
            ctor.setAccessible(true);
            ScreenInfoProvider screen = (ScreenInfoProvider) ctor.newInstance();
            System.out.println("[engine] " + name + ": " + screen.getWidthPixels() + "x" + screen.getHeightPixels()
                    + " px, dpi " + screen.getXDpi() + "/" + screen.getYDpi() + ", density " + screen.getDensity()
                    + ", safe area " + screen.getSafeArea().toShortString());
        }
    }
}
