package games.my.mrgs.authentication.amazon;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.amazon.internal.AmazonWrapper;

/**
 * Entry point for the Amazon sign-in (Login with Amazon). The SDK's authentication module sets
 * the provider behind it when the Amazon params are given.
 */
public abstract class MRGSAmazon implements MRGSAuthentication {

    /** Social network id of Amazon. */
    public static final String SOCIAL_ID = "amazon";

    private static volatile MRGSAmazon instance;

    protected MRGSAmazon() {
    }

    public static MRGSAmazon getInstance() {
        MRGSAmazon localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSAmazon.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = instance = new AmazonWrapper();
                }
            }
        }
        return localInstance;
    }
}
