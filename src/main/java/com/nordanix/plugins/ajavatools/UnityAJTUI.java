package com.nordanix.plugins.ajavatools;

/**
 * Interface that is more unity friendly for {@link AJTUI}.
 */
public class UnityAJTUI {
    private final AJTUI mUI;
    
    public UnityAJTUI(AJTUI ui) {
        mUI = ui;
    }
    
    /**
     * @see AJTUI#showToast(String) 
     */
    public void showToast(String text) {
        mUI.showToast(text);
    }
    
    /**
     * @see AJTUI#startIndeterminateProgress(int) 
     */
    public void startIndeterminateProgress(int delay) {
        mUI.startIndeterminateProgress(delay);
    }
    
    /**
     * @see AJTUI#stopIndeterminateProgress() 
     */
    public void stopIndeterminateProgress() {
        mUI.stopIndeterminateProgress();
    }
    
    /**
     * @see AJTUI#getString(String, String[])
     */
    public String getString(String name, String[] parameters) {
        return mUI.getString(name, parameters);
    }
    
    /**
     * @see AJTUI#getStringArray(String, String[])
     */
    public String[] getStringArray(String name, String[] parameters) {
        return mUI.getStringArray(name, parameters);
    }

    /**
     * Displays an alert to the user.  When the user chooses a button, the given callback
     * method is called on the given gameObject with the id of the chosen button.
     *
     * @param gameObject the name of the gameObject to notify of the users selection
     * @param callback the name of the method to call on the gameObject
     * @param title The title to display for this alert
     * @param message The message to display to the user
     * @param yesLabel A label for the "yes" button.  May be left null if the button should not show
     * @param noLabel A label for the "no" button.  May be left null if the button should not show
     * @param neutralLabel A label for the "neutral" button.  May be left null if the button should not show
     */
    public void showAlert(String gameObject, String callback, 
            String title, String message, 
            String yesLabel, String noLabel, String neutralLabel) {
        // A fresh callback is built per call, so each alert reports to the GameObject named in
        // that call; null labels are passed through unchanged.
        mUI.showAlert(new UnityAlertCallback(gameObject,  callback), title, message, yesLabel, noLabel, neutralLabel);
    }
    
    /**
     * Shows the user a prompt to enable local notifications.
     * The given callback method is called on the given game object with the id of the
     * button the user chose.
     * @param gameObject name of the gameObject to notify of the user's selection
     */
    public void showNotificationPrompt(String gameObject, String callback) {
        // The chosen button id reaches Unity as a decimal string through UnityAlertCallback.
        mUI.showNotificationPrompt(new UnityAlertCallback(gameObject, callback));
    }
    
    /**
     * Shows the user a dialog asking if they would like to exit.
     * The given callback method is called on the given game object with the id of the
     * button the user chose.
     * @param gameObject name of the gameObject to notify of the user's selection
     */
    public void  showExitPrompt(String gameObject, String callback) {
        // Same reporting as showAlert: the button id is sent as text to the given method.
        mUI.showExitPrompt(new UnityAlertCallback(gameObject, callback));
    }

    /**
     * Shows the chooser dialog for a cast device.
     * @param gameObject name of the gameObject to notify of the user's selection
     */
    public void showCastChooserDialog(String gameObject, String callback, String caption, String noDevicesMessage, String[] deviceNames) {  mUI.showCastChooserDialog(new UnityCastDialogCallback(gameObject, callback), caption, noDevicesMessage, deviceNames); }

    /**
     * Shows the cast controller dialog for a cast device.
     * @param gameObject name of the gameObject to notify of the user's selection
     */
    public void showCastControllerDialog(String gameObject, String callback, String caption, String stopText) {
        // Uses UnityCastDialogCallback rather than UnityAlertCallback, so results follow that
        // callback's format instead of a button id.
        mUI.showCastControllerDialog(new UnityCastDialogCallback(gameObject, callback), caption, stopText);
    }
}
