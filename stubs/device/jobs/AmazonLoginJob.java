/*
 * Job "amazon-login [SCOPE...]": the engine's part of the Amazon sign-in (MRGSAmazon, Login with
 * Amazon) on the Amazon sign-in stand-in, where Ann is signed in on the device. Starts the SDK with
 * the Amazon params; a login that the person declines (canceled error); a login with the scopes
 * (default "profile:user_id") that returns the token and user; the current user and token. Then the
 * app is started again as later on (the stored token's expiry is moved as the clock would have
 * moved it): almost expired, refreshed at the start; expired, refreshed when asked for; the person
 * has removed the app's access on Amazon meanwhile: the refresh fails and the external-logout
 * listener hears it. Last, a login and logout, after which a new start is logged out.
 */
package device.jobs;

import android.app.Activity;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.amazon.internal.AmazonImpl;
import games.my.mrgs.authentication.amazon.internal.AmazonWrapper;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import server.AmazonSignIn;
import server.MrgsServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class AmazonLoginJob implements device.Job {

    private static final String SECRET = "app-secret";

    @Override
    public void run(Activity game, String[] args) throws Exception {
        List<String> scopes = args.length > 0 ? Arrays.asList(args) : Collections.singletonList("profile:user_id");
        try (MrgsServer mrgs = new MrgsServer(MrgsServer.dir());
             AmazonSignIn amazon = AmazonSignIn.start().signIn("amzn1.account.ANN", "Ann Example", "98109")) {
            System.setProperty(MRGSHost.PROPERTY, mrgs.url());
            MRGService.service(game, MRGServiceParams.init("1234", SECRET), MRGSExternalSDKParams.AmazonAuthParams.init());
            MyGamesSession.await(() -> MRGServiceImpl.getInstance().areModulesStarted());
            MRGSAmazon auth = MRGSAmazon.getInstance();
            System.out.println("[amazon] isLoggedIn: " + auth.isLoggedIn());

            System.out.println("[amazon] login, the person declines");
            amazon.declines(true);
            System.out.println("[amazon] login result: " + login(auth, scopes));
            amazon.declines(false);

            System.out.println("[amazon] login with scopes " + scopes);
            System.out.println("[amazon] login result: " + login(auth, scopes));
            System.out.println("[amazon] isLoggedIn: " + auth.isLoggedIn());
            printState(auth);

            System.out.println("[amazon] the app starts again 58 minutes later: the stored token expires in 2 minutes");
            auth = restart(120);
            System.out.println("[amazon] isLoggedIn: " + auth.isLoggedIn());
            printState(auth);

            System.out.println("[amazon] the app starts again an hour later: the stored token has expired");
            auth = restart(-60);
            System.out.println("[amazon] isLoggedIn: " + auth.isLoggedIn());
            printState(auth);
            System.out.println("[amazon] isLoggedIn: " + auth.isLoggedIn());

            System.out.println("[amazon] the person removes the app's access on Amazon; 58 minutes later the app starts again");
            amazon.revokeAll();
            auth = restart(120);
            MyGamesSession.await(() -> !MRGSAmazon.getInstance().isLoggedIn());
            auth.setOnExternalLogoutListener(social -> System.out.println("[amazon] external logout: " + social));
            System.out.println("[amazon] isLoggedIn: " + auth.isLoggedIn());

            System.out.println("[amazon] login again, then logout");
            System.out.println("[amazon] login result: " + login(auth, scopes));
            auth.logout();
            MyGamesSession.await(() -> !MRGSAmazon.getInstance().isLoggedIn());
            System.out.println("[amazon] logout; isLoggedIn: " + auth.isLoggedIn());
            auth = restart(0);
            System.out.println("[amazon] the app starts again; isLoggedIn: " + auth.isLoggedIn());
            printState(auth);
        }
    }

    /**
     * A new start of the app (the provider made anew, as the module does), with the stored token (if
     * any, and when seconds is not 0) expiring that many seconds from now.
     */
    private static MRGSAmazon restart(int seconds) throws InterruptedException {
        AuthInfoStorage storage = AuthInfoStorage.createAmazonStorage(SECRET);
        MRGSAuthInfo stored = storage.load(MRGSAmazon.SOCIAL_ID).orElse(null);
        if (stored != null && seconds != 0) {
            storage.save(new MRGSAuthInfo(MRGSAmazon.SOCIAL_ID, stored.accessToken(), "", MRGS.timeUnix() + seconds));
        }
        ((AmazonWrapper) MRGSAmazon.getInstance()).setBase(AmazonImpl.newInstance(SECRET));
        device.Device.settle(1000);
        return MRGSAmazon.getInstance();
    }

    private static Object login(MRGSAmazon auth, List<String> scopes) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        auth.login(scopes, FbLoginJob.callback(result));
        MyGamesSession.await(() -> result.get() != null);
        return result.get();
    }

    private static void printState(MRGSAmazon auth) throws InterruptedException {
        AtomicReference<Object> info = new AtomicReference<>();
        auth.getAccessToken((t, e) -> info.set(e != null ? e : t.getAccessToken() + " expires in "
                + (t.getExpirationDate() - MRGS.timeUnix()) + " s"));
        MyGamesSession.await(() -> info.get() != null);
        System.out.println("[amazon] getAccessToken: " + info.get());
        AtomicReference<Object> user = new AtomicReference<>();
        auth.getCurrentUser(new games.my.mrgs.authentication.MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(games.my.mrgs.authentication.MRGSUser u) {
                user.set(u + " location " + u.getLocation());
            }

            @Override
            public void onError(MRGSError error) {
                user.set(error);
            }
        });
        MyGamesSession.await(() -> user.get() != null);
        System.out.println("[amazon] getCurrentUser: " + user.get());
    }
}
