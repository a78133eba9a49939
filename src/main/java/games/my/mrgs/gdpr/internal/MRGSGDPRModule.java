/*
 * Registers GDPR with the SDK's module system under the shared module name, with a fixed version
 * and build. Its only work at init is to resend the stored agreement events, and init returns true
 * in every case.
 */
package games.my.mrgs.gdpr.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

/**
 * The GDPR module: once the SDK runs, the agreement events kept while it did not are sent.
 */
final class MRGSGDPRModule implements MRGSModule {

    @Override
    public String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.37.0";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11437);
    }

    @Override
    public String getVersionString() {
        // Joins the version and the build with a colon.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> config) {
        ((MRGSGDPRImpl) MRGSGDPR.getInstance()).resendUnsentEvents();
        // Success is reported whatever the resend does; the cast above relies on getInstance
        // returning MRGSGDPRImpl.
        return true;
    }
}
