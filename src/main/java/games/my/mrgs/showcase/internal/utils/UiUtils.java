package games.my.mrgs.showcase.internal.utils;

import android.view.View;
import android.view.Window;

public final class UiUtils {

    private UiUtils() {
    }

    /** Hides the status and navigation bars (they come back for a moment on a swipe). */
    @SuppressWarnings("deprecation")
    public static void applyFullScreenMode(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Hides the view when the condition holds. */
    public static void hideIf(boolean condition, View view) {
        if (condition && view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
