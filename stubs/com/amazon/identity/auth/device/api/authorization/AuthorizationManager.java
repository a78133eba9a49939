/*
 * Stand-in for the Login with Amazon SDK's authorization manager (not served): a client of the
 * Amazon sign-in service stand-in (system property "zbs.amazon.auth.url", default
 * https://api.amazon.example). Authorizing asks the service, where the person on the device grants
 * the scopes or declines; the SDK keeps the refresh and access tokens in the app's shared
 * preferences "lwa", gets fresh access tokens with the refresh token, and forgets them on sign-out.
 * Results come on a background thread.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class AuthorizationManager {

    private AuthorizationManager() {
    }

    public static void authorize(AuthorizeRequest request) {
        Context context = request.context.getContext();
        AuthorizeListener listener = request.context.getListener();
        new Thread(() -> {
            try {
                // Unlike the real SDK, which shows an Amazon sign-in page in a browser or the
                // Amazon app, this stub posts the request to the configured service over HTTP and
                // starts no activity.
                JSONObject answer = call("/auth/o2/authorize", "client_id=" + enc(context.getPackageName())
                        + "&scope=" + enc(names(request.scopes)), null);
                if ("access_denied".equals(answer.optString("error"))) {
                    listener.onCancel(new AuthCancellation(answer.optString("error_description")));
                } else if (answer.has("error")) {
                    listener.onError(error(answer));
                } else {
                    prefs(context).edit().putString("refresh_token", answer.getString("refresh_token"))
                            .putString("access_token", answer.getString("access_token")).commit();
                    listener.onSuccess(new AuthorizeResult(answer.getString("access_token")));
                }
            } catch (Exception e) {
                listener.onError(new AuthError(String.valueOf(e), AuthError.Type.ERROR_NETWORK));
            }
        }).start();
    }

    /** A fresh access token for the scopes; a null token when the app holds no authorization. */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        new Thread(() -> {
            String refresh = prefs(context).getString("refresh_token", null);
            if (refresh == null) {
                listener.onSuccess(new AuthorizeResult(null));
                return;
            }
            List<Scope> list = new ArrayList<>();
            java.util.Collections.addAll(list, scopes);
            try {
                JSONObject answer = call("/auth/o2/token", "grant_type=refresh_token&refresh_token=" + enc(refresh)
                        + "&scope=" + enc(names(list)), null);
                if (answer.has("error")) {
                    prefs(context).edit().clear().commit();
                    listener.onError(error(answer));
                } else {
                    prefs(context).edit().putString("access_token", answer.getString("access_token")).commit();
                    listener.onSuccess(new AuthorizeResult(answer.getString("access_token")));
                }
            } catch (Exception e) {
                listener.onError(new AuthError(String.valueOf(e), AuthError.Type.ERROR_NETWORK));
            }
        }).start();
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        new Thread(() -> {
            String refresh = prefs(context).getString("refresh_token", null);
            prefs(context).edit().clear().commit();
            try {
                if (refresh != null) {
                    call("/auth/o2/revoke", "token=" + enc(refresh), null);
                }
                listener.onSuccess(null);
            } catch (Exception e) {
                listener.onError(new AuthError(String.valueOf(e), AuthError.Type.ERROR_NETWORK));
            }
        }).start();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lwa", Context.MODE_PRIVATE);
    }

    static AuthError error(JSONObject answer) {
        String code = answer.optString("error");
        return new AuthError(code + ": " + answer.optString("error_description"),
                code.equals("invalid_grant") ? AuthError.Type.ERROR_INVALID_GRANT : AuthError.Type.ERROR_SERVER);
    }

    /** POSTs the form (or GETs with the bearer token when the form is null) and reads the JSON answer. */
    static JSONObject call(String path, String form, String bearer) throws Exception {
        String base = System.getProperty("zbs.amazon.auth.url", "https://api.amazon.example");
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (bearer != null) {
            c.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String names(List<Scope> scopes) {
        StringBuilder sb = new StringBuilder();
        for (Scope scope : scopes) {
            sb.append(sb.length() == 0 ? "" : " ").append(scope.getName());
        }
        return sb.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
