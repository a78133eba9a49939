/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener {
    void onRequestReceived(GameRequest request);

    void onRequestRemoved(String requestId);
}
