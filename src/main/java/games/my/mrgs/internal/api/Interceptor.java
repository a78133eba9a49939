package games.my.mrgs.internal.api;

/**
 * Sees each request and its answer (null when it failed).
 */
public interface Interceptor {
    void intercept(HttpRequest request, HttpResponse response);
}
