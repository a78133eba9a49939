/*
 * Collects diagnostic state for the Google Play authentication integration: the params it was
 * configured with and whether it finished initialising. Callers record these through setParams and
 * initialized. The overridden DiagnosticInfo methods turn that state into readable text.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class GooglePlayGamesDiagnostic extends DiagnosticInfo
{
    @NonNull
    private static final String TAG = "MRGSAuthenticationGooglePlay";

    /**
     * A null value means no settings were provided, and hasSettings reports exactly that.
     */
    @Nullable
    private MRGSGooglePlayGamesParams googleGamesParams;

    /**
     * Starts false and only ever becomes true, when initialized is called.
     */
    private boolean isGooglePlayInitialized;

    private GooglePlayGamesDiagnostic()
    {
    }

    public void setParams(@Nullable MRGSGooglePlayGamesParams params)
    {
        this.googleGamesParams = params;
    }

    public void initialized()
    {
        this.isGooglePlayInitialized = true;
    }

    @Override
    public boolean hasSettings()
    {
        return googleGamesParams != null;
    }

    @NonNull
    @Override
    public String getIntegrationResult()
    {
        // For example, params present but not yet initialised gives a block that reads isEnabled:
        // true and isInitialized: false, one entry per line.
        return TAG + "{"
                + "\n\tisEnabled: " + hasSettings()
                + "\n\tisInitialized: " + isGooglePlayInitialized
                + "\n}";
    }

    @NonNull
    @Override
    public String getSettingsInfo()
    {
        // Falls back to a fixed "empty" marker tagged with the integration name when no params
        // were set.
        return googleGamesParams != null
                ? googleGamesParams.toString()
                : TAG + "{ empty }";
    }
}
