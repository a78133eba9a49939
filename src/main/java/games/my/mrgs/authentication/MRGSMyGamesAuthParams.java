/*
 * Holds the settings built with init(clientId). The client id is fixed for the instance, while
 * host and the dev flag can be changed by setters afterwards. copy returns a new instance with all
 * three values, so later setter calls on one don't reach the other.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSModuleParams;

/**
 * Settings of the MyGames sign-in: the MyGames client id, an optional host and the developer
 * environment.
 */
public final class MRGSMyGamesAuthParams implements MRGSModuleParams {

    private final String clientId;
    /**
     * Null until setHost is called, and getHost returns null until then.
     */
    private String host;
    /**
     * False unless setDevEnvironment(true) is called.
     */
    private boolean isDevEnvironment;

    private MRGSMyGamesAuthParams(String clientId) {
        this.clientId = clientId;
    }

    public static MRGSMyGamesAuthParams init(String clientId) {
        return new MRGSMyGamesAuthParams(clientId);
    }

    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public void setDevEnvironment(boolean devEnvironment) {
        isDevEnvironment = devEnvironment;
    }

    @Override
    public MRGSMyGamesAuthParams copy() {
        MRGSMyGamesAuthParams params = new MRGSMyGamesAuthParams(clientId);
        params.host = host;
        params.isDevEnvironment = isDevEnvironment;
        return params;
    }

    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{clientId='" + clientId + "', host=" + host
                + ", isDevEnvironment=" + isDevEnvironment + '}';
    }
}
