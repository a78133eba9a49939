/*
 * Takes the current player found after a sign-in and wraps it in Credentials for the Play Games
 * social id. On success it hands the credentials to GooglePlayGamesImpl first and then to the
 * game's login callback; errors pass straight through.
 */
package games.my.mrgs.authentication.google.play.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.internal.Credentials;

/**
 * Turns the current player found after a sign-in into the login's credentials: reports them to
 * the SDK (GooglePlayGamesImpl.sendUserInfoToMRGS), then to the login callback.
 */
final class LoginCallbackProxy implements MRGSAuthentication.UserCallback {

    private final GooglePlayGamesImpl impl;
    private final MRGSLoginCallback callback;

    LoginCallbackProxy(GooglePlayGamesImpl impl, MRGSLoginCallback callback) {
        this.impl = impl;
        this.callback = callback;
    }

    @Override
    public void onSuccess(MRGSUser user) {
        // The credentials carry only the social id, user id and user; no access token is set here.
        Credentials credentials = new Credentials(MRGSGooglePlayGames.SOCIAL_ID);
        credentials.setUserId(user.getUserId());
        credentials.setUser(user);
        // The SDK is told before the game's callback runs, so the sign-in has already been passed
        // on by the time the game sees onSuccess.
        impl.sendUserInfoToMRGS(credentials);
        callback.onSuccess(credentials);
    }

    @Override
    public void onError(MRGSError error) {
        // Errors skip sendUserInfoToMRGS and reach the callback unchanged.
        callback.onError(error);
    }
}
