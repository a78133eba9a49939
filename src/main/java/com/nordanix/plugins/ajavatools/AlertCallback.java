package com.nordanix.plugins.ajavatools;

/**
 * Receives the id of the button chosen in an alert (the DialogInterface.BUTTON_* ids).
 */
public interface AlertCallback {
    void onAlertButtonClicked(int which);
}
