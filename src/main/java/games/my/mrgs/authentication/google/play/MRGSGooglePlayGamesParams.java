package games.my.mrgs.authentication.google.play;

import games.my.mrgs.MRGSModuleParams;

/**
 * Settings of the Google Play Games sign-in: the server client id that server auth codes are
 * issued for.
 */
public final class MRGSGooglePlayGamesParams implements MRGSModuleParams {

    private final String clientId;

    private MRGSGooglePlayGamesParams(String clientId) {
        this.clientId = clientId;
    }

    public static MRGSGooglePlayGamesParams init(String clientId) {
        return new MRGSGooglePlayGamesParams(clientId);
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public MRGSGooglePlayGamesParams copy() {
        return new MRGSGooglePlayGamesParams(clientId);
    }

    @Override
    public String toString() {
        return "MRGSGooglePlayGamesParams{clientId='" + clientId + "'}";
    }
}
