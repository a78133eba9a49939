package games.my.mrgs.authentication;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * The social features of a network (game requests, sharing) beside its sign-in, and the callbacks
 * that they answer through.
 */
public interface MRGSSocial {

    /** Opens the game request dialog for the friends given (or those picked on it). */
    void sendGameRequest(Activity activity, String title, String message, List<String> friends,
                         boolean notInGame, GameRequestResultCallback callback);

    /** The game requests that the user has received. */
    void getGameRequests(GameRequestCallback callback);

    /** Opens the share dialog. */
    void share(Activity activity, ShareCallback callback);

    interface GameRequestCallback {
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface GameRequestResultCallback {
        void onSuccess(List<String> users);

        void onError(MRGSError error);
    }

    interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }
}
