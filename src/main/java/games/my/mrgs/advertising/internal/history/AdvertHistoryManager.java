package games.my.mrgs.advertising.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The campaigns shown, with when each was last shown; the cross-promo check sends them so that the
 * server can choose another.
 */
public final class AdvertHistoryManager {
    private static final String PREFS = "games.my.mrgs.advertising.history";
    private static final String KEY = "shown";
    private static final AdvertHistoryManager INSTANCE = new AdvertHistoryManager();

    private AdvertHistoryManager() {
    }

    public static AdvertHistoryManager getInstance() {
        return INSTANCE;
    }

    public synchronized void saveCampaign(MRGSAdvertisingCampaign campaign) {
        JSONObject shown = getShowedAdverts();
        try {
            shown.put(campaign.getId(), System.currentTimeMillis() / 1000);
        } catch (JSONException ignored) {
        }
        prefs().edit().putString(KEY, shown.toString()).apply();
    }

    /** {campaign id: unix time of its last show}. */
    public synchronized JSONObject getShowedAdverts() {
        try {
            return new JSONObject(prefs().getString(KEY, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs() {
        return MRGService.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
