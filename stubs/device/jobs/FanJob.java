/*
 * Part of the device stand-in: the engine's part of job "fan" (Audience Network test device). Calls
 * FANCurser.CurseIt() as the engine's script does at start: the first time no hash is saved, so
 * the code reads it from the device's log and saves it; the second call registers the saved hash.
 */
package device.jobs;

import android.app.Activity;
import android.content.Context;

import device.Device;
import device.Job;
import device.Logcat;
import ru.qualevo.fancurser.FANCurser;

public class FanJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        Logcat.start(true);
        for (int start = 1; start <= 2; start++) {
            System.out.println("[job] start " + start + ": CurseIt()");
            new FANCurser().CurseIt();
            Thread.sleep(1000);
            Device.settle(1000);
            System.out.println("[job] saved hash: " + game.getSharedPreferences("FANCurser", Context.MODE_PRIVATE)
                    .getString("TEST_HASH", null));
        }
    }
}
