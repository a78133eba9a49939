/*
 * Exchanges a refresh token or a login code for MyGames credentials over one form-encoded POST to
 * the sign-in service's token endpoint. The public constructor builds a refresh grant and forCode
 * builds an authorization-code grant. Both go through the private constructor, which fixes the URL
 * and appends the dev flag. getToken runs execute off the calling thread; execute writes the body,
 * reads the success or error stream through read, parses the JSON, and either fills the
 * Credentials or returns an MRGSError.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.MRGSThreadUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the MyGames sign-in service for an access token: with the refresh token (the token's
 * secret), or with the code of a finished login ({@link #forCode}). The callback runs on a
 * background thread.
 */
public class RefreshTokenRequest {

    /** The sign-in service's OAuth address, {@code https://<host>/oauth2/} unless set. */
    public static String authUrl(String host) {
        // The property replaces the whole address, scheme and path included, so the host argument
        // is then ignored.
        return System.getProperty("zbs.mygames.auth.url", "https://" + host + "/oauth2/");
    }

    private final String url;
    private final String body;

    public RefreshTokenRequest(String appId, String secretToken, String host, boolean isDev) {
        // Each value is URL-encoded so that an & or = inside the token or app id cannot split the
        // form body into extra fields.
        this(host, "grant_type=refresh_token&refresh_token=" + Utility.encodeUrl(secretToken)
                + "&mrgs_id=" + Utility.encodeUrl(appId), isDev);
    }

    private RefreshTokenRequest(String host, String body, boolean isDev) {
        this.url = authUrl(host) + "token/";
        // The dev flag always goes after every caller-supplied field; with isDev false the body is
        // kept exactly as given.
        this.body = body + (isDev ? "&dev_env=1" : "");
    }

    public static RefreshTokenRequest forCode(String appId, String code, String redirectUri, String host, boolean isDev) {
        return new RefreshTokenRequest(host, "grant_type=authorization_code&code=" + Utility.encodeUrl(code)
                + "&redirect_uri=" + Utility.encodeUrl(redirectUri) + "&mrgs_id=" + Utility.encodeUrl(appId), isDev);
    }

    public void getToken(final MRGSLoginCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            // A fresh Credentials per call; execute writes the token into it only on success, so
            // onSuccess never sees a half-filled object.
            final Credentials credentials = new Credentials(MRGSMyGames.SOCIAL_ID);
            final MRGSError error;
            try {
                // execute returns null on success and an MRGSError for HTTP or JSON problems, so
                // only transport failures reach the catch clauses.
                error = execute(credentials);
            } catch (SocketTimeoutException e) {
                // Reached when the 30-second connect or read timeout from execute expires; this
                // clause must stay above the IOException one, since SocketTimeoutException is a
                // subclass and would otherwise be reported as no connection.
                callback.onError(AuthErrors.timeoutError());
                return;
            } catch (IOException e) {
                // Any other I/O failure, such as a refused connection or a failed write, is
                // reported as having no internet connection.
                callback.onError(AuthErrors.noInternetConnection());
                return;
            }
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(credentials);
            }
        });
    }

    private MRGSError execute(Credentials credentials) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // For statuses of 400 and up HttpURLConnection puts the body on the error stream, and
        // getInputStream would throw instead of returning it.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String response = read(in);
        try {
            JSONObject json = new JSONObject(response);
            // A 200 reply that still carries an error field counts as a failure. The message
            // prefers error_description, then error, then the status; for example, a 401 with
            // neither field gives "HTTP 401".
            if (code != HttpURLConnection.HTTP_OK || json.has("error")) {
                return AuthErrors.apiError(json.optString("error_description", json.optString("error", "HTTP " + code)));
            }
            // expires_in is treated as relative and added to MRGS.timeUnix(), so 3600 with a
            // current value of 1000 stores 4600; a reply without the field stores 0. A missing
            // refresh_token leaves the secret null.
            credentials.setAccessToken(AuthToken.builder(MRGSMyGames.SOCIAL_ID)
                    .withAccessToken(json.getString("access_token"))
                    .withTokenSecret(json.optString("refresh_token", null))
                    .withExpirationDate(json.has("expires_in") ? MRGS.timeUnix() + json.getLong("expires_in") : 0)
                    .build());
            return null;
        } catch (Exception e) {
            return AuthErrors.apiError("Can not read token: " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // try-with-resources closes the stream after it is drained, so callers must not reuse it.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
