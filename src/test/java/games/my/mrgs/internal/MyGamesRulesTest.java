/*
 * Checks the MyGames sign-in rules through the SDK: token expiry thresholds, a refused versus an
 * unreachable refresh, the dev-environment token request, the signed Hub URL, and the legacy
 * subscription check without a user. Each test opens a MyGamesSession on the game activity and
 * drives login through its login page. It then polls MyGamesSession.await until a callback fills
 * an AtomicReference. The service, user id and nickname live for the whole process, so tearDown
 * clears them and each test starts without the previous test's sign-in.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

import device.Device;
import device.jobs.MyGamesSession;
import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.authentication.mygames.internal.MyGamesKt;
import server.MrgsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules that the MyGames jobs rest on: token expiry and refresh, the Hub URL's signature. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MyGamesRulesTest {

    /**
     * The game screen that login starts from; setup() takes it through create, start and resume,
     * and each test instance builds its own.
     */
    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    @After
    public void tearDown() {
        // Clears the service singleton so the next test starts the SDK anew.
        MRGServiceImpl.reset();
        // the game's user is the SDK's one for the process: the next test starts without it
        MRGSUsers.getInstance().setUserId(null);
        MRGSUsers.getInstance().setNickname(null);
    }

    /**
     * Only the expiration, in Unix seconds, varies between tokens; the access value is always "t",
     * which the Hub test reads back.
     */
    private static MRGSAccessToken token(long expirationDate) {
        return AuthToken.builder("mygames").withAccessToken("t").withExpirationDate(expirationDate).build();
    }

    @Test
    public void tokenExpiry() {
        // Traced against now: 0 counts as neither expired nor almost expired; now + 400 is not
        // almost expired; now + 300 is almost expired but not yet expired; now itself is expired.
        // So the almost-expired window starts between 300 and 400 seconds before expiry.
        int now = MRGS.timeUnix();
        assertFalse(AuthUtils.isExpired(token(0)) || AuthUtils.isAlmostExpired(token(0)));
        assertFalse(AuthUtils.isAlmostExpired(token(now + 400)));
        assertTrue(AuthUtils.isAlmostExpired(token(now + 300)) && !AuthUtils.isExpired(token(now + 300)));
        assertTrue(AuthUtils.isExpired(token(now)));
    }

    /**
     * Both callbacks write to one reference, so the caller tells success from failure with
     * instanceof. The session answers the login page only after login has been started, and await
     * then polls until either callback has run.
     */
    private Object login(MRGSMyGames myGames) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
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
        MyGamesSession.onLoginPage(Device.follow(game), "player@example.com");
        MyGamesSession.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * The error wins when both are given; a token yields null, so callers read an error code only
     * when the refresh failed.
     */
    private static MRGSError refresh(MRGSMyGames myGames) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        myGames.getAccessToken((t, e) -> result.set(e != null ? e : t));
        MyGamesSession.await(() -> result.get() != null);
        return result.get() instanceof MRGSError ? (MRGSError) result.get() : null;
    }

    @Test
    public void aRefusedRefreshEndsTheSessionAndAnOfflineOneKeepsIt() throws Exception {
        // Closing the session at the end of the block ends its sign-in service even when an
        // assertion fails.
        try (MyGamesSession session = new MyGamesSession(game, new File(MrgsServer.DEFAULT_DIR))) {
            MRGSMyGames myGames = MRGSMyGames.getInstance();
            // Sixty seconds lies inside the almost-expired window shown in tokenExpiry, so asking
            // for the token goes to the server for a refresh.
            session.signIn.expiresIn(60);
            assertTrue(login(myGames) instanceof MRGSCredentials);
            // A refused refresh gives API_ERROR and ends the session.
            session.signIn.revokeAll();
            assertEquals(MRGSAuthenticationError.API_ERROR.code, refresh(myGames).getErrorCode());
            assertFalse(myGames.isLoggedIn());
            // the logout heard while no listener was set reaches the next one
            List<String> heard = new ArrayList<>();
            // Setting the listener delivers the logout stored while none was set, once, with the
            // social id "mygames".
            myGames.setOnExternalLogoutListener(heard::add);
            assertEquals(List.of("mygames"), heard);

            assertTrue(login(myGames) instanceof MRGSCredentials);
            // An unreachable server gives NO_CONNECTION instead; the session stays signed in and
            // no second logout is heard, so the list still holds one entry.
            session.signIn.close();
            assertEquals(MRGSAuthenticationError.NO_CONNECTION.code, refresh(myGames).getErrorCode());
            assertTrue(myGames.isLoggedIn());
            assertEquals(1, heard.size());
        }
    }

    @Test
    public void aLoginInTheDevEnvironmentAsksForItsTokenThere() throws Exception {
        MRGSMyGamesAuthParams params = MRGSMyGamesAuthParams.init("mygames-client");
        params.setDevEnvironment(true);
        // The server's request log goes to stdout, so stdout is captured here and restored in
        // finally even when login fails.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try (MyGamesSession session = new MyGamesSession(game, new File(MrgsServer.DEFAULT_DIR), params)) {
            assertTrue(login(MRGSMyGames.getInstance()) instanceof MRGSCredentials);
        } finally {
            System.setOut(stdout);
        }
        // The code-for-token exchange must carry dev_env=1 on the same logged line as its
        // grant_type.
        assertTrue(out.toString().matches("(?s).*POST /oauth2/token/ \\{grant_type=authorization_code[^\n]*dev_env=1.*"));
    }

    @Test
    public void theHubUrlSignsItsSortedParamsAndLeavesOutAnExpiredToken() throws Exception {
        try (MyGamesSession session = new MyGamesSession(game, new File(MrgsServer.DEFAULT_DIR))) {
            // App id 1234 shows up as appId in the query; the callback returns Unit.INSTANCE only
            // to satisfy the Kotlin function type.
            MyGamesKt kt = new MyGamesKt("1234", MRGSMyGamesAuthParams.init("mygames-client"), c -> Unit.INSTANCE);
            // Inserting b before a shows the path is sorted rather than kept in insertion order.
            // The empty value is left out, giving path=a%3D1%26b%3D2, which is "a=1&b=2"
            // URL-encoded.
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("b", 2);
            page.put("a", "1");
            page.put("empty", "");

            // The token expired one second ago, so the query expected below has no
            // mygamesAccessToken; the placement "main menu" is form-encoded as main+menu.
            kt.openHub(new MRGSMyGamesHubPage(page), null, token(MRGS.timeUnix() - 1), "main menu");
            String url = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
            // The signed part is everything between '?' and the last "&hash="; the hash follows
            // it.
            String query = url.substring(url.indexOf('?') + 1, url.lastIndexOf("&hash="));
            assertTrue(query, query.matches("appBuild=\\w+&appId=1234&(appVersion=[^&]+&)?country=US&deviceId=\\w+&language=en"
                    + "&path=a%3D1%26b%3D2&placement=main\\+menu&platform=Android&storeCountryCode=US&t=\\d+"));
            String hash = url.substring(url.lastIndexOf("&hash=") + 6);
            // The hash is the MD5 of the sorted query, "&", MRGSDefine.SERVER_ENCRYPT, "&" and the
            // app secret.
            assertEquals(MRGS.md5(query + "&" + MRGSDefine.SERVER_ENCRYPT + "&app-secret"), hash);

            // A token 60 seconds from expiry is almost expired but still valid, so it is sent;
            // with a null page there is no path parameter.
            kt.openHub(null, null, token(MRGS.timeUnix() + 60), null);
            Uri valid = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
            assertEquals("t", valid.getQueryParameter("mygamesAccessToken"));
            assertNull(valid.getQueryParameter("path"));
        }
    }

    @Test
    public void theLegacyIsSubscribedReportsTheCrmErrorWithoutAUser() throws Exception {
        try (MyGamesSession session = new MyGamesSession(game, new File(MrgsServer.DEFAULT_DIR))) {
            AtomicReference<Object> result = new AtomicReference<>();
            // With no user id set, the callback gets false together with an error, whose text is
            // read directly.
            MRGSMyGames.getInstance().isSubscribed((subscribed, e) -> result.set(subscribed + " " + e.getErrorText()));
            MyGamesSession.await(() -> result.get() != null);
            assertEquals("false userId is required.", result.get());
        }
    }
}
