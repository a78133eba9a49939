/*
 * Holds an immutable snapshot of a configuration JSON object, read once through the
 * package-private factory from. Missing or mistyped keys fall back to org.json defaults: empty
 * strings, zero, false, and null for the nested showcase and ironSource configs. The two GDPR
 * values have their own default instead. The JSON text itself is also kept for later use.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public final class MRGSConfig {
    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_MY_TRACKER_SDK = "mytrackerSDK";
    private static final String J_TEST_PROJECT = "testProject";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_SHOWCASE = "showcase";
    private static final String J_NOTIFICATIONS_LOGS = "sendNotificationsLogs";
    private static final String J_SUPPORT_CENTRIFUGE = "supportCentrifuge";
    private static final String J_REST_ATTEMPTS_ON_SUBSCRIBE = "restAttemptsOnSubscribe";
    private static final String J_IRON_SOURCE_ADAPTER = "ironSourceAdapter";

    /**
     * Used by the constructor when the key is missing or cannot be read as an int; gdprDate
     * defaults to the same value.
     */
    static final int DEFAULT_GDPR_VERSION = 1591736400;
    static final int DEFAULT_GDPR_DATE = 1591736400;

    /**
     * Serialized from the input object after all fields are read.
     */
    private final String originalJson;

    private final String bundleId;
    private final String externId;
    private final int gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocalForMyGames;
    private final String myTrackerApiKey;
    private final int platformNum;
    private final String platformTitle;
    private final boolean isTestProject;
    private final ShowcaseConfig showcaseConfig;
    private final boolean sendNotificationsLogs;
    private final boolean supportCentrifuge;
    private final boolean restAttemptsOnSubscribe;
    private final IronSourceAdapterConfig ironSourceAdapterConfig;

    /**
     * Package-private, so only code in this package can build a config from JSON.
     */
    @NonNull
    static MRGSConfig from(@NonNull JSONObject json) {
        return new MRGSConfig(json);
    }

    private MRGSConfig(@NonNull JSONObject json) {
        // optString yields an empty string, not null, when the key is missing.
        bundleId = json.optString(J_BUNDLE_ID);
        externId = json.optString(J_EXTERN_ID);
        gdprDate = json.optInt(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        gdprVersion = json.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // Only the value 1 enables this; a missing key reads as 0 and disables it.
        shouldUseLocalForMyGames = json.optInt(J_MY_GAMES_LOCALE) == 1;
        myTrackerApiKey = json.optString(J_MY_TRACKER_SDK);
        // Reads as 0 when the key is missing or not numeric.
        platformNum = json.optInt(J_PLATFORM_NUM);
        platformTitle = json.optString(J_PLATFORM_TITLE);
        // optBoolean gives false when the key is missing, and it also accepts the strings "true"
        // and "false".
        isTestProject = json.optBoolean(J_TEST_PROJECT);
        JSONObject showcase = json.optJSONObject(J_SHOWCASE);
        // Null when the key is absent or not an object, so getShowcaseConfig can return null.
        showcaseConfig = showcase != null ? new ShowcaseConfig(showcase) : null;
        sendNotificationsLogs = json.optBoolean(J_NOTIFICATIONS_LOGS);
        supportCentrifuge = json.optBoolean(J_SUPPORT_CENTRIFUGE);
        restAttemptsOnSubscribe = json.optBoolean(J_REST_ATTEMPTS_ON_SUBSCRIBE);
        JSONObject ironSource = json.optJSONObject(J_IRON_SOURCE_ADAPTER);
        // Null under the same conditions as showcaseConfig, so getIronSourceAdapterConfig callers
        // must check for it.
        ironSourceAdapterConfig = ironSource != null ? new IronSourceAdapterConfig(ironSource) : null;
        originalJson = json.toString();
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getExternId() {
        return externId;
    }

    public int getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    public boolean shouldUseLocalForMyGames() {
        return shouldUseLocalForMyGames;
    }

    public String getMyTrackerApiKey() {
        return myTrackerApiKey;
    }

    public int getPlatformNum() {
        return platformNum;
    }

    public String getPlatformTitle() {
        return platformTitle;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    public boolean isSendNotificationsLogsEnable() {
        return sendNotificationsLogs;
    }

    public boolean isSupportCentrifugeEnable() {
        return supportCentrifuge;
    }

    public boolean canRestAttemptsOnSubscribe() {
        return restAttemptsOnSubscribe;
    }

    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        return ironSourceAdapterConfig;
    }
}
