/*
 * Keeps one process-wide record of the app id, secret, version name, build number and session id.
 * start() fills them from the service params and the package manager. reset() clears only the id
 * and secret and leaves the version, build and session id as they were.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGServiceParams;

import java.util.UUID;

/**
 * The app's id, secret and version, set when the SDK starts; a new session id each start.
 */
public final class MRGSApplicationImpl extends MRGSApplication {
    private static final MRGSApplicationImpl instance = new MRGSApplicationImpl();

    private String appId;
    private String appSecret;
    private String version = "";
    private String build = "";
    /**
     * A session id exists even before start(), and every call to start() replaces it with a new
     * random UUID.
     */
    private String sessionId = UUID.randomUUID().toString();

    public static MRGSApplicationImpl getInstance() {
        return instance;
    }

    private MRGSApplicationImpl() {
    }

    @SuppressWarnings("deprecation")
    void start(Context context, MRGServiceParams params) {
        appId = params.getAppId();
        appSecret = params.getAppSecret();
        sessionId = UUID.randomUUID().toString();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName becomes an empty string; versionCode is an int, so a code of 42
            // gives the build "42".
            version = info.versionName == null ? "" : info.versionName;
            build = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager can't find the app's own package, both values fall back to
            // empty strings instead of keeping older ones.
            version = "";
            build = "";
        }
    }

    /** Forgets the app's id and secret (for tests). */
    void reset() {
        appId = null;
        appSecret = null;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public String getApplicationVersion() {
        return version;
    }

    @Override
    public String getApplicationBuild() {
        return build;
    }

    public String getSessionId() {
        return sessionId;
    }
}
