package games.my.mrgs.gdpr.internal;

import android.content.Context;

import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

/**
 * The agreement's current version and date: the server's config ("gdprVersion", "gdprDate") once
 * it came, else the version that the SDK ships with.
 */
public class VersionHandler {
    static final int DEFAULT_VERSION = 1591736400;

    public VersionHandler(Context context) {
    }

    public int getAgreementVersion() {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        return config != null ? config.getGdprVersion() : DEFAULT_VERSION;
    }

    public int getGDPRTime() {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        return config != null ? config.getGdprDate() : DEFAULT_VERSION;
    }
}
