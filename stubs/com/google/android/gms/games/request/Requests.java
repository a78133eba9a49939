/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.internal.GamesApiClient;
import com.google.android.gms.games.internal.GamesUiActivity;
import com.google.android.gms.games.internal.ResultFuture;

import java.util.ArrayList;
import java.util.List;

import server.PlayGamesServer;

public class Requests {
    public static final int REQUEST_DIRECTION_INBOUND = 0;
    public static final int SORT_ORDER_EXPIRING_SOON_FIRST = 0;
    public static final int OUTCOME_SUCCESS = 0;
    public static final int OUTCOME_FAILURE = 1;

    public interface LoadRequestsResult extends Releasable, Result {
        GameRequestBuffer getRequests(int type);
    }

    public interface UpdateRequestsResult extends Releasable, Result {
        int getRequestOutcome(String requestId);
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        GamesApiClient.player(client);
        return new Intent(GamesUiActivity.ACTION_INBOX).setClass(client.getContext(), GamesUiActivity.class);
    }

    /**
     * The icon argument is ignored; the service's send screen shows it.
     */
    public Intent getSendIntent(GoogleApiClient client, int type, byte[] payload, int requestLifetimeDays, Bitmap icon, String description) {
        GamesApiClient.player(client);
        return new Intent(GamesUiActivity.ACTION_SEND_REQUEST).setClass(client.getContext(), GamesUiActivity.class)
                .putExtra("type", type).putExtra("payload", payload).putExtra("lifetime", requestLifetimeDays).putExtra("description", description);
    }

    /** The requests that the player accepted in the inbox screen. */
    public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response) {
        ArrayList<GameRequest> out = new ArrayList<>();
        ArrayList<String> ids = response == null ? null : response.getStringArrayListExtra(GamesUiActivity.EXTRA_REQUEST_IDS);
        for (String id : ids == null ? new ArrayList<String>() : ids) {
            PlayGamesServer.RequestRecord r = PlayGamesServer.get().request(id);
            if (r != null) {
                out.add(new GameRequest(r));
            }
        }
        return out;
    }

    public PendingResult<UpdateRequestsResult> acceptRequest(GoogleApiClient client, final String requestId) {
        final String me = GamesApiClient.player(client);
        return new ResultFuture<>(() -> {
            PlayGamesServer.RequestRecord r = PlayGamesServer.get().request(requestId);
            final boolean ok = r != null && r.recipientId.equals(me) && !r.accepted && r.expires > System.currentTimeMillis();
            if (ok) {
                r.accepted = true;
            }
            return new UpdateRequestsResult() {
                @Override
                public int getRequestOutcome(String id) {
                    return ok && id.equals(requestId) ? OUTCOME_SUCCESS : OUTCOME_FAILURE;
                }

                @Override
                public Status getStatus() {
                    return new Status(ok ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_REQUEST_UPDATE_PARTIAL_SUCCESS);
                }

                @Override
                public void release() {
                }
            };
        });
    }

    /**
     * requestDirection and sortOrder are ignored: this always loads the player's inbound requests
     * in the order the service's inbox gives them, where the client library also offers outbound
     * requests and other sort orders.
     */
    public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, final int types, int sortOrder) {
        final String me = GamesApiClient.player(client);
        return new ResultFuture<>(() -> {
            final List<PlayGamesServer.RequestRecord> inbox = PlayGamesServer.get().inbox(me);
            return new LoadRequestsResult() {
                @Override
                public GameRequestBuffer getRequests(int type) {
                    List<GameRequest> out = new ArrayList<>();
                    for (PlayGamesServer.RequestRecord r : inbox) {
                        if (r.type == type && (types & type) != 0) {
                            out.add(new GameRequest(r));
                        }
                    }
                    return new GameRequestBuffer(out);
                }

                @Override
                public Status getStatus() {
                    return new Status(GamesStatusCodes.STATUS_OK);
                }

                @Override
                public void release() {
                }
            };
        });
    }

    /** The listener hears, on the main thread, of each request sent to the player. */
    public void registerRequestListener(GoogleApiClient client, final OnRequestReceivedListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        // Only onRequestReceived is called; onRequestRemoved is never sent, unlike the service,
        // which also reports requests removed from the inbox.
        PlayGamesServer.get().listen(GamesApiClient.player(client), r -> main.post(() -> listener.onRequestReceived(new GameRequest(r))));
    }
}
