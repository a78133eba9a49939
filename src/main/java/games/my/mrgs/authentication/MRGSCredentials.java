package games.my.mrgs.authentication;

/**
 * What a login returns: the user's id, the user and the access token.
 */
public interface MRGSCredentials {

    String getSocialId();

    String getUserId();

    MRGSUser getUser();

    MRGSAccessToken getAccessToken();
}
