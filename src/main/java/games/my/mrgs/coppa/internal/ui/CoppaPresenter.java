/*
 * Drives the COPPA dialog: it picks the first page, reacts to the router's events and calls the
 * SDK's send and check operations, keeping the pending e-mails in storage. loadContent opens the
 * check page for the newest pending e-mail, or the birthday page when none is pending. Router
 * callbacks then move between pages, and every ending goes through finish, which reports to the
 * receiver and closes the view. onDetach drops the view, so each view call is guarded by a null
 * check, and network answers that arrive after detaching only update storage and the current
 * e-mail.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.ResultReceiver;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.ui.pages.PageRouter;
import games.my.mrgs.coppa.internal.ui.pages.WebPage;

import java.util.List;

/**
 * The COPPA flow: birthday; an adult ends it. A child gives a parent's e-mail, which the server
 * is sent; the check page asks the server whether the parent answered: confirmed ends the flow,
 * declined shows the restrict page (or ends the flow when restricting is off), no answer yet says
 * so. E-mails sent and not answered bring the check page back at the next showing.
 */
final class CoppaPresenter implements Contract.Presenter, PageRouter.OnRouteListener {
    /**
     * Null after onDetach; every use must check it.
     */
    @Nullable
    private Contract.View view;
    private final CoppaOptions options;
    private final CoppaStorage storage;
    private final ResultReceiver callback;
    private final PageRouter router;
    private String email;

    CoppaPresenter(@NonNull Contract.View view, @Nullable CoppaOptions options,
                   @NonNull CoppaStorage storage, @Nullable ResultReceiver callback) {
        this.view = view;
        // Null options fall back to the builder's defaults: the SDK's pages, with restricting off.
        this.options = options != null ? options : CoppaOptions.builder().build();
        this.storage = storage;
        this.callback = callback;
        // The router gets the resolved options and reports page changes and user actions back
        // through this presenter.
        this.router = new PageRouter(this.options, this);
    }

    @Override
    public void loadContent() {
        List<String> pending = storage.getPendingEmails();
        if (pending.isEmpty()) {
            router.showBirthday();
        } else {
            // The list's last entry is used; for example, pending [a, b] reopens the check page
            // for b, and b becomes the e-mail that sendEmailAgain resends.
            email = pending.get(pending.size() - 1);
            router.showCheckResult(email);
        }
    }

    @Override
    public void processUrl(String url) {
        router.processUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back moves only within the router's history; on the first page it is ignored and the
        // dialog stays open.
        if (router.canGoBack()) {
            router.goBack();
        }
    }

    @Override
    public void onDetach() {
        view = null;
    }

    @Override
    public void onPageChanged(@NonNull WebPage newPage) {
        if (view != null) {
            view.hideKeyboard();
            // The keyboard is hidden before the new page is shown; the page content is built with
            // the view's context.
            view.showPage(newPage.getContent(view.getContext()));
        }
    }

    @Override
    public void onBirthdayChanged(boolean overAged) {
        if (overAged) {
            // Storage records the adult before the result is sent and the dialog closes.
            storage.saveAcceptedAdultUser();
            finish(MRGSCOPPAShowResult.Reason.USER_OVERAGED);
        } else {
            router.showEmail();
        }
    }

    @Override
    public void onHandleEmail(@Nullable String email) {
        // A null address, or one the platform's e-mail pattern rejects, keeps the user on the page
        // with an error, and nothing is sent.
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (view != null) {
                view.showError("E-mail", "Enter your parent's e-mail address.");
            }
            return;
        }
        send(email);
    }

    @Override
    public void sendEmailAgain() {
        // Resends the remembered e-mail, which is set by loadContent or by a successful send.
        send(email);
    }

    private void send(final String email) {
        if (view != null) {
            view.showLoader("Sending…");
        }
        MRGSCOPPA.getInstance().sendEmail(email, new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // Only a successful send adds the e-mail to the pending list and makes it current;
                // a failure leaves both as they were.
                storage.addPendingEmail(email);
                CoppaPresenter.this.email = email;
                if (view != null) {
                    // The check page is shown only while a view is attached; after detaching, the
                    // e-mail still stays pending, so the next showing opens its check page.
                    view.hideLoader();
                    router.showCheckResult(email);
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                showError(error);
            }
        });
    }

    @Override
    public void onCheckResult() {
        if (view != null) {
            view.showLoader("Checking…");
        }
        // All pending e-mails are checked in one call, not only the current one.
        MRGSCOPPA.getInstance().checkEmails(storage.getPendingEmails(), new MRGSCOPPA.OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(MRGSCheckEmailResult result) {
                // Answers are stored before the view check, so they count even if the dialog was
                // closed in the meantime.
                for (String e : result.getDeclinedEmails()) {
                    storage.answered(e, false);
                }
                for (String e : result.getAcceptedEmails()) {
                    storage.answered(e, true);
                }
                if (view == null) {
                    return;
                }
                view.hideLoader();
                // Precedence works like this: any accepted e-mail wins; if none is accepted and
                // none is declined, the answer is not in yet; declined e-mails lead to the
                // restrict page when restricting is on, otherwise they end the flow. For example,
                // accepted [a] with declined [b] finishes as accepted.
                if (!result.getAcceptedEmails().isEmpty()) {
                    finish(MRGSCOPPAShowResult.Reason.EMAIL_ACCEPTED);
                } else if (result.getDeclinedEmails().isEmpty()) {
                    view.showError("Not confirmed yet", "Your parent has not confirmed the e-mail yet.");
                } else if (options.isRestrictEnabled()) {
                    router.showRestrict();
                } else {
                    finish(MRGSCOPPAShowResult.Reason.EMAIL_DECLINED);
                }
            }

            @Override
            public void onFailure(MRGSError error) {
                showError(error);
            }
        });
    }

    private void showError(MRGSError error) {
        if (view != null) {
            view.hideLoader();
            // String.valueOf turns a null error text into the word null instead of failing.
            view.showError("Connection error", String.valueOf(error.getErrorText()));
        }
    }

    private void finish(MRGSCOPPAShowResult.Reason reason) {
        // The result is sent even when the view is gone; a null receiver makes this step a no-op.
        ResultHandler.sendShownResult(callback, reason);
        if (view != null) {
            view.closeDialog();
        }
    }
}
