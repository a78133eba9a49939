/*
 * Saves and loads one provider's access token through AuthInfoStorage. The only factory builds the
 * storage with an encryption string. save copies the token's fields into MRGSAuthInfo, and
 * readToken turns stored info back into a token through MRGSAccessTokenImpl.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;

/**
 * Keeps a provider's access token between starts, in the encoded file of {@link AuthInfoStorage}.
 */
public final class AccessTokenStorage {

    private final AuthInfoStorage storage;

    private AccessTokenStorage(AuthInfoStorage storage) {
        this.storage = storage;
    }

    /**
     * encryptString is handed unchanged to the AuthInfoStorage factory.
     */
    public static AccessTokenStorage createMyGamesStorage(String encryptString) {
        return new AccessTokenStorage(AuthInfoStorage.createMyGamesStorage(encryptString));
    }

    /** The stored token, or null. */
    public MRGSAccessToken readToken(String socialId) {
        // Stored info is looked up by social id, and a missing entry is passed to
        // MRGSAccessTokenImpl.from as null.
        return MRGSAccessTokenImpl.from(storage.load(socialId).orElse(null));
    }

    public void save(MRGSAccessToken token) {
        // Saving null clears the storage instead of writing an empty entry.
        if (token == null) {
            clear();
            return;
        }
        // Copies social id, token, secret, expiry and granted scopes into MRGSAuthInfo, the form
        // the storage writes.
        MRGSAuthInfo info = new MRGSAuthInfo(token.getSocialId(), token.getAccessToken(),
                token.getTokenSecret(), token.getExpirationDate());
        info.setGrantedScopes(token.getGrantedScopes());
        storage.save(info);
    }

    public void clear() {
        storage.clear();
    }
}
