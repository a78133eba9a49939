package games.my.mrgs.authentication;

import java.util.List;

/**
 * A social network's access token. The expiration date is in Unix seconds, zero or less for none.
 */
public interface MRGSAccessToken {

    String getAccessToken();

    long getExpirationDate();

    List<String> getGrantedScopes();

    String getSocialId();

    String getTokenSecret();
}
