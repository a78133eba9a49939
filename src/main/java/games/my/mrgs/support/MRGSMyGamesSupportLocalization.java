/*
 * Holds the game's replacement texts for three dialogs of the support widget, grouped by dialog.
 * Each group is written in one setter call and read back field by field through nullable getters.
 * Every field starts as null and stays so until its group's setter runs. Nothing here checks or
 * copies the texts.
 */
package games.my.mrgs.support;

import androidx.annotation.Nullable;

/**
 * The game's texts for the widget's dialogs: the error dialog and the two dialogs of the write
 * permission. An unset or empty text leaves the bundled one.
 */
public final class MRGSMyGamesSupportLocalization {

    /**
     * Title, message and single button of the error dialog, all written together by
     * setErrorDialogParams.
     */
    private String errorDialogTitle;
    private String errorDialogMessage;
    private String errorDialogButton;

    /**
     * The four texts of the rationale dialog, with separate ok and cancel buttons.
     */
    private String writePermissionRationaleTitle;
    private String writePermissionRationaleMessage;
    private String writePermissionRationaleOkButton;
    private String writePermissionRationaleCancelButton;

    /**
     * The four texts of the settings dialog; its confirming button is the settings button rather
     * than an ok button.
     */
    private String writePermissionSettingsTitle;
    private String writePermissionSettingsMessage;
    private String writePermissionSettingsSettingsButton;
    private String writePermissionSettingsCancelButton;

    /**
     * Replaces all three error texts at once. A null argument clears any text set before for that
     * field, so a caller changing one text must pass the others again.
     */
    public void setErrorDialogParams(String title, String message, String button) {
        errorDialogTitle = title;
        errorDialogMessage = message;
        errorDialogButton = button;
    }

    /**
     * Follows the same all-at-once rule as the error setter, for the four rationale texts.
     */
    public void setWritePermissionRationaleDialogParams(String title, String message, String okButton, String cancelButton) {
        writePermissionRationaleTitle = title;
        writePermissionRationaleMessage = message;
        writePermissionRationaleOkButton = okButton;
        writePermissionRationaleCancelButton = cancelButton;
    }

    public void setWritePermissionSettingsDialogParams(String title, String message, String settingsButton, String cancelButton) {
        writePermissionSettingsTitle = title;
        writePermissionSettingsMessage = message;
        writePermissionSettingsSettingsButton = settingsButton;
        writePermissionSettingsCancelButton = cancelButton;
    }

    /**
     * Each getter returns the stored text as it is, which is null until the matching setter has
     * run.
     */
    @Nullable
    public String getErrorDialogTitle() {
        return errorDialogTitle;
    }

    @Nullable
    public String getErrorDialogMessage() {
        return errorDialogMessage;
    }

    @Nullable
    public String getErrorDialogButton() {
        return errorDialogButton;
    }

    @Nullable
    public String getWritePermissionRationaleTitle() {
        return writePermissionRationaleTitle;
    }

    @Nullable
    public String getWritePermissionRationaleMessage() {
        return writePermissionRationaleMessage;
    }

    @Nullable
    public String getWritePermissionRationaleOkButton() {
        return writePermissionRationaleOkButton;
    }

    @Nullable
    public String getWritePermissionRationaleCancelButton() {
        return writePermissionRationaleCancelButton;
    }

    @Nullable
    public String getWritePermissionSettingsTitle() {
        return writePermissionSettingsTitle;
    }

    @Nullable
    public String getWritePermissionSettingsMessage() {
        return writePermissionSettingsMessage;
    }

    @Nullable
    public String getWritePermissionSettingsSettingsButton() {
        return writePermissionSettingsSettingsButton;
    }

    @Nullable
    public String getWritePermissionSettingsCancelButton() {
        return writePermissionSettingsCancelButton;
    }
}
