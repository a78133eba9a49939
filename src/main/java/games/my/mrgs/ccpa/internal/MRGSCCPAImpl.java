/*
 * Singleton holding the CCPA preference. The preference and the country live in the "mrgsccpa"
 * preferences, reopened through MRGSSharedPreferences on every access. setCCPAUserPreference
 * stores the value, then pushes it to each available BasePrivacy adapter along with the last
 * activity given. isUnderCCPA checks against "US" the stored country, or, until
 * fetchCountryIfNeeded has stored one, the device locale's country.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.BasePrivacy;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Keeps the preference and the user's country (preferences "mrgsccpa"); a new preference is
 * handed to each privacy adapter whose library the app holds. CCPA applies in the US.
 */
public final class MRGSCCPAImpl extends MRGSCCPA {
    private static final String PREFS = "mrgsccpa";
    private static final String KEY_PREFERENCE = "preference";
    private static final String KEY_COUNTRY = "country";
    /**
     * Created eagerly, so getInstance never returns null and all callers share one state.
     */
    private static final MRGSCCPAImpl instance = new MRGSCCPAImpl();

    /**
     * Weak, so the singleton does not keep a destroyed activity alive. get() may then return null,
     * and that null is what the adapters receive.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public static MRGSCCPAImpl getInstance() {
        return instance;
    }

    private MRGSCCPAImpl() {
    }

    public void setActivity(Activity activity) {
        // A null argument keeps the previous activity rather than clearing it.
        if (activity != null) {
            this.activity = new WeakReference<>(activity);
        }
    }

    private SharedPreferences prefs() {
        return MRGSSharedPreferences.newInstance(MRGService.getAppContext(), PREFS);
    }

    @Override
    public int getCCPAUserPreference() {
        return prefs().getInt(KEY_PREFERENCE, SHARE);
    }

    @Override
    public void setCCPAUserPreference(int preference) {
        // The int is stored as given. The adapters below treat any value other than NOT_SHARE as
        // permission to share.
        prefs().edit().putInt(KEY_PREFERENCE, preference).apply();
        for (BasePrivacy privacy : BasePrivacy.available(activity.get())) {
            if (preference == NOT_SHARE) {
                privacy.preventShareData();
            } else {
                privacy.allowShareData();
            }
        }
    }

    @Override
    public boolean isUnderCCPA() {
        // Before a country is stored, the device locale decides: locale en_US gives true. After a
        // fetch stores "DE", the result is false.
        return "US".equals(prefs().getString(KEY_COUNTRY, Locale.getDefault().getCountry()));
    }

    /** Looks the country up once and keeps it. */
    public void fetchCountryIfNeeded() {
        // A stored country is never fetched again; reset clears it, so the next call fetches once
        // more.
        if (prefs().contains(KEY_COUNTRY)) {
            return;
        }
        CountryFetcher.fetchCountry(country -> {
            // A failed lookup (null) stores nothing, so a later call retries.
            if (country != null) {
                MRGSLog.vp("MRGSCCPA country: " + country.getCountry());
                prefs().edit().putString(KEY_COUNTRY, country.getCountry()).apply();
            }
        });
    }

    public void reset() {
        prefs().edit().clear().apply();
    }
}
