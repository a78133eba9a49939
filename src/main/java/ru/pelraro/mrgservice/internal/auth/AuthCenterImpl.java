/*
 * Holds an OAuth client-credentials token for the service and answers whether it is still usable.
 * authorize posts the client id and secret as a form body to the host's OAuth address, blocks on
 * the response and stores the parsed token. isAuthorized and isSoonExpired compare the token's
 * expiry with device uptime in seconds. reset drops the token, so that both checks report it as
 * unusable.
 */
package ru.pelraro.mrgservice.internal.auth;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AuthCenterImpl implements AuthCenter {

    /**
     * Threshold in seconds (300); a token with this much time left or less counts as soon expired.
     */
    private static final int    LESS_THAN_5_MINUTES = 5 * 60;
    private static final String PARAM_CLIENT_ID     = "client_id";
    private static final String PARAM_CLIENT_SECRET = "client_secret";
    private static final String PARAM_GRANT_TYPE    = "grant_type";
    private static final String GRANT_TYPE_DEFAULT  = "client_credentials";

    private final RestClient client = new RestClient();
    private final String appId;
    private final String appSecret;
    private final MRGSHost host;

    /**
     * Null until authorize succeeds, and null again after reset.
     */
    private AuthToken authToken = null;

    public AuthCenterImpl(@NonNull String clientId,
                          @NonNull String clientSecret,
                          @NonNull MRGSHost mrgsHost) {
        appId = clientId;
        appSecret = clientSecret;
        host = mrgsHost;
    }

    @Override
    @Nullable
    public String getAccessToken() {
        return authToken != null ? authToken.accessToken : null;
    }

    @Override
    public boolean isAuthorized() {
        if (authToken == null) {
            return false;
        }
        // Milliseconds are divided down to seconds before the cast to int, so the value
        // stays in range for long uptimes.
        int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);
        // Example: timestamp 1000 and expireInSeconds 3600 give expiredAt 4600; at uptime 4400 s
        // availableTime is 200, so the token is authorized.
        int expiredAt = authToken.timestamp + authToken.expireInSeconds;
        int availableTime = expiredAt - currentTime;

        return availableTime >= 0;
    }

    @Override
    public boolean isSoonExpired() {
        if (authToken == null) {
            return true;
        }

        int currentTime = (int) (SystemClock.elapsedRealtime() / 1000);
        int expiredAt = authToken.timestamp + authToken.expireInSeconds;
        int availableTime = expiredAt - currentTime;

        // With the same 200 s left this returns true, since 200 ≤ 300; a missing token also counts
        // as soon expired.
        return availableTime <= LESS_THAN_5_MINUTES;
    }

    @Override
    public void reset() {
        authToken = null;
    }

    @Override
    public AuthToken authorize() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The body becomes
        // client_id=<appId>&client_secret=<appSecret>&grant_type=client_credentials, with the
        // values appended as given.
        sb.append(PARAM_CLIENT_ID).append('=').append(appId).append('&');
        sb.append(PARAM_CLIENT_SECRET).append('=').append(appSecret).append('&');
        sb.append(PARAM_GRANT_TYPE).append('=').append(GRANT_TYPE_DEFAULT);

        HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, sb.toString());
        HttpRequest req = new HttpRequest.Builder().
                url(host.getOauth()).
                post(body).
                build();
        HttpResponse response = client.newCall(req).execute();
        try {
            // authToken is replaced only when parsing succeeds, so a failed reply leaves the
            // previous token in place; parse errors are rethrown as IOException to fit the
            // method's signature.
            authToken = new AuthToken(response.body());
            return authToken;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
