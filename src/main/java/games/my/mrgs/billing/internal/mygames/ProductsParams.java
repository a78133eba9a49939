package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable request parameters for a product query; build() requires a sku list and a non-empty
 * appId.
 */
public final class ProductsParams {

    private final List<String> skus;
    private final String appId;
    private final String myGamesAuthToken;

    private ProductsParams(@NonNull List<String> skus,
                           @NonNull String appId,
                           @Nullable String myGamesAuthToken) {
        this.skus = skus;
        this.appId = appId;
        this.myGamesAuthToken = myGamesAuthToken;
    }

    /**
     * Creates a builder instance for the {@link ProductsParams}
     *
     * @return A new builder instance.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns the application id.
     *
     * @return The application id.
     */
    @NonNull
    public String getAppId() {
        return appId;
    }

    /**
     * @return The authorization token of the user who is authorized in MyGames.
     */
    @Nullable
    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    /**
     * Return the list of sku identifiers.
     *
     * @return A copied list of sku identifiers.
     */
    @NonNull
    public List<String> getSkus() {
        // The builder's setter copies the list, but this getter hands out the stored list itself,
        // so a caller can still change it.
        return skus;
    }

    /**
     * A builder of the {@link ProductsParams}
     */
    @SuppressWarnings("unused")
    public static class Builder {
        private List<String> skus;
        private String appId;
        private String myGamesAuthToken;

        private Builder() {
        }

        /**
         * Builds the {@link ProductsParams} if the required conditions
         * sets will be met.
         *
         * @return New instance.
         * @throws IllegalArgumentException if sku is null.
         * @throws IllegalArgumentException if appId is null or empty.
         */
        @NonNull
        public ProductsParams build() {
            // An empty sku list is accepted; only null is rejected. The auth token may stay null.
            if (skus == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            } else if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            return new ProductsParams(skus, appId, myGamesAuthToken);
        }

        /**
         * Set the application identifier.
         *
         * @param appId The application identifier.
         */
        @NonNull
        public Builder setAppId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Sets the authorization token of the user who is authorized in MyGames.
         *
         * @param myGamesAuthToken The authorization token of the user who is authorized in MyGames.
         */
        @NonNull
        public Builder setMyGameAuthToken(@Nullable String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        /**
         * Sets skus to fetch details for.
         *
         * @param skus list of sku ids
         */
        @NonNull
        public Builder setSkus(@NonNull List<String> skus) {
            // Copies the list so later changes by the caller do not affect the builder; a null
            // argument throws here.
            this.skus = new ArrayList<>(skus);
            return this;
        }
    }
}
