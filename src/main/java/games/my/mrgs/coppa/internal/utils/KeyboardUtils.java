/*
 * Hides the soft keyboard for the view that has focus in a dialog by passing that view's window
 * token to the system input method service.
 */
package games.my.mrgs.coppa.internal.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class KeyboardUtils {

    public static void hideKeyboard(Dialog dialog) {
        // Returns quietly when there is no dialog or no focused view, or when the focused view has
        // no window token, so callers may invoke it at any time.
        if (dialog == null || dialog.getCurrentFocus() == null || dialog.getCurrentFocus().getWindowToken() == null) {
            return;
        }
        Context context = dialog.getContext();
        if (context == null) {
            return;
        }
        IBinder windowToken = dialog.getCurrentFocus().getWindowToken();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flag InputMethodManager.HIDE_NOT_ALWAYS means a keyboard that was shown forcibly
        // stays open.
        inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
