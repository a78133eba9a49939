/*
 * Reports each finished permission request to a Unity GameObject through one fixed method name.
 */
package com.nordanix.plugins.ajavatools;

import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.ajavatools.util.Common;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;

public class UnityPermissionsCallback implements Permissions.Callback {
    private final String mGameObjectName;

    public UnityPermissionsCallback(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    @Override
    public void onPermissionRequestCompleted(String permission, boolean success) {
        // The permission name and the result are joined with "|", so the Unity side has to split
        // the text to get both values.
        UnityPlayer.UnitySendMessage(mGameObjectName, "OnRequestPermissionResult",
                Common.stringJoin("|", new Serializable[]{permission, Boolean.valueOf(success)}));
    }
}
