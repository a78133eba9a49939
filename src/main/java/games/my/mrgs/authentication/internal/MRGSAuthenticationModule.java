/*
 * Sets up the authentication providers when the SDK starts its modules. init builds a CRM from the
 * app id on every call, installs it behind MRGSCRM and restores its checks. MyGames, Amazon and
 * Google Play Games are set up only when their params appear in moduleParams. Facebook's wrapper
 * is instead handed the whole params map and config. onAppStart forwards each app start to the
 * MyGames wrapper.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.amazon.internal.AmazonImpl;
import games.my.mrgs.authentication.amazon.internal.AmazonWrapper;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.internal.CRM;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.google.play.internal.GooglePlayGamesWrapper;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSLifecycleModule;

import java.util.Map;

import org.json.JSONObject;

/**
 * The authentication module that the SDK loads at its start: sets the CRM behind MRGSCRM and, when
 * their params are given, the MyGames sign-in behind MRGSMyGames, Facebook's behind MRGSFacebook
 * (or from the "Facebook" settings), Amazon's behind MRGSAmazon and Google Play Games' behind
 * MRGSGooglePlayGames.
 */
final class MRGSAuthenticationModule extends MRGSLifecycleModule {

    private MRGSAuthenticationModule() {
    }

    @Override
    public String getName() {
        return "MRGSAuthentication";
    }

    @Override
    public String getVersion() {
        // Version and build are fixed strings, and getVersionString joins them as "6.37.0 (1)".
        return "6.37.0";
    }

    @Override
    public String getBuild() {
        return "1";
    }

    @Override
    public String getVersionString() {
        return getVersion() + " (" + getBuild() + ")";
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params,
                       Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                       Map<String, JSONObject> config) {
        // The CRM is installed behind MRGSCRM before restoreAndRunChecking runs, and before any
        // other provider is set up.
        CRM crm = new CRM(params.getAppId());
        ((CRMWrapper) MRGSCRM.getInstance()).setBase(crm);
        crm.restoreAndRunChecking();

        // moduleParams is keyed by params class, so a missing entry gives null and MyGames is not
        // set up.
        MRGSMyGamesAuthParams myGames = (MRGSMyGamesAuthParams) moduleParams.get(MRGSMyGamesAuthParams.class);
        if (myGames != null) {
            MRGSLog.d("MRGSAuthentication starts MyGames: " + myGames);
            ((MyGamesWrapper) MRGSMyGames.getInstance())
                    .setBase(new MyGamesImpl(params.getAppId(), params.getAppSecret(), myGames));
            // The app may have come to the front before the module started.
            ((MyGamesWrapper) MRGSMyGames.getInstance()).onAppStart();
        }
        ((FacebookWrapper) MRGSFacebook.getInstance()).init(moduleParams, config);
        // Amazon needs only the key to be present. Its params object is never read, and the
        // implementation receives just the app secret.
        if (moduleParams.containsKey(MRGSExternalSDKParams.AmazonAuthParams.class)) {
            ((AmazonWrapper) MRGSAmazon.getInstance()).setBase(AmazonImpl.newInstance(params.getAppSecret()));
        }

        // Same lookup by class as MyGames: with no entry, Google Play Games is not initialized and
        // init goes on.
        MRGSGooglePlayGamesParams googlePlayGames = (MRGSGooglePlayGamesParams) moduleParams.get(MRGSGooglePlayGamesParams.class);
        if (googlePlayGames != null) {
            MRGSLog.d("MRGSAuthentication starts Google Play Games: " + googlePlayGames);
            ((GooglePlayGamesWrapper) MRGSGooglePlayGames.getInstance()).init(MRGService.getAppContext(), googlePlayGames);
        }
        // init returns true on every path, so a provider without params is skipped rather than
        // failing the module.
        return true;
    }

    /**
     * Forwards every app start to MyGames; the Activity argument is not used.
     */
    @Override
    public void onAppStart(Activity activity) {
        ((MyGamesWrapper) MRGSMyGames.getInstance()).onAppStart();
    }
}
