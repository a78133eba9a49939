/* Part of the device stand-in: the engine's (or an ad SDK host's) part of one job, run after the start. */
package device;

import android.app.Activity;

public interface Job {
    /** @param game the activity that the start ended on; @param args the job's arguments */
    void run(Activity game, String[] args) throws Exception;
}
