/*
 * Public entry to the COPPA age check. getInstance lazily creates one CoppaIml on the SDK's
 * application context using double-checked locking. The abstract methods cover setup, showing the
 * flow, the scope checks and the parent e-mail requests.
 */
package games.my.mrgs.coppa;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * The COPPA age check: birthday, then a parent's e-mail for a child, confirmed by the parent.
 */
public abstract class MRGSCOPPA {
    public static final String TAG = "MRGSCOPPA";

    /** Hears how one showing ended: a result, or an error. */
    public interface OnShowResultCallback {
        void onShowResult(@Nullable MRGSCOPPAShowResult result, @Nullable MRGSError error);
    }

    /** Hears how every showing ended. */
    public interface OnShowResultListener {
        void onShowResult(@NonNull MRGSCOPPAShowResult result);

        void onShowError(@NonNull MRGSError error);
    }

    public interface OnResponseCallback<T> {
        void onSuccess(T result);

        void onFailure(MRGSError error);
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MRGSCOPPA instance;

    public static MRGSCOPPA getInstance() {
        // The unsynchronized first check keeps later calls lock-free. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (MRGSCOPPA.class) {
                if (instance == null) {
                    // Built from MRGService.getAppContext(), so that context must be available
                    // before the first call.
                    instance = new CoppaIml(MRGService.getAppContext());
                }
            }
        }
        return instance;
    }

    public abstract void setUp(@NonNull String appId, @NonNull String appSecret);

    public abstract void setOnShowResultListener(@Nullable OnShowResultListener listener);

    @NonNull
    public abstract MRGSCOPPAParameters getParameters();

    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity);

    public abstract void showCoppaFlowIfNeed(@NonNull Activity activity, OnShowResultCallback onShowResultCallback);

    public abstract void isUnderUk(@NonNull Consumer<Boolean> consumer);

    public abstract void shouldShowCoppa(@NonNull Consumer<Boolean> consumer);

    public abstract void sendEmail(@NonNull String email, @NonNull OnResponseCallback<MRGSSendEmailResult> callback);

    public abstract void checkEmails(@NonNull List<String> emails, @NonNull OnResponseCallback<MRGSCheckEmailResult> callback);
}
