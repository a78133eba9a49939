/*
 * Page where a parent's email is entered; its back link is rewritten for the router, and back
 * navigation returns to BirthdayPage.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EmailPage extends WebPage {

    private static final String PLACEHOLDER_BACK = "?action=back";
    /**
     * A URL from this page without a parentEmail parameter, such as this back link, makes
     * PageRouter return to the birthday page.
     */
    private static final String ACTION_BACK = "about:blank?action=back";

    public EmailPage(@NonNull String showFile, @NonNull String defaultFile) {
        super(showFile, defaultFile);
    }

    @Nullable
    @Override
    public Class<?> getPreviousPage() {
        return BirthdayPage.class;
    }

    @Override
    public void process(@NonNull UrlProcessor processor, @NonNull String url) {
        processor.onProcess(this, url);
    }

    @NonNull
    @Override
    public String getContent(@NonNull Context context) throws AssertionError {
        return super.getContent(context)
                .replace(PLACEHOLDER_BACK, ACTION_BACK);
    }
}
