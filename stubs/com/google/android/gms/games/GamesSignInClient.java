/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.internal.GamesDevice;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import server.PlayGamesServer;

/**
 * Sign-in to the game with the device's account. isAuthenticated: the player signed in here
 * before and is still the device's account. signIn: the player (the device's account) agrees;
 * with no account on the device it ends unauthenticated.
 */
public class GamesSignInClient {
    GamesSignInClient(Activity activity) {
    }

    /** Answered by the device at once (it knows who signed in here). */
    public Task<AuthenticationResult> isAuthenticated() {
        String me = GamesDevice.get().signedIn;
        return Tasks.forResult(new AuthenticationResult(me != null && me.equals(PlayGamesServer.get().deviceAccount())));
    }

    public Task<AuthenticationResult> signIn() {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            device.signedIn = PlayGamesServer.get().deviceAccount();
            System.out.println("[play games] sign-in screen: " + (device.signedIn == null ? "no account on the device" : device.signedIn + " signs in"));
            return new AuthenticationResult(device.signedIn != null);
        });
    }

    /** A one-time code for the game's server (clientId), issued by the service for the player. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> PlayGamesServer.get().issueAuthCode(device.player(), serverClientId));
    }
}
