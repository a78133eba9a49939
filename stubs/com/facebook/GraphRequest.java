/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call of the Graph API (FacebookSdk.getGraphApiUrl() + "/" + path) with the token and the
 * parameters; GET sends them in the query, POST as a form.
 */
public class GraphRequest {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "graph-request");
        t.setDaemon(true);
        return t;
    });

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters != null ? parameters : new Bundle();
        mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        mCallback = callback;
    }

    /** Runs the call on a worker thread; the callback gets the answer on the main thread. */
    public void executeAsync() {
        // The real SDK's executeAsync returns a GraphRequestAsyncTask, but this one returns
        // nothing, so the caller cannot cancel or await the call.
        final Handler main = new Handler(Looper.getMainLooper());
        sExecutor.execute(() -> {
            final GraphResponse response = executeAndWait();
            if (mCallback != null) {
                main.post(() -> mCallback.onCompleted(response));
            }
        });
    }

    public GraphResponse executeAndWait() {
        try {
            StringBuilder form = new StringBuilder();
            if (mAccessToken != null) {
                append(form, "access_token", mAccessToken.getToken());
            }
            for (String key : mParameters.keySet()) {
                Object value = mParameters.get(key);
                append(form, key, value == null ? "" : value.toString());
            }
            String path = mGraphPath == null ? "" : mGraphPath.replaceFirst("^/", "");
            // The real SDK puts the Graph API version in front of the path and adds its own
            // parameters, such as the response format. This stub sends only the given path, the
            // token and the caller's parameters.
            String url = FacebookSdk.getGraphApiUrl() + "/" + path;
            if (mHttpMethod == HttpMethod.GET && form.length() > 0) {
                url += "?" + form;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(mHttpMethod.name());
            if (mHttpMethod != HttpMethod.GET) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            String raw = body.toString(StandardCharsets.UTF_8.name()).trim();
            if (raw.startsWith("[")) {
                return new GraphResponse(raw, null, new JSONArray(raw), null);
            }
            JSONObject object = new JSONObject(raw.isEmpty() ? "{}" : raw);
            JSONObject error = object.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(raw, null, null,
                        new FacebookRequestError(error.optInt("code", code), error.optString("message")));
            }
            return new GraphResponse(raw, object, null, null);
        } catch (Exception e) {
            return new GraphResponse(null, null, null, new FacebookRequestError(-1, String.valueOf(e)));
        }
    }

    private static void append(StringBuilder form, String key, String value) throws java.io.UnsupportedEncodingException {
        if (form.length() > 0) {
            form.append("&");
        }
        form.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
    }

    @Override
    public String toString() {
        return "{Request: " + mHttpMethod + " " + mGraphPath + " " + mParameters + "}";
    }
}
