/*
 * Job "fb-share": logs in to Facebook (MRGSFacebook), then shares the app's link through the share
 * dialog: sent to the friends shown (success), then a dialog closed with back (canceled error).
 */
package device.jobs;

import android.app.Activity;

import device.Device;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.MRGSFacebook;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class FbShareJob implements device.Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        try (FacebookSession session = new FacebookSession(game)) {
            System.out.println("[facebook] login: " + FacebookSession.login(game, Collections.emptyList(), true));

            System.out.println("[facebook] share, the person sends it");
            AtomicReference<Object> result = share(game);
            FacebookSession.onDialog(Device.follow(game), "ok");
            MyGamesSession.await(() -> result.get() != null);
            System.out.println("[facebook] share result: " + result.get());
            System.out.println("[facebook] the service has: " + session.facebook.stored);

            System.out.println("[facebook] share, the person closes the dialog");
            AtomicReference<Object> closed = share(game);
            FacebookSession.back(Device.follow(game));
            MyGamesSession.await(() -> closed.get() != null);
            System.out.println("[facebook] share result: " + closed.get());
        }
    }

    private static AtomicReference<Object> share(Activity game) {
        AtomicReference<Object> result = new AtomicReference<>();
        MRGSFacebook.getInstance().share(game, new MRGSSocial.ShareCallback() {
            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        });
        return result;
    }
}
