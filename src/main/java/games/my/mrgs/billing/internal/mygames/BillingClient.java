/*
 * Defines the public entry point for MyGames billing: an abstract client with connect, disconnect,
 * purchase and product-query operations, plus a builder that is the only way to obtain an
 * instance. The builder collects a context, a RestClient, an MRGSHost and a purchases-updated
 * listener, and build() refuses to construct a client until all four are set.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

@SuppressWarnings("WeakerAccess")
public abstract class BillingClient {

    /**
     * Only way to get a Builder, because its constructor is private. The context is stored as
     * given and is checked again in build().
     */
    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    /**
     * Starts up MyGames MRG BillingClient setup process.
     */
    public abstract void startConnection();

    /**
     * Close the connection and release all held resources such as service connections.
     */
    public abstract void endConnection();

    /**
     * Launches the billing flow. It will be used simultaneously for one-time and recurring purchases.
     */
    public abstract void purchase(
            @NonNull Activity activity,
            @NonNull PurchaseParams params
    );

    /**
     * Performs server query of product details.
     */
    public abstract void queryProducts(
            @NonNull ProductsParams params,
            @NonNull OnProductResponseListener listener
    );

    public static class Builder {
        private final Context context;
        private RestClient client;
        private MRGSHost host;
        private OnPurchasesUpdatedListener listener;

        private Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public BillingClient build() {
            // The checks run in field order, so when several values are missing the exception
            // names the first one: context, then RestClient, then MRGSHost, then the listener.
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }

            if (client == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }

            if (host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }

            if (listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }

            // The four collaborators are passed positionally. Each build() call creates a new
            // BillingClientImpl, so one builder can produce several clients.
            return new BillingClientImpl(context,
                    client,
                    host,
                    listener);
        }

        public Builder setHost(MRGSHost host) {
            this.host = host;
            return this;
        }

        public BillingClient.Builder setListener(OnPurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient.Builder setRestClient(RestClient restClient) {
            this.client = restClient;
            return this;
        }
    }
}
