/*
 * Collects the options used when opening the support widget. A config from newInstance starts on
 * the main page, with no auth code, no localization, not full screen, and the error dialog on.
 * Setters change the one object in place, so a config reused for a later opening keeps any values
 * set earlier.
 */
package games.my.mrgs.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * How the support widget opens: its page, the auth code, full screen, the texts of its dialogs and
 * whether an error shows a dialog (it does by default).
 */
public final class MRGSMyGamesSupportWidgetConfig {

    private String authCode;
    private boolean fullscreen;
    /**
     * The empty custom path is the default, so getPage returns a page for a fresh config without
     * any setPage call.
     */
    private MRGSMyGamesSupportWidgetPage page = MRGSMyGamesSupportWidgetPage.makeCustomPath("");
    private MRGSMyGamesSupportLocalization localization;
    private boolean showErrorDialog = true;

    private MRGSMyGamesSupportWidgetConfig() {
    }

    @NonNull
    public static MRGSMyGamesSupportWidgetConfig newInstance() {
        return new MRGSMyGamesSupportWidgetConfig();
    }

    @Nullable
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(@Nullable String authCode) {
        this.authCode = authCode;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @NonNull
    public MRGSMyGamesSupportWidgetPage getPage() {
        return page;
    }

    /**
     * The page must not be null, because toString calls page.getPath() and getPage promises a
     * non-null value.
     */
    public void setPage(@NonNull MRGSMyGamesSupportWidgetPage page) {
        this.page = page;
    }

    @Nullable
    public MRGSMyGamesSupportLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(@Nullable MRGSMyGamesSupportLocalization localization) {
        this.localization = localization;
    }

    public boolean isShowErrorDialog() {
        return showErrorDialog;
    }

    public void setShowErrorDialog(boolean showErrorDialog) {
        this.showErrorDialog = showErrorDialog;
    }

    @NonNull
    @Override
    public String toString() {
        // The localization is left out, and the auth code is printed as it is stored.
        return "MRGSMyGamesSupportWidgetConfig{page=" + page.getPath() + ", fullscreen=" + fullscreen
                + ", authCode=" + authCode + ", showErrorDialog=" + showErrorDialog + "}";
    }
}
