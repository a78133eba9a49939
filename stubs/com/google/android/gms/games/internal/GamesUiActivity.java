/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.games.request.GameRequest;

import java.util.ArrayList;
import java.util.List;

import server.PlayGamesServer;

/**
 * The games service's screens: achievements, leaderboards, the request inbox (the player accepts
 * every request it shows) and sending a request (the player picks every friend). Each lists what
 * it shows and finishes with its result.
 */
public class GamesUiActivity extends Activity {
    public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_REQUEST_INBOX";
    public static final String ACTION_SEND_REQUEST = "com.google.android.gms.games.SEND_REQUEST";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.games.REQUEST_IDS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayGamesServer server = PlayGamesServer.get();
        String me = server.deviceAccount();
        String action = String.valueOf(getIntent().getAction());
        List<String> lines = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        if (action.equals(ACTION_ACHIEVEMENTS)) {
            lines.add("Achievements");
            for (PlayGamesServer.AchievementDef a : server.achievements()) {
                if (server.revealed(me, a.id)) {
                    lines.add(a.name + (server.unlocked(me, a.id) ? " (unlocked)" : a.totalSteps > 0 ? " " + server.steps(me, a.id) + "/" + a.totalSteps : ""));
                }
            }
        } else if (action.equals(ACTION_LEADERBOARDS)) {
            lines.add("Leaderboards");
            lines.addAll(server.leaderboards().values());
        } else if (action.equals(ACTION_INBOX)) {
            lines.add("Requests");
            for (PlayGamesServer.RequestRecord r : server.inbox(me)) {
                lines.add((r.type == GameRequest.TYPE_GIFT ? "Gift from " : "Wish from ") + server.displayName(r.senderId));
                ids.add(r.id);
            }
        } else if (action.equals(ACTION_SEND_REQUEST)) {
            int type = getIntent().getIntExtra("type", GameRequest.TYPE_GIFT);
            lines.add((type == GameRequest.TYPE_GIFT ? "Send a gift: " : "Ask for: ") + getIntent().getStringExtra("description"));
            for (String friend : new java.util.TreeSet<>(server.friends(me))) {
                ids.add(server.sendRequest(me, friend, type, getIntent().getByteArrayExtra("payload"),
                        getIntent().getIntExtra("lifetime", 7)).id);
                lines.add("to " + server.displayName(friend));
            }
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String line : lines) {
            TextView text = new TextView(this);
            text.setText(line);
            layout.addView(text);
        }
        setContentView(layout);
        boolean answered = !(action.equals(ACTION_INBOX) || action.equals(ACTION_SEND_REQUEST)) || !ids.isEmpty();
        setResult(answered ? RESULT_OK : RESULT_CANCELED, new Intent().putStringArrayListExtra(EXTRA_REQUEST_IDS, ids));
        // Every screen finishes inside onCreate, so the caller gets its result at once, and the
        // inbox and send requests are handled as the screen opens; the service's own screens stay
        // up until the player chooses or backs out.
        finish();
    }
}
