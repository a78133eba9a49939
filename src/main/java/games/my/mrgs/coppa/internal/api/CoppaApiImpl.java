/*
 * Implements the COPPA server calls as blocking form-encoded POST requests that carry the app id
 * and secret from their providers. Each public method builds its form field, runs post, parses the
 * body as JSON and hands it to the callback. Any exception goes to onFailure instead, whether it
 * comes from the network, a response that isSuccessful rejects, or bad JSON. The host is read from
 * a system property on every call, so a change to the property takes effect on the next request.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.coppa.internal.AppIdProvider;
import games.my.mrgs.coppa.internal.AppSecretProvider;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The COPPA server at the system property "mrgs.coppa.host" (default https://coppa.example):
 * POST /email (appId, secret, email) and POST /check (appId, secret, emails, comma-separated),
 * form fields; JSON answers.
 */
public final class CoppaApiImpl implements CoppaApi {
    public static final String PROPERTY = "mrgs.coppa.host";

    private final AppIdProvider appId;
    private final AppSecretProvider appSecret;

    public CoppaApiImpl(@NonNull AppIdProvider appId, @NonNull AppSecretProvider appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void createEmail(@NonNull String email, @NonNull Callback<JSONObject> callback) {
        // An exception thrown inside onSuccess is also caught here and reported through onFailure.
        try {
            callback.onSuccess(new JSONObject(post("/email", "email=" + encode(email))));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    @Override
    public void checkEmail(@NonNull List<String> emails, @NonNull Callback<JSONArray> callback) {
        try {
            // All e-mails go into one field, joined by commas and then URL-encoded; for example
            // the list [a, b] becomes emails=a%2Cb, and an empty list sends an empty value.
            callback.onSuccess(new JSONArray(post("/check", "emails=" + encode(String.join(",", emails)))));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private String post(String path, String form) throws IOException {
        String url = System.getProperty(PROPERTY, "https://coppa.example") + path;
        // The body always starts with the credentials; a null id or secret is sent as an empty
        // value through encode.
        String body = "appId=" + encode(appId.get()) + "&secret=" + encode(appSecret.get()) + "&" + form;
        HttpResponse response = new RestClient().newCall(new HttpRequest.Builder().url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, body)).build()).execute();
        if (!response.isSuccessful()) {
            // The status code and body go into the exception message, so the error the callback
            // receives carries them.
            throw new IOException("COPPA server: " + response.code() + " " + response.body());
        }
        return response.body();
    }

    private static String encode(String value) {
        // A null value becomes an empty string; UTF-8 form encoding turns spaces into plus signs.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
