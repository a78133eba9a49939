package games.my.mrgs.advertising;

import games.my.mrgs.advertising.internal.MRGSAdvertImpl;

/**
 * Makes adverts. The module makes the first one when it starts (it gets the server's answers that
 * name no advert); ad-mediation adapters make theirs with mediation set.
 */
public final class MRGSAdvertisingFactory {
    private MRGSAdvertisingFactory() {
    }

    public static MRGSAdvert createMRGSAdvertising(boolean mediation) {
        return new MRGSAdvertImpl(mediation);
    }
}
