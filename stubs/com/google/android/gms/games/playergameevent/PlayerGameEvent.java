/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.playergameevent;

/** An event of the game (its id) that happened a number of times. */
public class PlayerGameEvent {
    private final String mEventName;
    private final long mIncrement;

    public PlayerGameEvent(String eventName, long increment) {
        mEventName = eventName;
        mIncrement = increment;
    }

    public String getEventName() {
        return mEventName;
    }

    public long getIncrement() {
        return mIncrement;
    }
}
