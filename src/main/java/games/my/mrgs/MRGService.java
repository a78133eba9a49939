package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;

/**
 * The SDK's entry: the game starts it once with its params; modules reach it through
 * getInstance().
 */
public abstract class MRGService {

    /**
     * Starts the SDK: loads the modules that the build holds, asks the server for the config,
     * then starts each module with the params and the config, and follows the activities.
     */
    public static void service(Context context, MRGServiceParams params, MRGSModuleParams... moduleParams) {
        MRGServiceImpl.getInstance().start(context, params, moduleParams);
    }

    public static MRGService getInstance() {
        return MRGServiceImpl.getInstance();
    }

    public static Context getAppContext() {
        return MRGServiceImpl.getInstance().getContext();
    }

    public abstract boolean isInitialized();

    /** The activity in front, or null. */
    public abstract Activity getCurrentActivity();

    /** True while some activity of the app is started. */
    public abstract boolean isAppActive();
}
