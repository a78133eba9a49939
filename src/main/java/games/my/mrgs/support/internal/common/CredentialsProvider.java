package games.my.mrgs.support.internal.common;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.support.MRGSMyGamesSupport.Credential;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's credentials for the support: the networks that the user is signed in to with their
 * tokens, read from the authentication module (by name, so the support works without it).
 */
public final class CredentialsProvider implements Provider<List<Credential>> {

    private static final String SOCIALS_PROVIDER = "games.my.mrgs.authentication.internal.CredentialsProvider";

    private CredentialsProvider() {
    }

    @NonNull
    public static CredentialsProvider newProvider() {
        return new CredentialsProvider();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public List<Credential> get() {
        List<Credential> credentials = new ArrayList<>();
        if (!MRGSReflection.isClassExists(SOCIALS_PROVIDER)) {
            return credentials;
        }
        try {
            Provider<List<Map<String, String>>> provider = (Provider<List<Map<String, String>>>)
                    MRGSReflection.createDeclaredInstance(SOCIALS_PROVIDER).getOriginalInstance();
            for (Map<String, String> social : provider.get()) {
                String token = social.get("token");
                for (Credential.SocialNetwork network : Credential.SocialNetwork.values()) {
                    // the network's name as the credential writes it ("mygames", "fb")
                    Credential credential = token != null ? new Credential(network, token) : null;
                    if (credential != null && credential.toMRGSMap().get("network").equals(social.get("network"))) {
                        credentials.add(credential);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            MRGSLog.error("MRGSMyGamesSupport couldn't read the credentials", e);
        }
        return credentials;
    }
}
