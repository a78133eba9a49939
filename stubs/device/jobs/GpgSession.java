/*
 * Part of the device stand-in for the jobs gpg-login, gpg-achievements, gpg-leaderboards and
 * gpg-saved-games: starts the SDK's server and the Play Games service stand-in (the world of job
 * pgs-glu: Ann on this device, her friends Ben and Cid, two achievements, a leaderboard), installs
 * the Play services app's image loader, and starts the SDK with the Play Games params as the game
 * would. Also what the engine's scripts do to sign in and wait for answers.
 */
package device.jobs;

import android.app.Activity;

import com.google.android.gms.games.internal.ImageService;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import server.MrgsServer;
import server.PlayGamesServer;

import java.util.concurrent.atomic.AtomicReference;

public final class GpgSession implements AutoCloseable {
    public static final String CLIENT_ID = "zbs-server.apps.example";

    public final MrgsServer mrgs;
    public final PlayGamesServer games;
    public final MRGSGooglePlayGames gpg;

    /** The world, with the device's account ("none": no account on the device), and the SDK. */
    public GpgSession(Activity game, String account) throws Exception {
        mrgs = new MrgsServer(MrgsServer.dir());
        System.setProperty(MRGSHost.PROPERTY, mrgs.url());
        games = PgsGluJob.world().setDeviceAccount("none".equals(account) ? null : account);
        ImageService.install(game);
        MRGService.service(game, MRGServiceParams.init("1234", "app-secret"), MRGSGooglePlayGamesParams.init(CLIENT_ID));
        MyGamesSession.await(() -> MRGServiceImpl.getInstance().areModulesStarted());
        gpg = MRGSGooglePlayGames.getInstance();
    }

    /** login(activity, callback); prints and returns what the callback got. */
    public Object login(Activity game) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        gpg.login(game, new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                result.set(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        });
        System.out.println("[gpg] login: " + await(result));
        return result.get();
    }

    /** Lets the main looper run until the reference is set; returns it. */
    public static <T> T await(AtomicReference<T> result) throws InterruptedException {
        MyGamesSession.await(() -> result.get() != null);
        return result.get();
    }

    @Override
    public void close() {
        mrgs.close();
    }
}
