/*
 * Resets the state that the GDPR and COPPA tests share, so each test starts from the same point.
 * It resets MRGSGDPR, calls MRGServiceImpl's private reset by reflection, and empties the remote
 * config. It then clears CountryFetcher's cached country and AgreementCenter's instance, and sets
 * the locale to US.
 */
package games.my.mrgs.gdpr;

import games.my.mrgs.gdpr.internal.AgreementCenter;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

/** Puts the singletons back between tests: the facade, the SDK, its config, the cached country, the locale. */
public final class GdprTests {
    private GdprTests() {
    }

    public static void resetAll() throws Exception {
        MRGSGDPR.reset();
        // reset is private and static, so it is found and invoked by reflection with a null
        // target.
        Method reset = MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
        MRGSRemoteConfig.getInstance().update(new JSONObject());
        // country belongs to the object in INSTANCE, so both fields are opened and the country is
        // set to null on that object.
        Field instance = CountryFetcher.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        Field country = CountryFetcher.class.getDeclaredField("country");
        country.setAccessible(true);
        country.set(instance.get(null), null);
        Field agreementCenter = AgreementCenter.class.getDeclaredField("instance");
        agreementCenter.setAccessible(true);
        agreementCenter.set(null, null);
        // US is the locale the tests assume at start, so a test that changed it, as GdprRulesTest
        // does, does not carry it over.
        Locale.setDefault(Locale.US);
    }
}
