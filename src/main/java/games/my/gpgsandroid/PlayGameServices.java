/*
 * Bridges Unity to Google Play Games sign-in. signIn moves to the UI thread of the current Unity
 * activity and checks whether the player is already authenticated. If not, it falls back to an
 * interactive sign-in, and then fetches the current player's id. The outcome goes to the one
 * static callback set through setCallbacks: Success with the player id, or Fail. If no callback is
 * registered, the outcome is dropped. The Play Games SDK must be initialized through initializeSdk
 * before signIn runs, and both use the activity held in UnityPlayer.currentActivity.
 */
package games.my.gpgsandroid;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.PlayersClient;
import com.unity3d.player.UnityPlayer;

public class PlayGameServices {

    public interface SignInCallback
    {
        void Success(String playerId);
        void Fail();
    }

    private static final String LOG_TAG = "PlayGameServices";

    /**
     * Shared by every sign-in run; setCallbacks replaces any earlier callback, and setting null
     * silences later results.
     */
    private static SignInCallback sSignInCallback;

    private static Activity unityPlayerActivity() {
        return UnityPlayer.currentActivity;
    }

    public static void initializeSdk(){
        PlayGamesSdk.initialize(unityPlayerActivity());
    }

    public static void setCallbacks(SignInCallback callback) {
        sSignInCallback = callback;
    }

    private static void signInSuccess(final String userId) {
        if (sSignInCallback != null) {
            sSignInCallback.Success(userId);
        }
    }

    private static void signInFail() {
        if (sSignInCallback != null) {
            sSignInCallback.Fail();
        }
    }

    private static void checkLastSignedInAccount() {
        Log.d(LOG_TAG, "Checking last signed in account");
        GamesSignInClient client = PlayGames.getGamesSignInClient(unityPlayerActivity());
        // A check task that itself fails is treated like "not authenticated", so it leads to the
        // interactive flow rather than straight to Fail.
        client.isAuthenticated().addOnCompleteListener(isSignedInTask -> {
            if (isSignedInTask.isSuccessful() && isSignedInTask.getResult().isAuthenticated()) {
                retrievePlayer();
            } else {
                interactiveSignIn();
            }
        });

    }

    private static void interactiveSignIn() {
        Log.d(LOG_TAG, "Start interactive sign in");
        GamesSignInClient client = PlayGames.getGamesSignInClient(unityPlayerActivity());
        client.signIn().addOnCompleteListener(isSignedInTask -> {
            if (isSignedInTask.isSuccessful() && isSignedInTask.getResult().isAuthenticated()) {
                Log.d(LOG_TAG, "Interactive sign in success");
                retrievePlayer();
            } else {
                Log.d(LOG_TAG, "Interactive sign in failed");
                signInFail();
            }
        } );
    }

    private static void retrievePlayer() {
        Log.d(LOG_TAG, "Retrieving Player");
        // Unity may have no current activity at this point; reporting Fail here means the callback
        // still receives an outcome.
        if (unityPlayerActivity() == null) {
            Log.d(LOG_TAG, "unityPlayerActivity() = null, playerID retrieval is unavailable!");
            signInFail();
            return;
        }

        PlayersClient playersClient = PlayGames.getPlayersClient(unityPlayerActivity());
        playersClient.getCurrentPlayer().addOnCompleteListener(getPlayerTask -> {
            if (getPlayerTask.isSuccessful()) {
                try {
                    // getResult(ApiException.class) rethrows an API failure stored in the task as
                    // a checked exception, which the catch below turns into Fail.
                    String playerId = getPlayerTask.getResult(ApiException.class).getPlayerId();
                    Log.d(LOG_TAG, "Player id " + playerId);
                    signInSuccess(playerId);
                } catch (ApiException e) {
                    Log.e(LOG_TAG, "Error getting player.", e);
                    signInFail();
                }
            } else {
                Log.d(LOG_TAG, "Error when trying to get the current player", getPlayerTask.getException());
                signInFail();
            }

        });
    }

    public static void signIn() {
        // Both Play Games clients are created from the activity and the sign-in starts there, so
        // the check runs on that activity's UI thread.
        unityPlayerActivity().runOnUiThread(PlayGameServices::checkLastSignedInAccount);
    }
}
