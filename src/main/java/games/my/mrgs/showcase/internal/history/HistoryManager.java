package games.my.mrgs.showcase.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.data.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The history of shown campaigns and sliders, kept in the app's preferences: per entry the number
 * of shows and the time of the last one ("shows:time" under "type.id").
 */
public final class HistoryManager {
    private static final String PREFS = "games.my.mrgs.showcase.history";
    private static final HistoryManager instance = new HistoryManager();

    private HistoryManager() {
    }

    public static HistoryManager getInstance() {
        return instance;
    }

    public void saveCampaign(Campaign campaign) {
        save(ShowedAdvert.CAMPAIGN, campaign.getId());
    }

    public void saveRoller(String rollerId) {
        save(ShowedAdvert.ROLLER, rollerId);
    }

    /** Every entry, campaigns and sliders, in the order of their keys. */
    public List<ShowedAdvert> getShowedAdverts() {
        List<ShowedAdvert> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : new TreeMap<>(prefs().getAll()).entrySet()) {
            String key = e.getKey();
            String[] value = String.valueOf(e.getValue()).split(":");
            int dot = key.indexOf('.');
            out.add(new ShowedAdvert(key.substring(0, dot), key.substring(dot + 1),
                    Integer.parseInt(value[0]), Long.parseLong(value[1])));
        }
        return out;
    }

    private synchronized void save(String type, String id) {
        SharedPreferences prefs = prefs();
        String key = type + "." + id;
        String old = prefs.getString(key, null);
        int shows = old != null ? Integer.parseInt(old.split(":")[0]) + 1 : 1;
        prefs.edit().putString(key, shows + ":" + System.currentTimeMillis()).apply();
    }

    private static SharedPreferences prefs() {
        return MRGService.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
