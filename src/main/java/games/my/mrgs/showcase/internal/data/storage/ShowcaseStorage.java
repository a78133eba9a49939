/*
 * Keeps sliders in a private preference file as JSON strings. On save a RollerAds is cut down to
 * ids through the entity classes, and on read a RollerAds is rebuilt from them. The last loaded
 * slider and its save time sit under fixed keys, while each shown slider sits under "showed." plus
 * its id, so every id has a single entry that a later save replaces. A stored version number
 * guards the format, and updateStorage wipes the file when it differs. Writes go through apply, so
 * they reach the disk asynchronously.
 */
package games.my.mrgs.showcase.internal.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.RollerAds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Keeps, across sessions, the slider last loaded (with the time it was saved) and, per slider id,
 * the slider as it was when last shown. Only ids and recipient ids are kept.
 */
public final class ShowcaseStorage {
    private static final String PREFS = "games.my.mrgs.showcase";
    private static final int VERSION = 1;
    private static final String KEY_VERSION = "version";
    private static final String KEY_LAST_LOADED = "lastLoaded";
    private static final String KEY_TIMESTAMP = "lastLoadedTimestamp";
    private static final String KEY_SHOWED = "showed.";

    private final SharedPreferences prefs;

    public ShowcaseStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Drops what an older version of the storage wrote. */
    public void updateStorage() {
        // A missing version reads as 0, so a fresh file or one written without the key is cleared
        // as well: stored 0 against VERSION 1 clears the file and writes 1.
        if (prefs.getInt(KEY_VERSION, 0) != VERSION) {
            prefs.edit().clear().putInt(KEY_VERSION, VERSION).apply();
        }
    }

    /** Saves the slider and the time now. */
    public void saveLastLoadedRollerAds(RollerAds rollerAds) {
        String json = toJson(rollerAds);
        if (json != null) {
            // When serialization fails nothing is written, and any slider and time saved earlier
            // stay in place.
            prefs.edit().putString(KEY_LAST_LOADED, json).putLong(KEY_TIMESTAMP, System.currentTimeMillis()).apply();
        }
    }

    @Nullable
    public RollerAds readLastLoadedRollerAds() {
        return read(KEY_LAST_LOADED);
    }

    /** When the last loaded slider was saved, 0 when none was. */
    public long readTimestamp() {
        return prefs.getLong(KEY_TIMESTAMP, 0L);
    }

    public void clearLastLoadedRollerAds() {
        // Both keys are removed together, so readTimestamp returns 0 again.
        prefs.edit().remove(KEY_LAST_LOADED).remove(KEY_TIMESTAMP).apply();
    }

    public void saveShowedRollerAds(@Nullable RollerAds rollerAds) {
        // A null slider, or one that fails to serialize, writes nothing and leaves any entry
        // already stored under its id.
        String json = rollerAds != null ? toJson(rollerAds) : null;
        if (json != null) {
            prefs.edit().putString(KEY_SHOWED + rollerAds.getId(), json).apply();
        }
    }

    @Nullable
    public RollerAds readShowedRollerAds(String id) {
        return read(KEY_SHOWED + id);
    }

    public void reset() {
        // Unlike updateStorage, this clears the file unconditionally. It then writes the version
        // back so that the next updateStorage call keeps the empty file.
        prefs.edit().clear().putInt(KEY_VERSION, VERSION).apply();
    }

    @Nullable
    private RollerAds read(String key) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        // Unreadable JSON is logged and returned as null, the same result as an absent key.
        try {
            return new RollerAds(RollerAdsEntity.fromJson(json));
        } catch (JSONException e) {
            MRGSLog.error("ShowcaseStorage couldn't read " + key, e);
            return null;
        }
    }

    @Nullable
    private static String toJson(RollerAds rollerAds) {
        // Only each campaign's id and recipient id are copied; nothing else the Campaign holds is
        // stored.
        List<CampaignEntity> campaigns = new ArrayList<>();
        for (Campaign c : rollerAds.getCampaigns()) {
            campaigns.add(new CampaignEntity(c.getId(), c.getRecipientId()));
        }
        try {
            return new RollerAdsEntity(rollerAds.getId(), campaigns).toJson();
        } catch (JSONException e) {
            MRGSLog.error("ShowcaseStorage couldn't save slider " + rollerAds.getId(), e);
            return null;
        }
    }
}
