/*
 * Part of the device stand-in: the engine's part of job "anr" (the ANR watchdog). Args: [kill].
 * Starts the lifecycle listener and the watchdog as the engine does, lets the main thread run,
 * then makes an ANR with causeAnr() and shows the log. Without args the watchdog keeps the app
 * alive and the ANR goes to Crashlytics; with "kill" the ANR is saved and the process killed, and
 * the next start reports the saved ANR. The app's files dir given to the watchdog is
 * target/device-files, which stays between runs as a device's storage does.
 */
package device.jobs;

import android.app.Activity;
import android.content.ContextWrapper;

import device.Device;
import device.Job;
import device.Logcat;
import games.my.qualevo.vitals.anr.Controller;
import games.my.qualevo.vitals.anr.IANRHandler;

import java.io.File;

public class AnrJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        Logcat.start(true);
        File files = new File("target/device-files").getAbsoluteFile();
        Controller.setContext(new ContextWrapper(game) {
            @Override
            public File getFilesDir() {
                return files;
            }
        });
        Controller.startActivityLifecycleListener();
        if (args.length > 0 && args[0].equals("kill")) {
            Controller.enableWatchDog(true, 4500L, 3500L, 50L, new IANRHandler() {
                @Override
                public boolean OnANR(long duration) {
                    System.out.println("[engine] OnANR(" + duration + ")");
                    return false;
                }

                @Override
                public void OnWarnANR() {
                    System.out.println("[engine] OnWarnANR()");
                }
            });
        } else {
            Controller.enableWatchDog();
        }
        Device.settle(2000);
        System.out.println("[job] causeAnr(): the main thread is blocked for " + Controller.causeAnr() + " ms");
        Device.settle(15000);
        System.out.println("[job] the main thread runs again");
        Controller.disableWatchDog();
    }
}
