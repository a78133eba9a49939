/*
 * Gathers one login's result for a single network. The social id is fixed at construction, while
 * the user id, user profile and access token start null and are filled in by setters as the login
 * goes on. No setter checks its argument, and a later call simply replaces the earlier value.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

/**
 * The credentials that the providers fill in as a login goes on.
 */
public final class Credentials implements MRGSCredentials {

    private final String socialId;
    private String userId;
    private MRGSUser user;
    private MRGSAccessToken accessToken;

    public Credentials(String socialId) {
        this.socialId = socialId;
    }

    /**
     * Replaces any token set before, turning the network's auth info into an access token through
     * MRGSAccessTokenImpl.from.
     */
    public void setAuthInfo(MRGSAuthInfo info) {
        accessToken = MRGSAccessTokenImpl.from(info);
    }

    public void setAccessToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        // The access token is left out of the text, so logging these credentials does not print
        // it.
        return "MRGSCredentials{socialId=" + socialId + ", userId=" + userId + ", user=" + user + '}';
    }
}
