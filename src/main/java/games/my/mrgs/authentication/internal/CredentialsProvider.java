package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loaded by name by the billing module: the signed-in networks with their access tokens, one map
 * per network with the keys {@code network} and {@code token}.
 */
public final class CredentialsProvider implements Provider<List<Map<String, String>>> {

    private CredentialsProvider() {
    }

    @Override
    public List<Map<String, String>> get() {
        List<Map<String, String>> list = new ArrayList<>();
        MRGSAccessToken token = ((MyGamesWrapper) MRGSMyGames.getInstance()).getAccessToken();
        if (token != null) {
            Map<String, String> credentials = new HashMap<>();
            credentials.put("network", MRGSMyGames.SOCIAL_ID);
            credentials.put("token", token.getAccessToken());
            list.add(credentials);
        }
        return list;
    }
}
