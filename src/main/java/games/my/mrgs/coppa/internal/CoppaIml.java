/*
 * Runs the COPPA consent flow. It decides from stored state (an accepted adult, pending or
 * accepted parent e-mails), from AgreementCenter and from the device or fetched country whether
 * the dialog is needed. It then either opens CoppaDialog or reports a reason through a
 * ResultHandler that serves both the registered listener and the per-call callback. setUp must
 * supply appId and appSecret before showCoppaFlowIfNeed can succeed. sendEmail and checkEmails
 * make their network calls on a background thread and hand results back on the UI thread.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.gdpr.internal.AgreementCenter;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaIml extends MRGSCOPPA {

    /**
     * isUK matches against these codes exactly and case-sensitively, so an empty or unknown
     * country never matches.
     */
    private static final String[] countryCodes = {"GB", "US"};

    /**
     * Error code put on every MRGSError built from a failed createEmail or checkEmail call.
     */
    private static final int ERROR_NETWORK_REQUEST = 4;

    private final CoppaApi api;

    /**
     * The same instance is returned by getParameters, and its values are read only when the dialog
     * is about to be built.
     */
    private final MRGSCOPPAParameters parameters = new MRGSCOPPAParameters();

    private final CoppaStorage storage;

    /**
     * Null until setUp; showCoppaFlowIfNeed reports appIdNotSet while this or appSecret is null or
     * empty.
     */
    @Nullable
    private String appId;

    @Nullable
    private String appSecret;

    /**
     * Only one listener is held; setting another replaces it and null removes it.
     */
    @Nullable
    private OnShowResultListener listener;

    public CoppaIml(@NonNull Context context) {
        // Both providers receive this instance rather than the credentials, which are still null
        // at construction and only arrive with setUp.
        final AppIdProvider appIdProvider = new AppIdProvider(this);
        final AppSecretProvider appSecretProvider = new AppSecretProvider(this);
        api = new CoppaApiImpl(appIdProvider, appSecretProvider);
        storage = new CoppaStorage(context);
    }

    /**
     * For internal usage only
     */
    @NonNull
    public CoppaStorage getEmailStorage() {
        return storage;
    }

    /**
     * For internal usage only
     */
    @Nullable
    public String getAppId() {
        return appId;
    }

    @Override
    public void setUp(@NonNull String appId, @NonNull String appSecret) {
        // No check is made here; empty values are caught only when the flow is shown.
        this.appId = appId;
        this.appSecret = appSecret;

    }

    /**
     * Forgets what the flow kept: the adult accepted and the parents' e-mails.
     */
    public void reset() {
        storage.clear();
    }

    @Override
    public void setOnShowResultListener(@Nullable OnShowResultListener listener) {
        this.listener = listener;
    }

    /**
     * For internal usage only
     */
    @Nullable
    public String getAppSecret() {
        return appSecret;
    }

    @Override
    @NonNull
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull Activity activity) {
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull final Activity activity, OnShowResultCallback onShowResultCallback) {
        // The global listener goes first and the per-call callback second, so every result reaches
        // both in that order.
        final List<OnShowResultListener> listeners = new ArrayList<>();
        if (listener != null) {
            listeners.add(listener);
        }
        if (onShowResultCallback != null) {
            listeners.add(new OnShowResultListenerAdapter(onShowResultCallback));
        }
        final ResultHandler resultHandler = new ResultHandler(listeners);

        // The handler is built before this check so that even the activity error reaches the
        // listeners, despite the NonNull annotation.
        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.activityNotFound());
            return;
        }

        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(resultHandler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        // The decision may arrive later, after a country fetch, so the activity and handler are
        // captured for use at that point.
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean shouldShowCoppa, MRGSCOPPAShowResult.Reason reason) {
                if (shouldShowCoppa) {
                    CoppaDialog.show(
                            activity,
                            CoppaOptions.builder()
                                    .setBirthdayFile(parameters.getBirthdayFile())
                                    .setEmailFile(parameters.getEmailFile())
                                    .setCheckFile(parameters.getCheckFile())
                                    .setRestrictFile(parameters.getRestrictFile())
                                    .setRestrictEnabled(parameters.isRestrictEnabled())
                                    .build(),
                            resultHandler
                    );
                } else {
                    // The reason comes from the decision chain, for example USER_OVERAGED when an
                    // adult was accepted before.
                    ResultHandler.sendResult(resultHandler, reason);
                }
            }
        });
    }

    @Override
    public void isUnderUk(@NonNull final Consumer<Boolean> consumer) {
        // A null consumer ends the call early, with no country fetch.
        if (consumer == null) {
            return;
        }

        final String localCountry = getLocalCountry();
        if (isUK(localCountry)) {
            consumer.accept(true);
        } else {
            // Reached only when the locale country is not in countryCodes; for example, locale
            // "DE" triggers a fetch, and a fetched "GB" then yields true.
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country country) {
                    if (country != null) {
                        consumer.accept(isUK(country.country));
                    } else {
                        // A null fetched country is treated as in scope, so the flow is shown
                        // rather than skipped.
                        consumer.accept(true);
                    }
                }
            });
        }
    }

    private String getLocalCountry() {
        return Locale.getDefault().getCountry();
    }

    private boolean isUK(String country) {
        Log.d(TAG, "isUK: " + country);
        // The set is rebuilt from countryCodes on every call.
        final TreeSet<String> codes = new TreeSet<>(Arrays.asList(countryCodes));
        return codes.contains(country);
    }

    @Override
    public void shouldShowCoppa(@NonNull final Consumer<Boolean> consumer) {
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean shouldShow, MRGSCOPPAShowResult.Reason reason) {
                if (consumer != null) {
                    consumer.accept(shouldShow);
                }
            }
        });
    }

    /**
     * The checks run in a fixed priority and the first match wins: stored adult acceptance, then
     * pending e-mails, then an accepted e-mail (shown again only on a new agreement version), then
     * an agreement already accepted, and finally the country check. Reordering them changes the
     * outcome, for example pending e-mails would otherwise override an adult acceptance.
     */
    private void shouldShowCoppaInternal(@NonNull BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> consumer) {
        final boolean acceptedAdultUser = storage.wasAcceptedAdultUser();
        if (acceptedAdultUser) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            // don't show second time if user was overaged
            return;
        }

        final boolean hasPendingEmails = storage.hasSavedPendingEmails();
        if (hasPendingEmails) {
            consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            // show if user applied emails to restrict and not check it
            return;
        }

        // show if we have result
        final AgreementCenter agreementCenter = AgreementCenter.getInstance();
        final boolean hasAtLeastOneEmail = storage.hasAtLeastOneAcceptedEmail();
        if (hasAtLeastOneEmail) {
            if (agreementCenter.hasNewAgreementVersion()) {
                consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            } else {
                consumer.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
            }
            return;
        }

        // if we don't have result, then check if user accepted the agreement
        final boolean alreadyShown = agreementCenter.isAgreementAcceptedAtLeastOnce();
        if (alreadyShown) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
            return;
        }

        isUnderUk(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isUk) {
                // isUnderUk passes only true or a result of isUK, never null, so unboxing here is
                // sound.
                consumer.accept(isUk, isUk
                        ? MRGSCOPPAShowResult.Reason.UNKNOWN
                        : MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA
                );
            }
        });
    }

    @Override
    public void sendEmail(@NonNull final String email, @NonNull final OnResponseCallback<MRGSSendEmailResult> callback) {

        // The caller's thread returns at once; the callback later runs on the UI thread.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                CoppaIml.this.sendEmailInternal(email, callback);
            }
        });
    }

    @WorkerThread
    private void sendEmailInternal(@NonNull String email, final OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(email, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                if (callback != null) {
                    // The response is parsed on the worker thread, and only the finished result is
                    // posted to the UI thread.
                    final MRGSSendEmailResult result = MRGSSendEmailResult.from(json);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (callback != null) {
                    // Any failure is reported with the same code, and the exception message is
                    // passed as is, even when it is null.
                    final MRGSError mrgsError = new MRGSError(ERROR_NETWORK_REQUEST, error.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(mrgsError);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void checkEmails(@NonNull final List<String> emails, @NonNull final OnResponseCallback<MRGSCheckEmailResult> callback) {
        // Same threading as sendEmail: the request runs in the background and the callback runs on
        // the UI thread.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                CoppaIml.this.checkResultInternal(emails, callback);
            }
        });
    }

    @WorkerThread
    private void checkResultInternal(@NonNull List<String> emails, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(emails, new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray json) {
                if (callback != null) {
                    // The whole JSON array is turned into one result before it is posted.
                    final MRGSCheckEmailResult result = MRGSCheckEmailResult.from(json);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (callback != null) {
                    // Failures carry ERROR_NETWORK_REQUEST, just as in sendEmailInternal.
                    final MRGSError mrgsError = new MRGSError(ERROR_NETWORK_REQUEST, error.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(mrgsError);
                        }
                    });
                }
            }
        });
    }
}
