/*
 * Holds the support params for diagnostics once setParams supplies them. It reports whether they
 * are set, their string form or a fixed placeholder, and a short integration summary with the
 * host.
 */
package games.my.mrgs.support.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.support.MRGSMyGamesSupportParams;

public final class SupportDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSMyGamesSupport";

    private MRGSMyGamesSupportParams settings;

    private SupportDiagnostic() {
        super();
    }

    public void setParams(MRGSMyGamesSupportParams settings) {
        this.settings = settings;
    }

    @Override
    public boolean hasSettings() {
        return settings != null;
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        if (settings != null) {
            return settings.toString();
        }
        return "MRGSMyGamesSupportParams:{ <empty> }";
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // isEnabled is always reported as true; host prints as "null" until setParams has been
        // given a non-null params object.
        return TAG + "{" + "\n\tisEnabled: true" +
                "\n\thost: " + (settings != null ? settings.getHost() : null) +
                "\n}";
    }
}
