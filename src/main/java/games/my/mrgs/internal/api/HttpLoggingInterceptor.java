/*
 * Writes one log line per request, with the answer's code and message, or "failed" when no answer
 * came.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;

/**
 * Logs each request and its answer.
 */
public final class HttpLoggingInterceptor implements Interceptor {
    @Override
    public void intercept(HttpRequest request, HttpResponse response) {
        MRGSLog.vp("HTTP " + request + " -> " + (response == null ? "failed" : response));
    }
}
