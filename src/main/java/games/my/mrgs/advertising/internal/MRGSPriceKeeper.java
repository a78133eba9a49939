/*
 * Keeps each impression URL's price as a JSON {"price","currency"} string in private
 * SharedPreferences, through one shared instance. prepare must run first: until then addPrice and
 * removePrice do nothing. Adding a price for a URL already stored replaces the old one.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The prices of ads loaded through other SDKs, by impression URL, from loading until the ad opens;
 * kept on the device.
 */
final class MRGSPriceKeeper {
    private static final String PREFS = "games.my.mrgs.advertising.prices";
    private static final MRGSPriceKeeper INSTANCE = new MRGSPriceKeeper();

    /**
     * Null until prepare sets it; every method reads it under the instance lock.
     */
    private SharedPreferences prefs;

    static MRGSPriceKeeper getInstance() {
        return INSTANCE;
    }

    synchronized void prepare(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized void addPrice(double price, String currency, String impressionUrl) {
        if (prefs == null || impressionUrl == null) {
            return;
        }
        try {
            // JSONObject.put throws JSONException for a NaN or infinite price, so such a price is
            // dropped and nothing is stored.
            String value = new JSONObject().put("price", price).put("currency", currency).toString();
            prefs.edit().putString(impressionUrl, value).apply();
        } catch (JSONException ignored) {
        }
    }

    synchronized void removePrice(String impressionUrl) {
        if (prefs != null && impressionUrl != null) {
            prefs.edit().remove(impressionUrl).apply();
        }
    }
}
