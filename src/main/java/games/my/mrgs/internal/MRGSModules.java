/*
 * Lists each optional SDK module as a display name and the fully qualified class that the core
 * checks for and creates by reflection; the declaration order is the order in which modules are
 * loaded and started.
 */
package games.my.mrgs.internal;

/**
 * The SDK's modules: each one's name and the class that the core loads when the build holds it.
 */
public enum MRGSModules {
    BILLING("MRGSBilling", "games.my.mrgs.billing.MRGSBillingModule"),
    ADVERTISING("MRGSAdvertising", "games.my.mrgs.advertising.internal.MRGSAdvertisingModule"),
    SHOWCASE("MRGSShowcase", "games.my.mrgs.showcase.internal.MRGSShowcaseModule"),
    MY_GAMES_SUPPORT("MRGSMyGamesSupport", "games.my.mrgs.support.MRGSMyGamesSupportModule"),
    UMP("MRGSUmp", "games.my.mrgs.ump.internal.MRGSUmpModule"),
    GDPR("MRGSGDPR", "games.my.mrgs.gdpr.internal.MRGSGDPRModule"),
    AUTHENTICATION("MRGSAuthentication", "games.my.mrgs.authentication.internal.MRGSAuthenticationModule"),
    NOTIFICATIONS("MRGSNotifications", "games.my.mrgs.notifications.internal.MRGSNotificationsModule");

    /**
     * Appears in the log message when a module's class exists but can't be created.
     */
    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
