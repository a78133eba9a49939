/*
 * Builder collects timeouts (30 seconds each by default) and interceptors, and newCall wraps a
 * request in a Call. Call.execute opens an HttpURLConnection to the url given by HostProvider,
 * writes any body and reads the answer. It then passes request and answer to each interceptor in
 * the order they were added.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends HTTP requests with HttpURLConnection.
 */
public class RestClient {
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final List<Interceptor> interceptors;

    public RestClient() {
        this(new Builder());
    }

    private RestClient(Builder builder) {
        // The long milliseconds are narrowed to the int that HttpURLConnection takes; a value
        // above Integer.MAX_VALUE keeps only its low 32 bits.
        connectTimeoutMs = (int) builder.connectTimeoutMs;
        readTimeoutMs = (int) builder.readTimeoutMs;
        // The builder's list is copied, so interceptors added to the builder after build() do not
        // reach this client.
        interceptors = new ArrayList<>(builder.interceptors);
    }

    public Call newCall(@NonNull HttpRequest request) {
        return new Call(request);
    }

    public final class Call {
        private final HttpRequest request;

        Call(HttpRequest request) {
            this.request = request;
        }

        /** Sends the request; an answer of any code is returned, a failure to connect throws. */
        public HttpResponse execute() throws IOException {
            HttpResponse response = null;
            try {
                response = send(request);
                return response;
            } finally {
                for (Interceptor interceptor : interceptors) {
                    interceptor.intercept(request, response);
                }
            }
        }
    }

    private HttpResponse send(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(HostProvider.getInstance().resolve(request.url())).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod(request.method());
            HttpRequest.Body body = request.body();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.contentType.toString());
                OutputStream out = connection.getOutputStream();
                out.write(body.content.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getResponseCode sends the request and waits for the status. For codes of 400 and up,
            // getInputStream would throw, so the body is read from getErrorStream, which may be
            // null and then gives an empty string.
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(MRGSStreamUtils.toBytes(in), StandardCharsets.UTF_8);
            MRGSStreamUtils.closeSilently(in);
            return new HttpResponse(code, connection.getResponseMessage(), text);
        } finally {
            // disconnect runs even when writing or reading throws.
            connection.disconnect();
        }
    }

    public static final class Builder {
        private long connectTimeoutMs = 30000;
        private long readTimeoutMs = 30000;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            // For example, connectTimeout(10, SECONDS) stores 10000.
            connectTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeoutMs = unit.toMillis(timeout);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
