/*
 * Manages GDPR consent. It decides whether the agreement must be shown by comparing the saved
 * agreed version with the current one from VersionHandler, and by checking whether the country,
 * taken from the device locale or from CountryFetcher, is in the EU list. When needed it shows the
 * agreement dialog from an HTML asset and records the result in the "mrgsgdpr" shared preferences
 * and through the event manager. The display path runs showDefaultAgreementAtActivity, then
 * showAgreementAtActivity, which runs on the UI thread with an optional COPPA step, then
 * showAgreementAtActivityInternal and showAgreementFromFile. The dialog replies through
 * GDPRResultReceiver, and userHasAcceptedGDPR saves the choice and notifies the delegate. Entry
 * points write appId, _activity, _country and _advertisingAccepted, and later async callbacks read
 * them.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.gdpr.internal.statistics.EventManager;
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class MRGSGDPRImpl extends MRGSGDPR implements MRGSGDPR.MRGSGDPRDelegate {
    /**
     * Asset holding a JSON list of maps; getSupportedLanguagesInternal reads the "language" key of
     * each entry.
     */
    private static final String LANGS_FILE = "mrgsgdpr_langs.json";

    public static final String ADVERTISING_ACCEPT_RESULT = "ADVERTISING_ACCEPT_RESULT";

    @NonNull
    static Optional<MRGSList> getGDPRTranslation(@NonNull Context context) {
        try {
            String content = MRGSStreamUtils.streamToString(context.getAssets().open(LANGS_FILE));
            if (!MRGSStringUtils.isEmpty(content)) {
                return Optional.ofNullable(MRGSJson.listWithString(content));
            }
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
        }
        return Optional.empty();
    }

    @NonNull
    static List<String> getSupportedLanguagesInternal(@NonNull Context context) {
        List<String> result = new ArrayList<>();
        Optional<MRGSList> optList = getGDPRTranslation(context);
        if (optList.isPresent()) {
            for (Iterator iterator = optList.get().iterator(); iterator.hasNext(); ) {
                MRGSMap map = (MRGSMap) iterator.next();
                String l = (String) map.get("language", "");
                if (!MRGSStringUtils.isEmpty(l)) {
                    result.add(l);
                }
            }
        }
        return result;
    }

    /**
     * Codes that isEU treats as the GDPR area. The match is exact and case-sensitive, so "de" or
     * an empty country does not match.
     */
    private static final String[] countryCodes = {
            // EU
            "BE", "FR", "DE", "IT", "LU", "NL", "DK", "GB", "GR", "PT", "ES", "AT", "FI", "SE",
            "CY", "CZ", "EE", "HU", "LV", "LT", "MT", "PL", "SK", "SI", "BG", "RO", "HR", "IE",
            // Others
            "NO", "LI", "IS"
    };

    /**
     * Built from the app context at construction. It supplies the current agreement version for
     * saving, accept events and the at-least-once check.
     */
    private final EventManager eventManager;
    private final VersionHandler versionHandler;
    /**
     * Last activity passed to a show method. The context-free save helpers write through it and
     * silently do nothing while it is null.
     */
    private Activity _activity;
    private MRGSGDPRDelegate _delegate;

    private int _backgroundColor = Color.WHITE;
    private String language = "en";
    private boolean isExternalLinksInWebView = false;

    private boolean _onlyEU = true;
    /**
     * Loaded from preferences in showDefaultAgreementAtActivity and OR-ed with each new choice, so
     * once advertising was accepted it stays accepted.
     */
    private boolean _advertisingAccepted;
    /**
     * Set by withAdvertising; showDefaultAgreementAtActivity uses it to pick an advertising
     * variant of the agreement file.
     */
    private boolean _askForAdvertising = false;

    /**
     * Last known country, from the locale or a fetch. Accept events fall back to the locale
     * country while it is null.
     */
    private String _country;

    //Info for statistics
    private String appId;
    private boolean enableAutomaticCOPPAFlow;
    /**
     * Becomes true when saveAgreedVersion finds no stored version, meaning this is the first
     * acceptance on the device.
     */
    private boolean firstStart;

    /**
     * Passed to the dialog. It is created with a main-looper Handler, so onReceiveResult runs on
     * the main thread.
     */
    private final class GDPRResultReceiver extends ResultReceiver {

        public GDPRResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A missing bundle or key counts as advertising declined. Any result code other than
            // RESULT_OK goes to the error path.
            if (resultCode == Activity.RESULT_OK) {
                boolean isAdvertisingAccept = (resultData != null) && resultData.getBoolean(ADVERTISING_ACCEPT_RESULT, false);
                userHasAcceptedGDPR(isAdvertisingAccept);
            } else {
                errorShowingAgreement();
            }
        }
    }

    private String getLocalCountry() {
        // Locale.getCountry returns an empty string when the locale has no country; that is not in
        // the EU list, so callers go on to fetch the country.
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns false when the context is null or nothing was saved.
     */
    private boolean isAdvertisingAccepted(Context context) {
        if (context != null) {
            SharedPreferences sp = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
            return sp.getBoolean("advertising", false);
        }
        return false;
    }

    @Override
    public int getAgreedVersion(Context context) {
        if (context != null) {
            SharedPreferences sp = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
            // -1 means no agreement has been saved, or the preferences were cleared by reset.
            return sp.getInt("version", -1);
        }
        return -1;
    }

    public MRGSGDPRImpl() {
        // The app context must already be set in MRGService when this object is created.
        versionHandler = new VersionHandler(MRGService.getAppContext());
        eventManager = new GDPREventManager(versionHandler);
    }

    private boolean isEU(String country) {
        MRGSLog.vp("MRGSGDPR isEU: " + country);
        TreeSet<String> codes = new TreeSet<>(Arrays.asList(countryCodes));
        return codes.contains(country);
    }

    /**
     * Uses a fresh VersionHandler for the given context. For example, current version 3 with saved
     * 2 gives true, and current 1 with nothing saved (-1) also gives true.
     */
    private boolean needToShowAgreementForVersion(Context context) {
        VersionHandler version = new VersionHandler(context);
        int saved = getAgreedVersion(context);
        return version.getAgreementVersion() > saved;
    }

    private void reset(Context context) {
        if (context != null) {
            SharedPreferences sp = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
            // Clears every key in the file, both version and advertising, so the next check reads
            // -1 and the agreement is due again.
            sp.edit().clear().apply();
        }
    }

    private void saveAdvertisingAccepted(Context context, boolean isAccepted) {
        SharedPreferences sp = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("advertising", isAccepted);
        editor.apply();
    }

    private void saveAdvertisingAccepted(boolean isAccepted) {
        if (_activity != null) {
            saveAdvertisingAccepted(_activity, isAccepted);
        }
    }

    private void saveAgreedVersion(int version) {
        if (_activity != null) {
            saveAgreedVersion(_activity, version);
        }
    }

    /**
     * Steps run in this order: null checks, CCPA country fetch, version check, then EU gating. If
     * the current version is already agreed, the delegate is told the user accepted with the
     * stored advertising flag, and no dialog is shown.
     */
    private void showAgreementAtActivityInternal(final Activity activity, final String appId, final String filename) {
        this.appId = appId;

        if (activity == null) {
            MRGSLog.error("showDefaultAgreementAtActivity activity is null");
            final MRGSGDPRDelegate delegate = _delegate;
            if (delegate != null) {
                delegate.errorShowingAgreement();
            }
            return;
        }

        _activity = activity;

        if (filename == null) {
            MRGSLog.error("showDefaultAgreementAtActivity filename is null");
            final MRGSGDPRDelegate delegate = _delegate;
            if (delegate != null) {
                delegate.errorShowingAgreement();
            }
            return;
        }

        //fetching CCPA info
        MRGSCCPAImpl ccpa = (MRGSCCPAImpl) MRGSCCPA.getInstance(activity);
        ccpa.fetchCountryIfNeeded();

        if (!needToShowAgreementForVersion(activity)) {
            MRGSLog.vp("showAgreementAtActivity no need to show agreement");
            final MRGSGDPRDelegate delegate = _delegate;
            if (delegate != null) {
                delegate.userHasAcceptedGDPR(_advertisingAccepted);
            }
            return;
        }

        _country = getLocalCountry();
        // The country check applies only while onlyEU is on and the saved version is below the
        // current one. Otherwise the agreement is shown wherever the user is.
        if (_onlyEU && !hasUserAcceptedAgreementAtLeastOnce(activity)) {
            if (isEU(_country)) {
                showAgreementFromFile(activity, filename);
            } else {
                // Asynchronous. A non-EU result reports acceptance with advertising false but
                // saves nothing and sends no event. A failed fetch (null) falls back to showing
                // the agreement.
                CountryFetcher.fetchCountry(new Consumer<Country>() {
                    @Override
                    public void accept(Country c) {
                        if (c != null) {
                            _country = c.getCountry();
                            if (isEU(_country)) {
                                showAgreementFromFile(activity, filename);
                            } else {
                                if (_delegate != null) {
                                    _delegate.userHasAcceptedGDPR(false);
                                }
                            }
                        } else {
                            showAgreementFromFile(activity, filename);
                        }
                    }
                });
            }
        } else {
            showAgreementFromFile(activity, filename);
        }
    }

    private void showAgreementFromFile(Activity activity, String filename) {
        // A finishing activity cannot host the dialog, so the delegate receives an error instead.
        if ((activity == null) || activity.isFinishing()) {
            MRGSGDPRDelegate delegate = _delegate;
            if (delegate != null) {
                delegate.errorShowingAgreement();
            }
            return;
        }

        try {
            // The main-looper handler makes the dialog's result arrive on the main thread
            // whichever thread this runs on.
            Handler handler = new Handler(Looper.getMainLooper());
            final MRGSGDPRDialog.Builder builder = new MRGSGDPRDialog.Builder();

            builder.setAppId(appId);
            builder.setFileName(filename);
            builder.setWebViewColor(_backgroundColor);
            builder.setResultReceiver(new GDPRResultReceiver(handler));
            builder.setLanguage(language);
            builder.setWebViewForExternalLinks(isExternalLinksInWebView);

            MRGSGDPRDialog.showGDPR(activity, builder);
            // The open event is sent only when showGDPR returned without throwing; any Throwable
            // before that reaches the delegate as an error.
            eventManager.sendOpenAgreementEvent(appId);
        } catch (Throwable t) {
            MRGSLog.error("showAgreementFromFile can not read input stream");
            MRGSGDPRDelegate delegate = _delegate;
            if (delegate != null) {
                delegate.errorShowingAgreement();
            }
        }

    }

    /**
     * Merges in any earlier advertising acceptance, saves advertising and then the current version
     * (both through _activity, skipped when it is null), sends the accept event, and finally
     * notifies the delegate.
     */
    private void userHasAcceptedGDPR(boolean isAdvertisingAccept, boolean userSelectIt) {
        isAdvertisingAccept = _advertisingAccepted || isAdvertisingAccept;
        saveAdvertisingAccepted(isAdvertisingAccept);
        saveAgreedVersion(versionHandler.getAgreementVersion());
        eventManager.sendAcceptAgreementEvent(
                appId,
                userSelectIt,
                _country == null ? getLocalCountry() : _country,
                isAdvertisingAccept
        );
        final MRGSGDPRDelegate d = _delegate;
        if (d != null) {
            d.userHasAcceptedGDPR(isAdvertisingAccept);
        } else {
            MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
        }
    }

    @Override
    public void checkIfUserGetsUnderGDPR(Activity activity, final String appId, final MRGSGDPRAsyncStatus completion) {
        MRGServiceImpl.setAppContext(activity);
        if (completion != null) {
            //fetching CCPA info
            final MRGSCCPAImpl ccpa = (MRGSCCPAImpl) MRGSCCPA.getInstance(activity);
            ccpa.fetchCountryIfNeeded();

            _country = getLocalCountry();
            if (isEU(_country)) {
                completion.onAsyncStatus(true);
            } else {
                CountryFetcher.fetchCountry(new Consumer<Country>() {
                    @Override
                    public void accept(Country c) {
                        if (c != null) {
                            _country = c.getCountry();
                            completion.onAsyncStatus(isEU(_country));
                        } else {
                            // Unknown status, so return it like in EU area
                            completion.onAsyncStatus(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void enableAutomaticCOPPAFlow(@NonNull String apiKey, @NonNull String projectId) {
        // Only sets the flag and configures COPPA; showAgreementAtActivity reads the flag before
        // showing anything.
        enableAutomaticCOPPAFlow = true;
        MRGSCOPPA.getInstance().setUp(apiKey, projectId);
    }

    @Override
    public void errorShowingAgreement() {
        MRGSLog.error("MRGSGDPR Error showing dialog");
        final MRGSGDPRDelegate delegate = _delegate;
        if (delegate != null) {
            delegate.errorShowingAgreement();
        }
        else
            MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR delegate is null");
    }

    @Override
    public int getAgreementTime(Context context) {
        return new VersionHandler(context).getGDPRTime();
    }

    @Override
    public int getCurrentCCPAUserPreference(Activity activity) {
        MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        return ccpa.getCCPAUserPreference();
    }

    @NonNull
    @Override
    public List<String> getSupportedLocalizations(@NonNull Context context) {
        return getSupportedLanguagesInternal(context);
    }

    /**
     * True when the saved version has reached the current one. A never-saved -1 is below any
     * non-negative version.
     */
    boolean hasUserAcceptedAgreementAtLeastOnce(Context context) {
        int currentSavedVersion = getAgreedVersion(context);
        return currentSavedVersion >= versionHandler.getAgreementVersion();
    }

    boolean isFirstStart() {
        MRGSLog.vp("GDPRVersionHandler isFirstStart: " + firstStart);
        return firstStart;
    }

    @Override
    public void onlyEU(boolean yes) {
        _onlyEU = yes;
    }

    @Override
    public void openLinkInWebView(@NonNull Context context, @NonNull String url, String title) {
        MRGSWebViewActivity.start(context, url, title);
    }

    public void resendUnsentEvents() {
        eventManager.resendUnsentEvents();
    }

    @Override
    public void resetModule(Context context) {
        final MRGSCCPA ccpa = MRGSCCPA.getInstance();
        if (ccpa instanceof MRGSCCPAImpl) {
            ((MRGSCCPAImpl) ccpa).reset();
        }

        final MRGSCOPPA coppa = MRGSCOPPA.getInstance();
        if (coppa instanceof CoppaIml) {
            ((CoppaIml) coppa).reset();
        }
        reset(context);
    }

    /**
     * Writes the version whatever was stored before. It sets firstStart only when nothing was
     * stored, and never clears firstStart.
     */
    void saveAgreedVersion(Context context, int version) {
        SharedPreferences sp = MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
        SharedPreferences.Editor editor = sp.edit();
        int savedVersion = sp.getInt("version", -1);
        if (savedVersion == -1) {
            setFirstStart(true);
        }
        editor.putInt("version", version);
        editor.apply();
    }

    @Override
    public void setBackgroundColor(int r, int g, int b) {
        // Color.rgb keeps the low 8 bits of each component, so the expected range is 0 to 255.
        _backgroundColor = Color.rgb(r, g, b);
    }

    @Override
    public void setDelegate(MRGSGDPRDelegate delegate) {
        _delegate = delegate;
    }

    public void setFirstStart(boolean isFirstStart) {
        MRGSLog.vp("GDPRVersionHandler setFirstStart: " + isFirstStart);
        firstStart = isFirstStart;
    }

    @Override
    public void setLocalizationLanguage(@NonNull String language) {
        this.language = language;
    }

    @Override
    public void setUseWebViewForExternalLinks(boolean useWebView) {
        this.isExternalLinksInWebView = useWebView;
    }

    @Override
    public void setUserChangedCCPAPreferences(Activity activity, int preference) {
        MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        ccpa.setCCPAUserPreference(preference);
    }

    @Override
    public void setUserHasAcceptedAgreement(Context context, boolean isAdvertisingAccept, boolean isAgree, String appId) {
        this.appId = appId;

        isAdvertisingAccept = _advertisingAccepted || isAdvertisingAccept;

        if (needToShowAgreementForVersion(context)) {
            if (isAgree) {
                saveAdvertisingAccepted(context, isAdvertisingAccept);
                saveAgreedVersion(context, versionHandler.getAgreementVersion());
                eventManager.sendAcceptAgreementEvent(
                        appId,
                        true,
                        _country == null ? getLocalCountry() : _country,
                        isAdvertisingAccept
                );
            }
        }
    }

    @Override
    public boolean shouldShowCCPAButton(Activity activity) {
        MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        // The button is shown if the stored preference is NOT_SHARE or the user is detected as under CCPA.
        return ccpa.getCCPAUserPreference() == MRGSCCPA.NOT_SHARE || ccpa.isUnderCCPA();
    }

    @Override
    public void shouldShowGDPR(final Activity activity,
                               final String appId,
                               final boolean checkAccept,
                               final MRGSGDPRAsyncStatus completion) {
        if (completion != null) {

            MRGServiceImpl.setAppContext(activity);

            //fetching CCPA info
            final MRGSCCPAImpl ccpa = (MRGSCCPAImpl) MRGSCCPA.getInstance(activity);
            ccpa.fetchCountryIfNeeded();

            if (needToShowAgreementForVersion(activity)) {
                if (checkAccept && !hasUserAcceptedAgreementAtLeastOnce(activity)) {
                    checkIfUserGetsUnderGDPR(activity, appId, new MRGSGDPRAsyncStatus() {
                        @Override
                        public void onAsyncStatus(boolean isShow) {
                            if (isShow) {
                                eventManager.sendOpenAgreementEvent(appId);
                            }
                            completion.onAsyncStatus(isShow);
                        }
                    });
                } else {
                    eventManager.sendOpenAgreementEvent(appId);
                    completion.onAsyncStatus(true);
                }
            } else {
                completion.onAsyncStatus(false);
            }
        }
    }

    @Override
    public void showAgreementAtActivity(final Activity activity, final String appId, final String filePath) {
        MRGServiceImpl.setAppContext(activity);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (enableAutomaticCOPPAFlow) {
                    MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity, new MRGSCOPPA.OnShowResultCallback() {
                        @Override
                        public void onShowResult(MRGSCOPPAShowResult result, MRGSError error) {
                            if (error == null) {
                                Log.d("MRGSGDPR", "Received COPPA result - " + result);
                                showAgreementAtActivityInternal(activity, appId, filePath);
                            } else {
                                Log.d("MRGSGDPR", "Received COPPA error - " + error);
                                if (_delegate != null) {
                                    _delegate.errorShowingAgreement();
                                }
                            }
                        }
                    });
                } else {
                    showAgreementAtActivityInternal(activity, appId, filePath);
                }
            }
        });
    }

    @Override
    public void showDefaultAgreementAtActivity(final Activity activity, final String appId) {
        if (activity == null) {
            final MRGSGDPRDelegate d = _delegate;
            if (d != null) {
                MRGSLog.error("showDefaultAgreementAtActivity activity is null");
                d.errorShowingAgreement();
            }
            return;
        }

        MRGServiceImpl.setAppContext(activity);
        _activity = activity;

        int version = getAgreedVersion(activity);
        _advertisingAccepted = isAdvertisingAccepted(activity);
        Context c = activity.getApplicationContext();
        VersionHandler versionHandler = new VersionHandler(c);

        boolean isUpdate = false;
        // This is an update only when a version was saved and the current one is higher. For
        // example, saved 1 with current 2 is an update, while nothing saved (-1) is a first
        // showing.
        if (version != -1) {
            if (versionHandler.getAgreementVersion() > version) {
                isUpdate = true;
            }
        }

        // With advertising requested, an update shows the update_advertising file unless
        // advertising was already accepted, and a first showing uses the advertising file. Without
        // it, an update keeps this default and a first showing uses mrgsgdpr.html.
        String filename = "mrgsgdpr_update.html";
        if (_askForAdvertising) {
            if (isUpdate) {
                if (_advertisingAccepted) {
                    filename = "mrgsgdpr_update.html";
                } else {
                    filename = "mrgsgdpr_update_advertising.html";
                }
            } else {
                filename = "mrgsgdpr_advertising.html";
            }
        } else {
            if (!isUpdate) {
                filename = "mrgsgdpr.html";
            }
        }

        showAgreementAtActivity(activity, appId, filename);
    }

    @Override
    public void userHasAcceptedGDPR(boolean isAdvertisingAccept) {
        MRGSLog.vp("MRGSGDPR userHasAcceptedGDPR advertising: " + isAdvertisingAccept);
        userHasAcceptedGDPR(isAdvertisingAccept, true);
    }

    @Override
    public void withAdvertising(boolean withAdvertising) {
        _askForAdvertising = withAdvertising;
    }
}
