/*
 * Provides the single, process-wide Facebook authentication and social entry point, and creates a
 * FacebookWrapper the first time it is asked for.
 */
package games.my.mrgs.authentication.facebook;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;

public abstract class MRGSFacebook implements MRGSAuthentication, MRGSSocial {

    /**
     * Social network id of Facebook.
     */
    public static final String SOCIAL_ID = "facebook";

    private static volatile MRGSFacebook instance;

    protected MRGSFacebook() {
    }

    /**
     * The volatile field and the second null check inside the lock make concurrent first callers
     * all get the same instance, and later calls skip the lock entirely.
     */
    public static MRGSFacebook getInstance() {
        MRGSFacebook localInstance = MRGSFacebook.instance;
        if (localInstance == null) {
            synchronized (MRGSFacebook.class) {
                localInstance = MRGSFacebook.instance;
                if (localInstance == null) {
                    localInstance = new FacebookWrapper();
                    MRGSFacebook.instance = localInstance;
                }
            }

        }
        return localInstance;
    }
}
