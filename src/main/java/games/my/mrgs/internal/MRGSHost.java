package games.my.mrgs.internal;

/**
 * The SDK's server. Its address is the system property "mrgs.host" (default
 * https://mrgs.example); every path below is built on it.
 */
public class MRGSHost {
    public static final String PROPERTY = "mrgs.host";
    public static final String DEFAULT = "https://mrgs.example";

    private final String base;

    public MRGSHost() {
        this(System.getProperty(PROPERTY, DEFAULT));
    }

    public MRGSHost(String base) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** The server's root, with a trailing slash (callers append "pub/..."). */
    public String getMRGSHost() {
        return base + "/";
    }

    /** Where the SDK's action requests go: the action is the query's "action". */
    public String getApi(String appId) {
        return base + "/api/" + appId + "/";
    }

    public String getConfig(String appId) {
        return getApi(appId) + "?action=config";
    }

    public String getMetrics(String appId) {
        return getApi(appId) + "?action=metrics";
    }

    /** A tracker endpoint ("/name/"), under the app's tracker path. */
    public String makeEndpoint(String appId, String endpoint) {
        return base + "/tracker/" + appId + (endpoint.startsWith("/") ? endpoint : "/" + endpoint);
    }

    /** The country lookup. */
    public String getGEO() {
        return base + "/geo/";
    }

    public String getOauth() {
        return base + "/oauth/token/";
    }

    /** The MyGames billing's server: property "mygames.billing.url" (default https://billing.example). */
    public String getMyGamesBilling() {
        return System.getProperty("mygames.billing.url", "https://billing.example");
    }
}
