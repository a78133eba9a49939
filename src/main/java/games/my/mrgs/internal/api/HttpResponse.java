/*
 * An immutable HTTP answer as RestClient reads it; for codes of 400 and up, the body text comes
 * from the error stream.
 */
package games.my.mrgs.internal.api;

/**
 * An HTTP answer: code, message and body text.
 */
public final class HttpResponse {
    private final int code;
    private final String message;
    private final String body;

    public HttpResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    public boolean isSuccessful() {
        // Only 2xx counts, so 200 to 299 succeed, while 304 or 404 do not.
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return code + " " + message;
    }
}
