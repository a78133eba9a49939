package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module of the SDK, loaded by class name (see MRGSModules) and started once with the params
 * and the server's config.
 */
public interface MRGSModule {
    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();

    /**
     * @param moduleParams the modules' own params, by their class
     * @param config       the server's config sections, by name
     * @return whether the module started
     */
    boolean init(MRGService service, MRGServiceParams params,
                 Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                 Map<String, JSONObject> config);
}
