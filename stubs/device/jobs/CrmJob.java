/*
 * Job "crm [NETWORK...]": the engine's part of the CRM subscriptions (networks TELEGRAM and
 * MY_GAMES_EMAIL by default). Starts the SDK with the MyGames params on a copy of the server's
 * answers, sets the game's user, then for each network asks whether the user is subscribed, gets
 * a subscription URL and subscribes: Telegram opens the link, and the user subscribing there
 * (the server's answer changes) reaches the listener through the watcher's polling; the e-mail
 * page is pressed Continue then closed by the page, then opened again and closed by the user
 * (back). Continue hands the page's session token to MyGames, whose account signed up on the page
 * (the server's answer changes) then signs the user in.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import device.Device;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.MRGSCRMNetwork;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import server.MrgsServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

public class CrmJob implements device.Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        List<MRGSCRMNetwork> networks = new ArrayList<>();
        for (String arg : args) {
            networks.add(MRGSCRMNetwork.valueOf(arg));
        }
        if (networks.isEmpty()) {
            networks.add(MRGSCRMNetwork.TELEGRAM);
            networks.add(MRGSCRMNetwork.MY_GAMES_EMAIL);
        }
        File answers = Files.createTempDirectory("crm").toFile();
        for (File f : MrgsServer.dir().listFiles()) {
            Files.copy(f.toPath(), new File(answers, f.getName()).toPath());
        }
        try (MyGamesSession session = new MyGamesSession(game, answers)) {
            MRGSUsers.getInstance().setUserId("game-user-7");
            MRGSCRM crm = MRGSCRM.getInstance();
            List<String> subscribed = new ArrayList<>();
            crm.setOnSubscribedListener(list -> subscribed.add(String.valueOf(list)));
            List<String> signedIn = new ArrayList<>();
            MRGSMyGames.getInstance().setOnSubscriptionListener(c -> signedIn.add(String.valueOf(c)));
            printSubscribed(crm);
            for (MRGSCRMNetwork network : networks) {
                AtomicReference<String> url = new AtomicReference<>();
                crm.requestSubscriptionUrl(MRGSCRM.SubscriptionUrlParams.newBuilder(network).setEmail("player@example.com").build(),
                        (u, e) -> url.set(e != null ? e.toString() : u));
                MyGamesSession.await(() -> url.get() != null);
                System.out.println("[crm] " + network + " subscription URL: " + url.get());
                if (network == MRGSCRMNetwork.TELEGRAM) {
                    subscribeTelegram(game, crm, answers, subscribed);
                } else {
                    subscribeEmail(game, crm, answers, signedIn);
                }
            }
            printSubscribed(crm);
        }
    }

    private static void subscribeTelegram(Activity game, MRGSCRM crm, File answers, List<String> subscribed) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        crm.subscribe(game, MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.TELEGRAM).build(), e -> result.set(String.valueOf(e)));
        MyGamesSession.await(() -> result.get() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("[crm] TELEGRAM subscribe result: " + result.get() + "; opens " + (intent == null ? null : intent.getData()));
        System.out.println("[crm] the user subscribes in Telegram; the watcher polls");
        Files.writeString(new File(answers, "crmSubscriptions.json").toPath(),
                "{\"subscriptions\": [{\"network\": \"TELEGRAM\", \"subscribed_at\": 1797390000}]}");
        MyGamesSession.await(() -> !subscribed.isEmpty(), 15000);
        System.out.println("[crm] listener: subscribed " + subscribed);
    }

    private static void subscribeEmail(Activity game, MRGSCRM crm, File answers, List<String> signedIn) throws Exception {
        for (String close : new String[]{"page", "user"}) {
            AtomicReference<String> result = new AtomicReference<>();
            crm.subscribe(game, MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL).setEmail("player@example.com").build(),
                    e -> result.set(String.valueOf(e)));
            MyGamesSession.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Activity page = Device.follow(game);
            WebView webView = page.findViewById(games.my.mrgs.authentication.R.id.web_view);
            System.out.println("[crm] e-mail page: " + shadowOf(webView).getLastLoadedUrl());
            Object script = shadowOf(webView).getJavascriptInterface("MRGS");
            if (close.equals("page")) {
                System.out.println("[crm] the page: MRGS.onContinuePressed(), then MRGS.closeWindow()");
                call(script, "onContinuePressed");
                Device.settle(500);
                call(script, "closeWindow");
            } else {
                System.out.println("[crm] the user presses back");
                page.onBackPressed();
            }
            MyGamesSession.await(() -> result.get() != null);
            System.out.println("[crm] MY_GAMES_EMAIL subscribe result: " + result.get() + (page.isFinishing() ? ", page closed" : ""));
            if (close.equals("page")) {
                System.out.println("[crm] the user signs up on the page; the session token is checked");
                Files.writeString(new File(answers, "mygamesSessionToken.json").toPath(), "{\"access_token\": \"email-token\", "
                        + "\"expires_in\": 3600, \"user\": {\"id\": \"1000077\", \"nick\": \"Mail Player\"}}");
                MyGamesSession.await(() -> !signedIn.isEmpty(), 15000);
                System.out.println("[crm] MyGames signed in by the subscription: " + signedIn
                        + "; isLoggedIn: " + MRGSMyGames.getInstance().isLoggedIn());
            }
        }
    }

    private static void call(Object script, String name) throws Exception {
        Method method = script.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(script);
    }

    private static void printSubscribed(MRGSCRM crm) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        crm.isSubscribed((list, e) -> result.set(e != null ? e.toString() : String.valueOf(list)));
        MyGamesSession.await(() -> result.get() != null);
        System.out.println("[crm] isSubscribed: " + result.get());
    }
}
