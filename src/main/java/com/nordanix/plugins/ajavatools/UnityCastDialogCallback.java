package com.nordanix.plugins.ajavatools;

/**
 * Sends the result of a cast dialog to a Unity GameObject method: the index of the chosen device,
 * or the id of the button chosen.
 */
class UnityCastDialogCallback extends UnityAlertCallback {
    public UnityCastDialogCallback(String gameObjectName, String callbackName) {
        super(gameObjectName, callbackName);
    }
}
