/*
 * Shows a one-off message dialog; its OK button only dismisses it, because no click listener is
 * set.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A plain alert with an OK button.
 */
public final class AlertUtils {
    private AlertUtils() {
    }

    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
