/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * The games service on this machine: the local player, achievements and leaderboards are kept in
 * the app's shared preferences "gamecircle". The service is ready once an activity is given.
 */
public class AmazonGamesClient {
    private static AmazonGamesClient sInstance;

    private final Activity mActivity;
    private final EnumSet<AmazonGamesFeature> mFeatures;
    private PopUpLocation mPopUpLocation = PopUpLocation.BOTTOM_CENTER;
    private boolean mReleased;

    private AmazonGamesClient(Activity activity, EnumSet<AmazonGamesFeature> features) {
        mActivity = activity;
        mFeatures = EnumSet.copyOf(features == null ? EnumSet.noneOf(AmazonGamesFeature.class) : features);
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
        Handler main = new Handler(Looper.getMainLooper());
        if (activity == null) {
            main.post(() -> callback.onServiceNotReady(AmazonGamesStatus.CANNOT_INITIALIZE));
            return;
        }
        release();
        final AmazonGamesClient client = new AmazonGamesClient(activity, features);
        sInstance = client;
        main.post(() -> callback.onServiceReady(client));
    }

    public static void release() {
        if (sInstance != null) {
            sInstance.mReleased = true;
            sInstance = null;
        }
    }

    public AchievementsClient getAchievementsClient() {
        return new AchievementsClient(this);
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return new LeaderboardsClient(this);
    }

    public PlayerClient getPlayerClient() {
        return new PlayerClient(this);
    }

    public void setPopUpLocation(PopUpLocation location) {
        mPopUpLocation = location;
    }

    public boolean isReady() {
        return !mReleased;
    }

    /** Ready and initialized with the feature. */
    public boolean serves(AmazonGamesFeature feature) {
        return !mReleased && mFeatures.contains(feature);
    }

    public SharedPreferences store() {
        return mActivity.getApplicationContext().getSharedPreferences("gamecircle", Context.MODE_PRIVATE);
    }

    /** The player of this device, made on first use. */
    public Player localPlayer() {
        SharedPreferences store = store();
        String id = store.getString("player.id", null);
        if (id == null) {
            id = "amzn1.player." + UUID.randomUUID();
            store.edit().putString("player.id", id).putString("player.alias", "Player " + id.substring(13, 17)).apply();
        }
        return new Player(id, store.getString("player.alias", ""), "");
    }

    /** Shows an overlay: a dialog titled title listing lines. */
    public void showOverlay(String title, List<String> lines) {
        mActivity.runOnUiThread(() -> new AlertDialog.Builder(mActivity).setTitle(title)
                .setItems(lines.toArray(new String[0]), null).show());
    }

    /** Shows a pop-up (a toast) at the pop-up location. */
    public void popUp(String text) {
        mActivity.runOnUiThread(() -> {
            Toast toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT);
            String name = mPopUpLocation.name();
            int vertical = name.startsWith("TOP") ? Gravity.TOP : Gravity.BOTTOM;
            int horizontal = name.endsWith("LEFT") ? Gravity.LEFT : name.endsWith("RIGHT") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
            toast.setGravity(vertical | horizontal, 0, 0);
            toast.show();
        });
    }
}
