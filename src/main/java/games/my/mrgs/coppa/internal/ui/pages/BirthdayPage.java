/*
 * First page of the flow; it has no previous page, and process hands itself to the processor's
 * BirthdayPage overload.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BirthdayPage extends WebPage {

    public BirthdayPage(@NonNull String showFile, @NonNull String defaultFile) {
        super(showFile, defaultFile);
    }

    @Override
    public void process(@NonNull UrlProcessor processor, @NonNull String url) {
        processor.onProcess(this, url);
    }
}
