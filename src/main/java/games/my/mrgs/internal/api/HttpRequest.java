/*
 * An immutable HTTP request made through Builder, which defaults the method to GET and refuses to
 * build without a url. RestClient reads url, method and body to send it. The persistent flag and
 * the tag are carried through unchanged for whoever handles the request or its answer.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An HTTP request: url, method, body; persistent requests are kept and sent again when sending
 * fails. The tag travels with it to whoever handles the answer.
 */
public final class HttpRequest {
    private final String url;
    private final String method;
    private final Body body;
    private final boolean persistent;
    private final Object tag;

    private HttpRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
        body = builder.body;
        persistent = builder.persistent;
        tag = builder.tag;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    @Nullable
    public Body body() {
        return body;
    }

    public boolean isPersistent() {
        return persistent;
    }

    @Nullable
    public Object tag() {
        return tag;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }

    /**
     * The content is sent as UTF-8 bytes, under the content type's string form as the Content-Type
     * header.
     */
    public static final class Body {
        public final MediaType contentType;
        public final String content;

        private Body(MediaType contentType, String content) {
            this.contentType = contentType;
            this.content = content;
        }

        public static Body create(@NonNull MediaType contentType, @NonNull String content) {
            return new Body(contentType, content);
        }
    }

    public static final class Builder {
        private String url;
        /**
         * GET is the default, so a builder that never calls post sends a GET with no body.
         */
        private String method = "GET";
        private Body body;
        private boolean persistent;
        private Object tag;

        public Builder url(@NonNull String url) {
            this.url = url;
            return this;
        }

        public Builder get() {
            method = "GET";
            // Clearing the body matters because RestClient writes a body and sets Content-Type
            // whenever one is present, so get() after post() would otherwise still send the old
            // content.
            body = null;
            return this;
        }

        /** A POST with an empty form body. */
        public Builder post() {
            return post(Body.create(MediaType.APPLICATION_FORM, ""));
        }

        public Builder post(@NonNull Body body) {
            method = "POST";
            this.body = body;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public HttpRequest build() {
            // Only url is checked: method always has a value, and body may be null.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
