/*
 * Registers the UMP module with the SDK's lifecycle modules. It reports its name, version and
 * build, and runs a diagnostic probe on init. On each activity start it marks the shared consent
 * state active and refreshes it. getVersionString joins version and build with a colon, giving
 * "6.37.0:11437".
 */
package games.my.mrgs.ump.internal;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.ump.MRGSUmp;

import java.util.Map;

final class MRGSUmpModule extends MRGSLifecycleModule {

    public MRGSUmpModule() {}

    @Override
    public String getBuild() {
        return String.valueOf(11437);
    }

    @Override
    public String getName() {
        return MRGSModules.UMP.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.37.0";
    }

    @Override
    public String getVersionString() {
        return "6.37.0:" + String.valueOf(11437);
    }

    @Override
    public boolean init(final MRGService mrgService, final MRGServiceParams params, final Map values, final Map privateValues) {
        MRGSIntegrationCheck.getDiagnosticInfo(UmpDiagnosticsProbe.class);
        // Init never reports failure; the diagnostic call's result is not used.
        return true;
    }

    @Override
    public void onStart(final Activity activity) {
        // The cast assumes MRGSUmp.getInstance returns a UmpComponent; any other type throws
        // ClassCastException here.
        UmpComponent umpComponent = (UmpComponent) MRGSUmp.getInstance();
        UmpConsentState umpConsentState = umpComponent.consentState.getValue();
        umpConsentState.active = true;
        umpConsentState.refresh();
    }
}
