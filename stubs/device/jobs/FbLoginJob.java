/*
 * Job "fb-login": the engine's part of the Facebook sign-in (MRGSFacebook) through the OAuth
 * dialog on the Facebook stand-in: a dialog closed with back (canceled error), one whose Cancel
 * the person presses, then a login with scopes that returns the token and user; the state calls,
 * the user's avatar, and logout.
 */
package device.jobs;

import android.app.Activity;
import android.graphics.Bitmap;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FbLoginJob implements device.Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        List<String> scopes = Arrays.asList("email", "user_friends");
        try (FacebookSession session = new FacebookSession(game)) {
            MRGSFacebook facebook = MRGSFacebook.getInstance();
            System.out.println("[facebook] isLoggedIn: " + facebook.isLoggedIn());

            System.out.println("[facebook] login, the person closes the dialog");
            System.out.println("[facebook] login result: " + FacebookSession.login(game, scopes, false));

            System.out.println("[facebook] login, the person presses Cancel on the page");
            AtomicReference<Object> result = new AtomicReference<>();
            facebook.login(game, scopes, callback(result));
            FacebookSession.onDialog(device.Device.follow(game), "cancel");
            MyGamesSession.await(() -> result.get() != null);
            System.out.println("[facebook] login result: " + result.get());

            System.out.println("[facebook] login with scopes " + scopes);
            Object login = FacebookSession.login(game, scopes, true);
            System.out.println("[facebook] login result: " + login);
            MRGSCredentials credentials = (MRGSCredentials) login;
            System.out.println("[facebook] token: " + credentials.getAccessToken().getAccessToken()
                    + " scopes " + credentials.getAccessToken().getGrantedScopes());
            System.out.println("[facebook] isLoggedIn: " + facebook.isLoggedIn());
            printState(facebook);

            AtomicReference<Object> avatar = new AtomicReference<>();
            facebook.getUserAvatar(credentials.getUser(), 96, 64, new MRGSAvatarCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    avatar.set("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
                }

                @Override
                public void onError(MRGSError error) {
                    avatar.set(error);
                }
            });
            MyGamesSession.await(() -> avatar.get() != null);
            System.out.println("[facebook] avatar of " + credentials.getUser().getAvatarUrl() + ": " + avatar.get());

            facebook.logout();
            System.out.println("[facebook] logout; isLoggedIn: " + facebook.isLoggedIn());
            printState(facebook);
        }
    }

    static games.my.mrgs.authentication.MRGSLoginCallback callback(AtomicReference<Object> result) {
        return new games.my.mrgs.authentication.MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result.set(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        };
    }

    private static void printState(MRGSAuthentication auth) throws InterruptedException {
        AtomicReference<Object> token = new AtomicReference<>();
        auth.getAccessToken((t, e) -> token.set(e != null ? e : t.getAccessToken() + " expires " + t.getExpirationDate()));
        MyGamesSession.await(() -> token.get() != null);
        System.out.println("[" + auth.getSocialId() + "] getAccessToken: " + token.get());
        AtomicReference<Object> user = new AtomicReference<>();
        auth.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser u) {
                user.set(u);
            }

            @Override
            public void onError(MRGSError error) {
                user.set(error);
            }
        });
        MyGamesSession.await(() -> user.get() != null);
        System.out.println("[" + auth.getSocialId() + "] getCurrentUser: " + user.get());
    }
}
