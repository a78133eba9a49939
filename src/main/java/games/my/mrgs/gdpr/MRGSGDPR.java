/*
 * Declares the game-facing GDPR, COPPA and CCPA calls as an abstract singleton, and getInstance
 * creates MRGSGDPRImpl as its implementation. Results come back through the two nested interfaces:
 * a delegate for how the agreement ended, and a single-boolean callback for checks that are
 * answered later. Callers reach every operation through getInstance; reset clears the instance so
 * that the next call builds a new one.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.gdpr.internal.MRGSGDPRImpl;

import java.util.List;

/**
 * The GDPR agreement, COPPA age check and CCPA preference, as the game calls them.
 */
public abstract class MRGSGDPR {

    /** Told how the agreement ended. */
    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    /** Answers a question that may need the network. */
    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile MRGSGDPR instance;

    public static MRGSGDPR getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (MRGSGDPR.class) {
                if (instance == null) {
                    instance = new MRGSGDPRImpl();
                }
            }
        }
        return instance;
    }

    public abstract int getAgreedVersion(Context context);

    public abstract void checkIfUserGetsUnderGDPR(Activity activity, String appId, MRGSGDPRAsyncStatus completion);

    public abstract void enableAutomaticCOPPAFlow(@NonNull String apiKey, @NonNull String projectId);

    public abstract int getAgreementTime(Context context);

    public abstract int getCurrentCCPAUserPreference(Activity activity);

    @NonNull
    public abstract List<String> getSupportedLocalizations(@NonNull Context context);

    public abstract void onlyEU(boolean yes);

    public abstract void openLinkInWebView(@NonNull Context context, @NonNull String url, String title);

    public abstract void resetModule(Context context);

    public abstract void setBackgroundColor(int r, int g, int b);

    public abstract void setDelegate(MRGSGDPRDelegate delegate);

    public abstract void setLocalizationLanguage(@NonNull String language);

    public abstract void setUseWebViewForExternalLinks(boolean useWebView);

    public abstract void setUserChangedCCPAPreferences(Activity activity, int preference);

    public abstract void setUserHasAcceptedAgreement(Context context, boolean isAdvertisingAccept, boolean isAgree, String appId);

    public abstract boolean shouldShowCCPAButton(Activity activity);

    public abstract void shouldShowGDPR(Activity activity, String appId, boolean checkAccept, MRGSGDPRAsyncStatus completion);

    public abstract void showAgreementAtActivity(Activity activity, String appId, String filePath);

    public abstract void showDefaultAgreementAtActivity(Activity activity, String appId);

    public abstract void withAdvertising(boolean withAdvertising);

    /** Forgets the instance (for tests). */
    static void reset() {
        // After this, the next getInstance call builds a fresh implementation, while references
        // taken earlier still point to the old one.
        instance = null;
    }
}
