package games.my.mrgs;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * The app as the SDK knows it: its id and secret and its version.
 */
public abstract class MRGSApplication {
    public static MRGSApplication getInstance() {
        return MRGSApplicationImpl.getInstance();
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getApplicationVersion();

    public abstract String getApplicationBuild();
}
