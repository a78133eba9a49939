package games.my.mrgs.internal.api;

/**
 * Resolves the URLs that requests go to; every URL is used as it is.
 */
public class HostProvider {
    private static final HostProvider instance = new HostProvider();

    public static HostProvider getInstance() {
        return instance;
    }

    public String resolve(String url) {
        return url;
    }
}
