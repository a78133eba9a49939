/*
 * Helper functions for the Facebook module. They pick its configuration from explicit module
 * params or from external JSON settings, and turn a Graph user map into an MRGSUser. They also
 * build avatar, dialog, redirect and action URLs, and copy a Facebook token into an
 * MRGSAccessToken. Users and tokens are tagged with MRGSFacebook.SOCIAL_ID, and avatar URLs use
 * the same host and API version as GraphRequest.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.api.GraphRequest;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class FacebookUtils {

    private static final String J_FACEBOOK_APP_ID = "appId";
    private static final String J_ENABLE = "enable";
    private static final String J_FACEBOOK = "Facebook";

    private static final String J_USER_ID = "id";
    private static final String J_USER_NAME = "name";
    private static final String J_USER_FIRST_NAME = "first_name";
    private static final String J_USER_MIDDLE_NAME = "middle_name";
    private static final String J_USER_LAST_NAME = "last_name";
    private static final String J_USER_GENDER = "gender";
    private static final String J_USER_BIRTHDAY = "birthday";

    static MRGSFacebookAuthParams findFacebookParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> paramsSet,
                                                     Map<String, JSONObject> externalSettings) {
        // Explicitly supplied params take priority over external settings. If the key is present
        // but mapped to null, null is returned and the JSON is never consulted.
        if (paramsSet.containsKey(MRGSFacebookAuthParams.class)) {
            return (MRGSFacebookAuthParams) paramsSet.get(MRGSFacebookAuthParams.class);
        }
        JSONObject facebookSettings = externalSettings.get(J_FACEBOOK);
        return parseFacebook(facebookSettings);
    }

    static MRGSFacebookAuthParams parseFacebook(JSONObject settings) {
        // Missing settings, or an enable flag that is absent or false, turn Facebook off by
        // returning null. A missing appId becomes the empty string returned by optString.
        if (settings != null && settings.optBoolean(J_ENABLE, false)) {
            String appId = settings.optString(J_FACEBOOK_APP_ID);
            return MRGSFacebookAuthParams.init(appId);
        } else {
            return null;
        }
    }

    public static MRGSUser parseUser(MRGSMap m, boolean isGameLogin) {
        // A missing id falls back to "-1", and that value also goes into the avatar URL. Other
        // missing text fields become empty strings.
        String id = (String) m.get(J_USER_ID, "-1");

        return AuthUser.builder(id, MRGSFacebook.SOCIAL_ID)
                .withFirstName((String) m.get(J_USER_FIRST_NAME, ""))
                .withLastName((String) m.get(J_USER_LAST_NAME, ""))
                .withMiddleName((String) m.get(J_USER_MIDDLE_NAME, ""))
                .withFullName((String) m.get(J_USER_NAME, ""))
                .withBirthDate(parseBirthday(m))
                .withGender((String) m.get(J_USER_GENDER, ""))
                .withAvatarUrl(getAvatarUrl(id, isGameLogin))
                .build();
    }

    static String parseBirthday(MRGSMap m) {
        String birthday = (String) m.get(J_USER_BIRTHDAY, null);
        if (MRGSStringUtils.isEmpty(birthday)) {
            return "";
        }
        // Converts month-first input to day-first output, so "07/15/1990" becomes "15.07.1990". A
        // missing birthday, or any parse failure, yields an empty string, and the failure is
        // logged.
        SimpleDateFormat inFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        try {
            Date date = inFormat.parse(birthday);
            SimpleDateFormat outFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            return date != null ? outFormat.format(date) : "";
        } catch (Exception e) {
            MRGSLog.error("FacebookUtils#parseBirthday failed: " + e);
            return "";
        }
    }

    public static String getAvatarUrl(String fbid, boolean isGameLogin) {
        return getAvatarUrl(fbid, 0, 0, isGameLogin);
    }

    public static String getAvatarUrl(String fbid, int width, int height, boolean isGameLogin) {
        String host = GraphRequest.getHost(isGameLogin);
        // The query is left out only when both sizes are 0. For example, id "123" with no game
        // login and no host override gives DEFAULT_URL/v19.0/123/picture, while 100 by 50 appends
        // ?width=100&height=50. If only one size is non-zero, both are still written.
        return width == 0 && height == 0 ?
                String.format(Locale.US, "%s/%s/%s/picture", host, GraphRequest.GRAPH_API_VERSION, fbid) :
                String.format(Locale.US, "%s/%s/%s/picture?width=%d&height=%d", host,
                        GraphRequest.GRAPH_API_VERSION, fbid, width, height);
    }

    /** The dialogs' pages; the property points them at a stand-in. */
    public static String getDialogUrl() {
        return System.getProperty("zbs.facebook.dialog.url", "https://m.facebook.com/dialog/");
    }

    public static String getRedirectUrl(String appId) {
        return "fb" + appId + "://authorize";
    }

    public static String getActionViewUrl(String appId) {
        return "fbconnect://cct." + appId;
    }

    /**
     * Copies the access token, expiry and granted scopes into a generic token tagged with the
     * Facebook social id.
     */
    public static MRGSAccessToken toMRGSToken(Token token) {
        return AuthToken.builder(MRGSFacebook.SOCIAL_ID)
                .withAccessToken(token.getAccessToken())
                .withExpirationDate(token.getExpireDate())
                .withGrantedScopes(token.getGrantedScope())
                .build();
    }

    private FacebookUtils() {
    }
}
