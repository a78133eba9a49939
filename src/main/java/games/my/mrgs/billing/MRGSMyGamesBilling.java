package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Entry point for MyGames billing; the instance is a lazily created MyGamesBillingImpl shared by
 * all callers.
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling {

    static final String TAG = MRGSMyGamesBilling.class.getSimpleName();

    /**
     * The billing substitution value that makes MRGSBillingModule use this billing as the
     * wrapper's base.
     */
    public static final String BILLING_MY_GAMES = "my-games";

    private static volatile MRGSMyGamesBilling instance;

    /**
     * Double-checked locking: the volatile field together with the re-read under the class lock
     * creates one instance and publishes it fully to all threads.
     */
    public static MRGSMyGamesBilling getInstance() {
        MRGSMyGamesBilling result = instance;
        if (result == null) {
            synchronized (MRGSMyGamesBilling.class) {
                result = instance;
                if (result == null) {
                    result = new MyGamesBillingImpl();
                    instance = result;
                }
            }
        }
        return result;
    }

    public abstract void setBrowserModeEnabled(boolean enabled);

    /**
     * @param params   Parameters, which needs for the request
     * @param callback Callback for get the result
     * @see MRGSMyGamesBillingRequestRegionParams
     */
    public abstract void requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams params,
                                                   BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback);

    /**
     * @param callback Callback for get the result
     */
    public abstract void requestRegionAvailability(BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback);

    /**
     * Checks for the availability of products in the region.
     *
     * @param callback Callback, thru which result will be returned
     */
    @Deprecated public abstract void isAvailableInCurrentRegion(BiConsumer<Boolean, MRGSError> callback);

}
