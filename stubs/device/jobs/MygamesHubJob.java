/*
 * Job "mygames-hub [KEY=VALUE...] [PLACEMENT]": the engine's part of the MyGames Hub. Starts the
 * SDK with the MyGames params, sets the game's user, logs in on the MyGames page, then opens the
 * Hub page given by the KEY=VALUE params (default page=profile) at the placement, and prints the
 * signed URL that goes to the browser.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import device.Device;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import server.MrgsServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

public class MygamesHubJob implements device.Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        Map<String, String> page = new LinkedHashMap<>();
        String placement = null;
        for (String arg : args) {
            if (arg.contains("=")) {
                page.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                placement = arg;
            }
        }
        if (page.isEmpty()) {
            page.put("page", "profile");
        }
        try (MyGamesSession session = new MyGamesSession(game, MrgsServer.dir())) {
            MRGSUsers.getInstance().setUserId("game-user-7");
            MRGSUsers.getInstance().setNickname("Seven");
            AtomicReference<Object> result = new AtomicReference<>();
            MRGSMyGames.getInstance().login(game, new MRGSLoginCallback() {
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
            System.out.println("[mygames] login result: " + result.get());

            System.out.println("[mygames] openHub " + page + " placement " + placement);
            MRGSMyGames.getInstance().openHub(new MRGSMyGamesHubPage(page), placement);
            MyGamesSession.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Uri url = intent.getData();
            System.out.println("[mygames] browser opens: " + intent.getAction() + " " + url);
            for (String name : url.getQueryParameterNames()) {
                System.out.println("[mygames]   " + name + " = " + url.getQueryParameter(name));
            }
        }
    }
}
