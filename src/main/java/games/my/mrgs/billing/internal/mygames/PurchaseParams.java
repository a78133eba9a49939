package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * PurchaseParams is a collection class used to hold information required by in app billing.
 * You won't generally need to create one of these directly. The builder will do it for you.
 */
public final class PurchaseParams {

    private final Product product;
    private final String appId;
    private final String userId;
    private final String developerPayload;
    private final String myGamesAuthToken;
    private final String deviceId;
    private final String country;
    private final String language;
    private final String appVersionName;

    private final String appVersionCode;
    private final String storeTitle;

    /**
     * Copies every builder field, so later builder changes do not affect this instance.
     */
    private PurchaseParams(Builder builder) {
        this.product = builder.product;
        this.appId = builder.appId;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        this.myGamesAuthToken = builder.myGamesAuthToken;
        this.deviceId = builder.deviceId;
        this.country = builder.country;
        this.language = builder.language;
        this.appVersionName = builder.appVersionName;
        this.appVersionCode = builder.appVersionCode;
        this.storeTitle = builder.storeTitle;
    }

    /**
     * @return a builder instance of {@link PurchaseParams}.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return Application unique identifier.
     */
    @Nullable
    public String getAppId() {
        return appId;
    }

    /**
     * @return Build number.
     */
    @Nullable
    public String getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * @return Application version.
     */
    @Nullable
    public String getAppVersionName() {
        return appVersionName;
    }

    /**
     * @return Country code.
     */
    @Nullable
    public String getCountry() {
        return country;
    }

    /**
     * @return Application-specific data used as being a part of the payment request.
     */
    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * @return Device unique identifier.
     */
    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @return Language code.
     */
    @Nullable
    public String getLanguage() {
        return language;
    }

    /**
     * @return The authorization token of the user who is authorized in MyGames.
     */
    @Nullable
    public String getMyGamesAuthToken() {
        return myGamesAuthToken;
    }

    /**
     * @return Details about a product in the Market.
     */
    @NonNull
    public Product getProduct() {
        return product;
    }

    /**
     * @return MyGames application or game title
     */
    @Nullable
    public String getStoreTitle() {
        return storeTitle;
    }

    /**
     * User unique identifier.
     *
     * @return User id.
     */
    @Nullable
    public String getUserId() {
        return userId;
    }

    /**
     * A builder of the {@link PurchaseParams}
     */
    @SuppressWarnings("unused")
    public static class Builder {

        private Product product;
        private String userId;
        private String appId;
        private String deviceId;
        private String country;
        private String language;
        private String developerPayload;
        private String myGamesAuthToken;
        private String appVersionName;
        private String appVersionCode;
        private String storeTitle;

        private Builder() {
        }

        /**
         * Builds the {@link PurchaseParams} if the required conditions
         * sets will be met.
         *
         * @return New instance.
         * @throws IllegalArgumentException if product is null.
         * @throws IllegalArgumentException if appId is null or empty.
         * @throws IllegalArgumentException if userId is null or empty.
         * @throws IllegalStateException    if developerPayload length is greater than 255.
         */
        @NonNull
        public PurchaseParams build() {
            // Product, appId and userId are required; the other fields may stay null and are then
            // left out of the market link.
            if (product == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }

            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            if (userId == null || userId.length() == 0) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }

            // The limit applies to encoded bytes in the platform default charset, not to
            // characters, so a payload of under 255 non-ASCII characters can still fail. This
            // check throws IllegalStateException, unlike the others above.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new PurchaseParams(this);
        }

        /**
         * Sets application unique identifier.
         *
         * @param appId application identifier.
         */
        @NonNull
        public Builder setAppId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Sets build number.
         *
         * @param appVersionCode application version code.
         */
        @NonNull
        public Builder setAppVersionCode(@NonNull String appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        /**
         * Sets application version.
         *
         * @param appVersionName application version name.
         */
        @NonNull
        public Builder setAppVersionName(@NonNull String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        /**
         * Sets country code.
         *
         * @param country user country hint.
         */
        @NonNull
        public Builder setCountry(@NonNull String country) {
            this.country = country;
            return this;
        }

        /**
         * Sets application specific developer id to be a part of the payment request.
         *
         * @param developerPayload The developerPayload to be echoed back with the purchase information.
         */
        @NonNull
        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        /**
         * Sets device unique identifier.
         *
         * @param deviceId device id hint.
         */
        @NonNull
        public Builder setDeviceId(@NonNull String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Sets a language code.
         *
         * @param language user language hint.
         */
        @NonNull
        public Builder setLanguage(@NonNull String language) {
            this.language = language;
            return this;
        }

        /**
         * Sets a the authorization token of the user who is authorized in MyGames.
         *
         * @param myGamesAuthToken authorization token of the authorized user in MyGames.
         */
        @NonNull
        public Builder setMyGameAuthToken(@Nullable String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        /**
         * Sets the details of the product to be purchased.
         *
         * @param product {@link Product}
         */
        @NonNull
        public Builder setProduct(@NonNull Product product) {
            this.product = product;
            return this;
        }

        /**
         * Sets the MyGames application or game title
         *
         * @param storeTitle store title hint.
         */
        @NonNull
        public Builder setStoreTitle(@NonNull String storeTitle) {
            this.storeTitle = storeTitle;
            return this;
        }

        /**
         * Sets user unique identifier.
         *
         * @param userId user id.
         */
        @NonNull
        public Builder setUserId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }
    }
}
