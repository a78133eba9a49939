/*
 * Final page for a user who is not allowed through; any action URL from it routes back to
 * BirthdayPage via the RestrictPage overload.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RestrictPage extends WebPage {

    public RestrictPage(@NonNull String showFile, @NonNull String defaultFile) {
        super(showFile,defaultFile);
    }

    @Override
    public void process(@NonNull UrlProcessor processor, @NonNull String url) {
        processor.onProcess(this, url);
    }
}
