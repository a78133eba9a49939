/*
 * Builds the signed payment-page URL for a purchase and looks up the MyGames auth token from an
 * optional authentication module. makeMarketLink merges the market URL's own query parameters with
 * values from a params Bundle and adds a timestamp. It then formats the result as an HTTP query
 * and appends an md5 hash that getHash computes over that exact query string.
 * retrieveMyGamesAuthToken reaches the credentials provider only through reflection, after
 * checking that the class exists.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.Map;

public final class BillingUtils {

    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";
    private static final String NETWORK_MY_GAMES = "mygames";
    private static final String SOCIALS_PROVIDER = "games.my.mrgs.authentication.internal.CredentialsProvider";

    /**
     * Hashes the given string using md5.
     *
     * @param query The query to be hashed
     * @return A String representing the 128-bit hex of the digest.
     */
    private static String getHash(String query) {
        // The hashed text is the query, the decoded MRGSDefine value and the app secret joined by
        // '&'. The hash therefore depends on the exact parameter order and encoding produced by
        // formatForHTTP.
        String uncoded = String.format("%s&%s&%s",
                query,
                MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT),
                MRGSApplication.getInstance().getAppSecret());
        return MRGS.md5(uncoded);
    }

    /**
     * Creates url for payment on the market using the given parameters.
     *
     * @return The link to the payment page
     */
    @NonNull
    static String makeMarketLink(Bundle params) {
        String marketUrl = params.getString("market_url");
        String appId = params.getString("app_id");
        String userId = params.getString("user_id");
        String developerPayload = params.getString("developer_payload");
        String myGamesAuthToken = params.getString("mygames_auth_token");
        String deviceId = params.getString("device_id");
        String country = params.getString("country");
        String language = params.getString("language");
        String appVersionName = params.getString("app_version_name");
        String appVersionCode = params.getString("app_version_code");

        Uri uri = Uri.parse(marketUrl);

        MRGSMap paramsMap = new MRGSMap();
        // Query parameters already present in market_url are copied first, so they carry over into
        // the rebuilt, signed query.
        for (String param : uri.getQueryParameterNames()) {
            paramsMap.put(param, uri.getQueryParameter(param));
        }

        paramsMap.put("appId", appId);
        paramsMap.put("userId", userId);
        paramsMap.put("platform", "Android");
        // Optional values are added only when non-empty, so absent fields are left out of both the
        // URL and the hash.
        if (MRGSStringUtils.isNotEmpty(developerPayload)) {
            paramsMap.put("developerPayload", developerPayload);
        }
        if (MRGSStringUtils.isNotEmpty(myGamesAuthToken)) {
            paramsMap.put("mygamesAccessToken", myGamesAuthToken);
        }
        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            paramsMap.put("deviceId", deviceId);
        }
        if (MRGSStringUtils.isNotEmpty(country)) {
            paramsMap.put("country", country);
        }
        if (MRGSStringUtils.isNotEmpty(language)) {
            paramsMap.put("language", language);
        }
        if (MRGSStringUtils.isNotEmpty(appVersionName)) {
            paramsMap.put("appVersion", appVersionName);
        }
        if (MRGSStringUtils.isNotEmpty(appVersionCode)) {
            paramsMap.put("appBuild", appVersionCode);
        }
        // The Unix timestamp makes each generated link, and its hash, differ between calls.
        paramsMap.put("t", MRGS.timeUnix());

        String query = MRGS.formatForHTTP(paramsMap, null);
        String hash = getHash(query);

        // The original query is cut off because its parameters are already in paramsMap; keeping
        // it would repeat them. Example: market_url base?a=1 yields base?<query holding a=1 and
        // the added fields>&hash=<md5 of that query>.
        String url = marketUrl.split("\\?")[0];
        url += '?';
        url += query;
        url += "&hash=";
        url += hash;

        return url;
    }

    /**
     * @return The token of the user who authorized in MyGames.
     */
    @Nullable
    public static String retrieveMyGamesAuthToken() {
        // Any failure is swallowed and reported as null. This covers a missing class, a failed
        // cast, and an exception inside provider.get().
        try {
            if (MRGSReflection.isClassExists(SOCIALS_PROVIDER)) {
                @SuppressWarnings("unchecked")
                Provider<List<Map<String, String>>> provider = (Provider<List<Map<String, String>>>)
                        MRGSReflection.createDeclaredInstance(SOCIALS_PROVIDER).getOriginalInstance();
                if (provider != null) {
                    // Returns the token of the first credentials map whose network is mygames.
                    // Later matches are ignored, and no match gives null.
                    for (Map<String, String> credentials : provider.get()) {
                        if (NETWORK_MY_GAMES.equals(credentials.get(J_NETWORK))) {
                            return credentials.get(J_TOKEN);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

}
