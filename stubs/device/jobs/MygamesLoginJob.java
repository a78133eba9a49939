/*
 * Job "mygames-login [LOGIN]": the engine's part of the MyGames sign-in. Starts the SDK with the
 * MyGames params; a login that the user closes (back) reports the canceled error; a login on the
 * page as LOGIN stores the token and returns the user; then the state calls, a token refresh, an
 * ended session (the external-logout listener hears of it) and a logout.
 */
package device.jobs;

import android.app.Activity;

import device.Device;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import server.MrgsServer;

import java.util.concurrent.atomic.AtomicReference;

public class MygamesLoginJob implements device.Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String login = args.length > 0 ? args[0] : "player@example.com";
        try (MyGamesSession session = new MyGamesSession(game, MrgsServer.dir())) {
            MRGSMyGames myGames = MRGSMyGames.getInstance();
            System.out.println("[mygames] isLoggedIn: " + myGames.isLoggedIn());
            myGames.setOnExternalLogoutListener(social -> System.out.println("[mygames] external logout: " + social));

            System.out.println("[mygames] login, the user closes the page");
            AtomicReference<Object> result = login(game, myGames);
            Activity screen = Device.follow(game);
            screen.onBackPressed();
            MyGamesSession.await(() -> result.get() != null);
            System.out.println("[mygames] login result: " + result.get());

            session.signIn.expiresIn(60);
            System.out.println("[mygames] login as " + login);
            result.set(null);
            login(game, myGames, result);
            MyGamesSession.onLoginPage(Device.follow(game), login);
            MyGamesSession.await(() -> result.get() != null);
            System.out.println("[mygames] login result: " + result.get());
            System.out.println("[mygames] isLoggedIn: " + myGames.isLoggedIn());
            printState(myGames);

            System.out.println("[mygames] the token is almost expired: getAccessToken refreshes it");
            printToken(myGames);
            System.out.println("[mygames] the sign-in service ends the session");
            session.signIn.revokeAll();
            printToken(myGames);
            System.out.println("[mygames] isLoggedIn: " + myGames.isLoggedIn());

            System.out.println("[mygames] login as " + login + " again, then logout");
            result.set(null);
            login(game, myGames, result);
            MyGamesSession.onLoginPage(Device.follow(game), login);
            MyGamesSession.await(() -> result.get() != null);
            System.out.println("[mygames] login result: " + result.get());
            myGames.logout();
            System.out.println("[mygames] logout; isLoggedIn: " + myGames.isLoggedIn());
            printState(myGames);
        }
    }

    private static AtomicReference<Object> login(Activity game, MRGSMyGames myGames) {
        AtomicReference<Object> result = new AtomicReference<>();
        login(game, myGames, result);
        return result;
    }

    private static void login(Activity game, MRGSMyGames myGames, AtomicReference<Object> result) {
        myGames.login(game, new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result.set(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void printState(MRGSMyGames myGames) throws Exception {
        AtomicReference<Object> user = new AtomicReference<>();
        myGames.getCurrentUser(new MRGSAuthentication.UserCallback() {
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
        System.out.println("[mygames] getCurrentUser: " + user.get());
        Provider<?> credentials = (Provider<?>) MRGSReflection.createDeclaredInstance(
                "games.my.mrgs.authentication.internal.CredentialsProvider").getOriginalInstance();
        System.out.println("[mygames] credentials for billing: " + credentials.get());
    }

    private static void printToken(MRGSMyGames myGames) throws InterruptedException {
        AtomicReference<String> token = new AtomicReference<>();
        myGames.getAccessToken((t, e) -> token.set(e != null ? e.toString() : t.getAccessToken() + " expires " + t.getExpirationDate()));
        MyGamesSession.await(() -> token.get() != null);
        System.out.println("[mygames] getAccessToken: " + token.get());
    }
}
