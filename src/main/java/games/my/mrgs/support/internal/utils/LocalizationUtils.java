/*
 * Resolves the text of the support error dialog's title, message and button. Each method returns
 * the caller's localization value when one is given and non-empty, and otherwise falls back to the
 * bundled string resource.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.support.MRGSMyGamesSupportLocalization;
import games.my.mrgs.support.R;
import games.my.mrgs.utils.MRGSStringUtils;

public final class LocalizationUtils {

    private LocalizationUtils() {
    }

    @NonNull
    public static String getErrorDialogTitle(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        // The getter is called twice, once to test and once to return. A localization object whose
        // title is empty still falls back to R.string.mrgs_support_error_dialog_title rather than
        // showing a blank title.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getErrorDialogTitle())) {
            return localization.getErrorDialogTitle();
        } else {
            return context.getString(R.string.mrgs_support_error_dialog_title);
        }
    }

    @NonNull
    public static String getErrorDialogMessage(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        // Same fallback rule as the title: an empty custom message yields the bundled message
        // resource.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getErrorDialogMessage())) {
            return localization.getErrorDialogMessage();
        } else {
            return context.getString(R.string.mrgs_support_error_dialog_message);
        }
    }

    @NonNull
    public static String getErrorDialogButton(@NonNull Context context, @Nullable MRGSMyGamesSupportLocalization localization) {
        // Same fallback rule: an empty custom button label yields the bundled button resource.
        if (localization != null && MRGSStringUtils.isNotEmpty(localization.getErrorDialogButton())) {
            return localization.getErrorDialogButton();
        } else {
            return context.getString(R.string.mrgs_support_error_dialog_button);
        }
    }
}
