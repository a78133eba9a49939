/*
 * Wraps an MRGSAuthInfo as an MRGSAccessToken by reading its five values once when from() is
 * called. After that the object never changes, and each getter returns the stored value.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;

import java.util.List;

public final class MRGSAccessTokenImpl implements MRGSAccessToken {

    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;
    private final List<String> grantedScopes;
    private final String socialId;

    private MRGSAccessTokenImpl(@NonNull MRGSAuthInfo info) {
        accessToken = info.accessToken();
        tokenSecret = info.tokenSecret();
        expirationDate = info.expirationDate();
        // The scope list is kept exactly as the info returned it and is handed out as is by
        // getGrantedScopes.
        grantedScopes = info.getGrantedScopes();
        socialId = info.socialId();
    }

    @Nullable
    public static MRGSAccessToken from(@Nullable MRGSAuthInfo info) {
        // A null info produces a null token rather than an empty object, so callers must check the
        // result before use.
        return info != null ? new MRGSAccessTokenImpl(info) : null;
    }

    @NonNull
    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    @Override
    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @Nullable
    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public String toString() {
        return "MRGSAccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenSecret='" + tokenSecret + '\'' +
                ", expirationDate=" + expirationDate +
                ", grantedScopes=" + grantedScopes +
                ", socialId=" + socialId +
                '}';
    }
}
