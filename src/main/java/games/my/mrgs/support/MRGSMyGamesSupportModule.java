package games.my.mrgs.support;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.support.internal.MyGamesSupport;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;
import games.my.mrgs.support.internal.SupportDiagnostic;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;

import java.util.Map;

import org.json.JSONObject;

/**
 * Support module entry point that reports its name, version and build, and in init creates the
 * MyGamesSupport implementation. init builds that object from the service's context, the
 * application id, the host, the service params and this module's settings, and stores it in a
 * static field. It also hands the object to the MRGSMyGamesSupport wrapper and registers profile
 * deletion and cancellation transfer handlers. isInitialized becomes true at that point, and the
 * support dialog checks it before opening.
 */
final class MRGSMyGamesSupportModule implements MRGSModule {
    /**
     * The field stays null until init runs, and the synchronized accessors read it under the class
     * lock.
     */
    private static volatile MRGSMyGamesSupport instance = null;
    synchronized static MRGSMyGamesSupport getInstance() {
        if (instance == null) {
            // A call before init is logged as an error but still returns null, so callers have to
            // check the result.
            MRGSLog.error("MRGSGamesSupport#getInstance() called before init!!!");
        }
        return instance;
    }

	synchronized static boolean isInitialized() {
		return instance != null;
	}

    @Override
	public String getBuild() {
		return String.valueOf(11364);
	}

	@Override
	public String getName() {
		return MRGSModules.MY_GAMES_SUPPORT.moduleName;
	}

	@Override
	public String getVersion() {
		return "6.0.0-a04";
	}

	@Override
	public String getVersionString() {
		// Joins version and build with a colon, giving "6.0.0-a04:11364".
		return getVersion() + ":" + getBuild();
	}

	@Override
	@SuppressWarnings("RedundantIfStatement")
	public boolean init(MRGService mrgService,
                        MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> publisherParams) {

		// The map is looked up by the params class; if no entry exists, null settings are passed
		// along as they are.
		MRGSMyGamesSupportParams settings = (MRGSMyGamesSupportParams) moduleParams.get(MRGSMyGamesSupportParams.class);
		MRGSIntegrationCheck.getDiagnosticInfo(SupportDiagnostic.class).setParams(settings);

        String appId = MRGSApplication.getInstance().getAppId();

        // This cast assumes the service passed in is an MRGServiceImpl, and any other type throws
        // ClassCastException.
        MRGServiceImpl impl = ((MRGServiceImpl) mrgService);
        MRGSHost host = impl.getHost();

		MyGamesSupport support = new MyGamesSupport(impl.getContext(), appId, host, params, settings);
		// The instance is published before the transfer handlers are registered, and the next line
		// casts MRGSMyGamesSupport.getInstance() to MyGamesSupportWrapper to point it at the same
		// object.
		instance = support;
		((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).setBase(support);

        // Register transfers
        DeleteProfileHandler deleteProfileHandler = new DeleteProfileHandler(support);
        // One handler object is registered under two transfer names, so either name reaches the
        // same support instance.
        impl.registerTransferManagerDelegate("support_deleteProfile", deleteProfileHandler);
        impl.registerTransferManagerDelegate("deleteProfile", deleteProfileHandler);

        CancelProfileDeletionHandler cancelProfileDeletionHandler = new CancelProfileDeletionHandler(support);
        impl.registerTransferManagerDelegate("support_cancelProfileDeletion", cancelProfileDeletionHandler);
        impl.registerTransferManagerDelegate("cancelProfileDeletion", cancelProfileDeletionHandler);

		// init has no failure branch; any error it hits propagates as an exception instead of a
		// false result.
		return true;
	}
}
