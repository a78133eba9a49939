package games.my.mrgs.authentication.crm;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.authentication.crm.internal.SubscribeParamsImpl;
import games.my.mrgs.authentication.crm.internal.SubscriptionUrlParamsImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Entry point for CRM subscriptions. getInstance always hands out one shared CRMWrapper, created
 * on first use.
 */
public abstract class MRGSCRM {

    /**
     * volatile is required for the double-checked locking below, so another thread never sees a
     * partly constructed instance.
     */
    private static volatile MRGSCRM instance;

    public static MRGSCRM getInstance() {
        // Reads the volatile field once, so the fast path needs no lock after the first creation.
        MRGSCRM localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCRM.class) {
                // Reads the field again under the lock: another thread may have created the
                // instance between the first check and entering the block.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new CRMWrapper();
                    // The field is assigned only after the wrapper is fully built, so at most one
                    // wrapper is ever created.
                    instance = localInstance;
                }
            }

        }
        return localInstance;
    }


    /**
     * Interface to receive CRM subscription update status
     */
    public interface OnSubscribedListener {

        /**
         * Will be called when the subscription list is updated.
         *
         * @param subscriptions a list of subscriptions, specific to the particular CRM.
         * @see MRGSCRMSubscription
         */
        void onSubscribed(List<MRGSCRMSubscription> subscriptions);
    }

    /**
     * Sets the listener that is notified when the subscription list is updated.
     *
     * @param callback the callback for react on subscribed response
     * @see OnSubscribedListener
     */
    public abstract void setOnSubscribedListener(OnSubscribedListener callback);

    /**
     * Request list of subscription for CRM.
     * Use this list for display the correct status for user in your UI.
     *
     * @param callback is a callback to return the result of the execution
     */
    public abstract void isSubscribed(BiConsumer<List<MRGSCRMSubscription>, MRGSError> callback);

    /**
     * Request list of subscription for CRM, using specific user id.
     * Use this list for display the correct status for user in your UI.
     *
     * @param userId   is a user id to request subscriptions for
     * @param callback is a callback to return the result of the execution
     */
    public abstract void isSubscribed(final String userId,
                                      BiConsumer<List<MRGSCRMSubscription>, MRGSError> callback);

    /**
     * Subscribe user to CRM. The subscription status can be checked using {@link #isSubscribed}.
     *
     * @param view     activity used by the subscription flow
     * @param params   the settings required for subscription
     * @see SubscribeParams
     */
    public abstract void subscribe(Activity view, SubscribeParams params);

    /**
     * Subscribe user to CRM. The subscription status can be checked using {@link #isSubscribed}.
     *
     * @param view     activity used by the subscription flow
     * @param params   the settings required for subscription
     * @param callback request result callback
     * @see SubscribeParams
     */
    public abstract void subscribe(Activity view, SubscribeParams params,
                                   Consumer<MRGSError> callback);

    /**
     * Make a request to get a link to the registration form.
     *
     * @param urlParams the settings required for the request
     * @param callback  is a callback to return the result url or error if not.
     * @see SubscriptionUrlParams
     */
    public abstract void requestSubscriptionUrl(SubscriptionUrlParams urlParams,
                                                BiConsumer<String, MRGSError> callback);

    /**
     * A set of parameters for making a request to subscribe user.
     *
     * @see games.my.mrgs.authentication.crm.internal.SubscribeParamsImpl
     */
    public static abstract class SubscribeParams {

        /**
         * The network is fixed when the builder is created. Email and user id are optional setters
         * called before build().
         */
        public static Builder newBuilder(MRGSCRMNetwork network) {
            return new SubscribeParamsImpl.Builder(network);
        }

        public abstract MRGSCRMNetwork getNetwork();

        public abstract String getEmail();

        public abstract String getUserId();

        public interface Builder {
            Builder setEmail(String email);

            Builder setUserId(String userId);

            SubscribeParams build();
        }
    }

    /**
     * A set of parameters for making a request to get url for subscription
     *
     * @see games.my.mrgs.authentication.crm.internal.SubscriptionUrlParamsImpl
     */
    public static abstract class SubscriptionUrlParams {

        /**
         * Same contract as SubscribeParams.newBuilder: the network is fixed here, and email and
         * user id are set afterwards.
         */
        public static Builder newBuilder(MRGSCRMNetwork network) {
            return new SubscriptionUrlParamsImpl.Builder(network);
        }

        public abstract MRGSCRMNetwork getNetwork();

        public abstract String getEmail();

        public abstract String getUserId();

        public interface Builder {

            Builder setEmail(String email);

            Builder setUserId(String userId);

            SubscriptionUrlParams build();

        }
    }
}
