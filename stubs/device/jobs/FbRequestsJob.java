/*
 * Job "fb-requests [MESSAGE]": logs in to Facebook (MRGSFacebook) as Ann, lists the game requests
 * she has received, then sends requests through the game request dialog: to the friends who do not
 * play yet (the dialog picks them), to Ben by name, and one that she closes with back (canceled
 * error).
 */
package device.jobs;

import android.app.Activity;

import device.Device;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.MRGSFacebook;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FbRequestsJob implements device.Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String message = args.length > 0 ? args[0] : "Come and play";
        try (FacebookSession session = new FacebookSession(game)) {
            MRGSFacebook facebook = MRGSFacebook.getInstance();
            System.out.println("[facebook] login: " + FacebookSession.login(game, Collections.emptyList(), true));

            AtomicReference<Object> requests = new AtomicReference<>();
            facebook.getGameRequests(new MRGSSocial.GameRequestCallback() {
                @Override
                public void onSuccess(MRGSList list) {
                    requests.set(list);
                }

                @Override
                public void onError(MRGSError error) {
                    requests.set(error);
                }
            });
            MyGamesSession.await(() -> requests.get() != null);
            System.out.println("[facebook] game requests received: " + requests.get());

            System.out.println("[facebook] request to the friends who do not play, the person sends it");
            AtomicReference<Object> result = request(game, message, null, true);
            FacebookSession.onDialog(Device.follow(game), "ok");
            MyGamesSession.await(() -> result.get() != null);
            System.out.println("[facebook] request result: " + result.get());

            System.out.println("[facebook] request to Ben, the person sends it");
            AtomicReference<Object> toBen = request(game, message, Collections.singletonList("100002"), false);
            FacebookSession.onDialog(Device.follow(game), "ok");
            MyGamesSession.await(() -> toBen.get() != null);
            System.out.println("[facebook] request result: " + toBen.get());
            System.out.println("[facebook] the service has: " + session.facebook.stored);

            System.out.println("[facebook] request, the person closes the dialog");
            AtomicReference<Object> closed = request(game, message, null, false);
            FacebookSession.back(Device.follow(game));
            MyGamesSession.await(() -> closed.get() != null);
            System.out.println("[facebook] request result: " + closed.get());
        }
    }

    private static AtomicReference<Object> request(Activity game, String message, List<String> friends, boolean notInGame) {
        AtomicReference<Object> result = new AtomicReference<>();
        MRGSFacebook.getInstance().sendGameRequest(game, "ZBS", message, friends, notInGame,
                new MRGSSocial.GameRequestResultCallback() {
                    @Override
                    public void onSuccess(List<String> users) {
                        result.set("sent to " + users);
                    }

                    @Override
                    public void onError(MRGSError error) {
                        result.set(error);
                    }
                });
        return result;
    }
}
