/*
 * Carries what the game starts the SDK with. The app id, secret and platform are fixed at
 * creation, while the debuggable flag and the billing substitution can be changed afterwards. The
 * static init methods make instances and check the credentials.
 */
package games.my.mrgs;

/**
 * What the game starts the SDK with: app id and secret, the platform, and options.
 */
public class MRGServiceParams {
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    private boolean debuggable;
    private String billingSubstitution;

    /**
     * Protected so subclasses can extend it. Unlike init, it does no checks.
     */
    protected MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    public static MRGServiceParams init(String appId, String appSecret) {
        return init(appId, appSecret, MRGSPlatform.ANDROID);
    }

    public static MRGServiceParams init(String appId, String appSecret, MRGSPlatform platform) {
        // Both credentials must be non-empty, or an IllegalArgumentException is thrown before
        // anything is made.
        if (appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            throw new IllegalArgumentException("appId and appSecret cannot be empty");
        }
        // A null platform falls back to ANDROID, so params made through init never return a null
        // platform.
        return new MRGServiceParams(appId, appSecret, platform == null ? MRGSPlatform.ANDROID : platform);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    /** The name of a billing that replaces the platform's own (e.g. MyGames billing). */
    public String getBillingSubstitution() {
        return billingSubstitution;
    }

    public void setBillingSubstitution(String billingSubstitution) {
        this.billingSubstitution = billingSubstitution;
    }

    @Override
    public String toString() {
        // The secret is not part of the text, so logging the params does not show it.
        return "MRGServiceParams{appId=" + appId + ", platform=" + platform + ", debuggable=" + debuggable + "}";
    }
}
