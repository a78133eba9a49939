/*
 * Builds the params of a subscription URL request. The Builder takes the network in its
 * constructor and keeps it final, and email and user id are optional and can be chained. build
 * copies the current values into a new instance with final fields, so changing the builder
 * afterwards leaves params already built as they are. Any field left unset is null.
 */
package games.my.mrgs.authentication.crm.internal;

import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.MRGSCRMNetwork;

public final class SubscriptionUrlParamsImpl extends MRGSCRM.SubscriptionUrlParams {

    private final MRGSCRMNetwork network;
    private final String email;
    private final String userId;

    private SubscriptionUrlParamsImpl(Builder builder) {
        network = builder.network;
        email = builder.email;
        userId = builder.userId;
    }

    @Override
    public MRGSCRMNetwork getNetwork() {
        return network;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public static final class Builder implements MRGSCRM.SubscriptionUrlParams.Builder {
        private final MRGSCRMNetwork network;
        private String email;
        private String userId;

        public Builder(MRGSCRMNetwork network) {
            this.network = network;
        }

        @Override
        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        @Override
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public MRGSCRM.SubscriptionUrlParams build() {
            return new SubscriptionUrlParamsImpl(this);
        }
    }
}
