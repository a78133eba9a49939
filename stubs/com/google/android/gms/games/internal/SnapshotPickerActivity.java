/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.games.snapshot.SnapshotMetadata;

import server.PlayGamesServer;

/**
 * The service's saved-games screen: the title, a button per saved game of the player (at most
 * "max"), and "New" when allowed. A pick returns the game's metadata, New returns the new-save
 * extra, back cancels. When the device's account has signed out meanwhile the screen answers
 * RESULT_RECONNECT_REQUIRED with no data.
 */
public class SnapshotPickerActivity extends Activity {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        layout.addView(title);
        PlayGamesServer server = PlayGamesServer.get();
        String me = GamesDevice.get().signedIn;
        int max = getIntent().getIntExtra("max", 5);
        for (String name : me == null ? java.util.List.<String>of() : server.snapshotNames(me)) {
            if (layout.getChildCount() > max) {
                break;
            }
            PlayGamesServer.SnapshotRecord r = server.snapshot(me, name);
            Button b = new Button(this);
            b.setText(name + ": " + r.description);
            b.setOnClickListener(v -> answer(RESULT_OK, new Intent().putExtra(EXTRA_SNAPSHOT_METADATA,
                    new SnapshotMetadata(name, r.description, r.modified, r.playedTime, r.progress))));
            layout.addView(b);
        }
        if (getIntent().getBooleanExtra("allowAdd", false)) {
            Button b = new Button(this);
            b.setText("New");
            b.setOnClickListener(v -> answer(RESULT_OK, new Intent().putExtra(EXTRA_SNAPSHOT_NEW, true)));
            layout.addView(b);
        }
        setContentView(layout);
    }

    private void answer(int code, Intent data) {
        String me = GamesDevice.get().signedIn;
        if (me == null || !me.equals(PlayGamesServer.get().deviceAccount())) {
            setResult(RESULT_RECONNECT_REQUIRED);
        } else {
            setResult(code, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
