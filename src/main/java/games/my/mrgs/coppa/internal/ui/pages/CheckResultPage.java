/*
 * Page that confirms an email was sent to a parent. Its HTML gets the entered address and
 * rewritten action links before display. Back navigation leads to EmailPage.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CheckResultPage extends WebPage {

    /**
     * Token in the HTML that is replaced with the HTML-encoded email.
     */
    private static final String PLACEHOLDER_EMAIL = "$COPPA_EMAIL_PLACEHOLDER$";

    private static final String PLACEHOLDER_CHANGE_EMAIL = "?action=changeEmail";
    /**
     * Rewrites the relative action link into an about:blank URL; PageRouter then finds the word
     * changeEmail in it.
     */
    private static final String ACTION_CHANGE_EMAIL = "about:blank?action=changeEmail";

    private static final String PLACEHOLDER_SEND_EMAIL_AGAIN = "?action=sendEmailAgain";
    private static final String ACTION_SEND_EMAIL_AGAIN = "about:blank?action=sendEmailAgain";

    @Nullable
    private String email = null;

    public CheckResultPage(@NonNull String showFile, @NonNull String defaultFile) {
        super(showFile, defaultFile);
    }

    public void setEmail(@NonNull String email) {
        // Must be set before getContent runs; PageRouter.showCheckResult does this just before
        // switching to the page.
        this.email = email;
    }

    @Nullable
    @Override
    public Class<?> getPreviousPage() {
        return EmailPage.class;
    }

    @Override
    public void process(@NonNull UrlProcessor processor, @NonNull String url) {
        processor.onProcess(this, url);
    }

    @NonNull
    @Override
    public String getContent(@NonNull Context context) throws AssertionError {
        // htmlEncode escapes characters such as < and & in the address, so it shows as text rather
        // than markup; each replace changes every occurrence of its placeholder.
        return super.getContent(context)
                .replace(PLACEHOLDER_EMAIL, TextUtils.htmlEncode(email))
                .replace(PLACEHOLDER_CHANGE_EMAIL, ACTION_CHANGE_EMAIL)
                .replace(PLACEHOLDER_SEND_EMAIL_AGAIN, ACTION_SEND_EMAIL_AGAIN);
    }
}
