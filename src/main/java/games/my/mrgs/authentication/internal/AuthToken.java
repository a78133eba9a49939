/*
 * Holds one provider's access token, secret, expiry and granted scopes behind MRGSAccessToken.
 * Instances come only from builder(socialId). Its with-methods write straight into one token and
 * return the builder for chaining, and build hands back that same token.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;

import java.util.ArrayList;
import java.util.List;

/**
 * An access token built by the providers from what their networks return.
 */
public final class AuthToken implements MRGSAccessToken {

    private final String socialId;
    private String accessToken;
    private String tokenSecret;
    private long expirationDate;
    /**
     * Starts empty and is never null, so getGrantedScopes returns an empty list when no scopes
     * were given.
     */
    private final List<String> grantedScopes = new ArrayList<>();

    private AuthToken(String socialId) {
        this.socialId = socialId;
    }

    public static Builder builder(String socialId) {
        return new Builder(new AuthToken(socialId));
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @Override
    public List<String> getGrantedScopes() {
        // Returns the token's own list, not a copy.
        return grantedScopes;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public String toString() {
        // Prints only the social id and expiry; the access token and secret are left out of the
        // text.
        return "MRGSAccessToken{socialId=" + socialId + ", expirationDate=" + expirationDate + '}';
    }

    public static final class Builder {
        private final AuthToken token;

        private Builder(AuthToken token) {
            this.token = token;
        }

        public Builder withAccessToken(String accessToken) {
            token.accessToken = accessToken;
            return this;
        }

        public Builder withTokenSecret(String tokenSecret) {
            token.tokenSecret = tokenSecret;
            return this;
        }

        /**
         * When never set, the expiry stays at 0.
         */
        public Builder withExpirationDate(long expirationDate) {
            token.expirationDate = expirationDate;
            return this;
        }

        /**
         * A null list is ignored, and repeated calls append. For example, [a] and then [b] gives
         * [a, b].
         */
        public Builder withGrantedScopes(List<String> scopes) {
            if (scopes != null) {
                token.grantedScopes.addAll(scopes);
            }
            return this;
        }

        public MRGSAccessToken build() {
            return token;
        }
    }
}
