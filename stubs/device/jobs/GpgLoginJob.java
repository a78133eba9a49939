/*
 * Job "gpg-login [ACCOUNT|none]": the engine's part of the Play Games sign-in through
 * MRGSGooglePlayGames. The device's account is ACCOUNT (default p-ann; none: no account, the
 * sign-in fails). Login (the silent check finds no sign-in yet, so the interactive one runs), what
 * the SDK's server was told, the current player and the avatar, a server auth code (which the
 * Play Games service says whom it was issued to), a second login (silent this time), logout.
 */
package device.jobs;

import android.app.Activity;
import android.graphics.Bitmap;

import device.Job;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

import java.util.concurrent.atomic.AtomicReference;

public class GpgLoginJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        try (GpgSession session = new GpgSession(game, args.length > 0 ? args[0] : "p-ann")) {
            System.out.println("[gpg] isLoggedIn: " + session.gpg.isLoggedIn());
            if (!(session.login(game) instanceof MRGSCredentials)) {
                return;
            }
            MyGamesSession.await(() -> !session.mrgs.requests("socialUserInfo").isEmpty());
            System.out.println("[mrgs server] " + session.mrgs.requests("socialLogin"));
            System.out.println("[mrgs server] " + session.mrgs.requests("socialUserInfo"));
            System.out.println("[gpg] isLoggedIn: " + session.gpg.isLoggedIn());

            AtomicReference<Object> user = new AtomicReference<>();
            session.gpg.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(MRGSUser u) {
                    user.set(u);
                }

                @Override
                public void onError(MRGSError error) {
                    user.set(error);
                }
            });
            System.out.println("[gpg] getCurrentUser: " + GpgSession.await(user));

            AtomicReference<Object> avatar = new AtomicReference<>();
            session.gpg.getUserAvatar((MRGSUser) user.get(), new MRGSAvatarCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    avatar.set(bitmap.getWidth() + "x" + bitmap.getHeight() + " #" + Integer.toHexString(bitmap.getPixel(0, 0)));
                }

                @Override
                public void onError(MRGSError error) {
                    avatar.set(error);
                }
            });
            System.out.println("[gpg] getUserAvatar: " + GpgSession.await(avatar));

            AtomicReference<String> token = new AtomicReference<>();
            session.gpg.getAccessToken((t, e) -> token.set(e != null ? e.toString() : t.getAccessToken()));
            System.out.println("[gpg] getAccessToken: " + GpgSession.await(token));
            System.out.println("[play games server] the code was issued to " + session.games.redeemAuthCode(token.get()));

            System.out.println("[gpg] login again");
            session.login(game);
            session.gpg.logout();
            System.out.println("[gpg] logout");
        }
    }
}
