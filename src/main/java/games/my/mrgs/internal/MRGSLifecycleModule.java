package games.my.mrgs.internal;

import android.app.Activity;

/**
 * A module that follows the activities: each start and stop of an activity, and the app coming
 * to the front (its first activity started) or going to the back (its last one stopped).
 */
public abstract class MRGSLifecycleModule implements MRGSModule {

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onAppStart(Activity activity) {
    }

    public void onAppStop(Activity activity) {
    }
}
