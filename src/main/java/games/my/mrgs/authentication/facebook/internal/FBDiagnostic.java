/*
 * Reports the state of the Facebook integration for diagnostics: setParams and initialized record
 * what happened, and the report methods turn that into text.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class FBDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAuthenticationFacebook";

    private MRGSFacebookAuthParams facebookParams;

    private boolean isFacebookInitialized;

    private FBDiagnostic() {
    }

    public void setParams(MRGSFacebookAuthParams facebookParams) {
        this.facebookParams = facebookParams;
    }

    public void initialized() {
        isFacebookInitialized = true;
    }

    @Override
    public String getIntegrationResult() {
        // The integration counts as enabled only when non-null params were set, so if setParams is
        // never called or is given null, this reports false.
        return TAG + "{" +
                "\n\tisEnabled: " + (facebookParams != null) +
                "\n\tisInitialized: " + isFacebookInitialized +
                "\n}";
    }

    @Override
    public String getSettingsInfo() {
        return facebookParams != null ?
                facebookParams.toString() :
                TAG + "{ empty }";
    }

    @Override
    public boolean hasSettings() {
        // Settings are always reported as present, even when params are null and getSettingsInfo
        // prints the empty form.
        return true;
    }
}
