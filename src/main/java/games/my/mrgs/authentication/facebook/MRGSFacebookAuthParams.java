/*
 * Holds the Facebook app id, set once through init. Since the field is final, copy just builds a
 * new instance with the same id, and toString shows it.
 */
package games.my.mrgs.authentication.facebook;

import games.my.mrgs.MRGSModuleParams;

/**
 * Settings of the Facebook sign-in: the Facebook app id.
 */
public final class MRGSFacebookAuthParams implements MRGSModuleParams {

    private final String appId;

    private MRGSFacebookAuthParams(String appId) {
        this.appId = appId;
    }

    public static MRGSFacebookAuthParams init(String appId) {
        return new MRGSFacebookAuthParams(appId);
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public MRGSFacebookAuthParams copy() {
        return new MRGSFacebookAuthParams(appId);
    }

    @Override
    public String toString() {
        return "MRGSFacebookAuthParams{appId='" + appId + "'}";
    }
}
