/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

import server.PlayGamesServer;

/** A request as the service holds it: its state is read from the service each time. */
public class GameRequest {
    public static final int TYPE_GIFT = 1;
    public static final int TYPE_WISH = 2;

    private final PlayGamesServer.RequestRecord mRecord;

    public GameRequest(PlayGamesServer.RequestRecord record) {
        mRecord = record;
    }

    public String getRequestId() {
        return mRecord.id;
    }

    public int getType() {
        return mRecord.type;
    }

    public byte[] getData() {
        return mRecord.data == null ? null : mRecord.data.clone();
    }

    public Player getSender() {
        return new Player(mRecord.senderId, PlayGamesServer.get().displayName(mRecord.senderId));
    }

    public long getCreationTimestamp() {
        return mRecord.created;
    }

    public long getExpirationTimestamp() {
        return mRecord.expires;
    }

    public boolean isConsumed(String playerId) {
        return mRecord.accepted && mRecord.recipientId.equals(playerId);
    }

    /** The items here hold their own values, so a frozen copy is the item itself. */
    public GameRequest freeze() {
        return this;
    }
}
