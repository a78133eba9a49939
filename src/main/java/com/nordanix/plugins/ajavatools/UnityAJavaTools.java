/*
 * Builds the whole tool set for a Unity game from one AJavaToolsFactory that shares a single
 * platform environment. Some parts are exposed as they are, while util, ui and internet are
 * wrapped in Unity-facing adapters. Integrity checks run once, as the last step of construction.
 */
package com.nordanix.plugins.ajavatools;

import com.nordanix.plugins.ajavatools.permissions.Permissions;

public class UnityAJavaTools {
    /**
     * Static so that the static nested AppExiter can reach the current activity, and so that the
     * factory and the internet wrapper share one environment.
     */
    private static final AJavaToolsPlatformEnvironment sPlatformEnvironment = new UnityPlatformEnvironment();

    public final AJTBackup backup;
    public final IDebugUtil debugUtil;
    public final UnityAJTUtil util;
    public final PlayerInfo playerInfo;
    public final AJTDeviceInfo deviceInfo;
    public final AJTGameInfo gameInfo;
    public final UnityAJTUI ui;
    public final UnityAJTInternet internet;
    public final Permissions permissions;

    /**
     * Creates and initializes an AJavaTools system.
     *
     * @param debugMode debug mode.  See {@link AJavaToolsFactory}
     * @param permissionsCallbackObject name of the Unity GameObject that receives permission results
     */
    public UnityAJavaTools(boolean debugMode, String permissionsCallbackObject)
    {
        final AJavaToolsFactory factory = new AJavaToolsFactory(sPlatformEnvironment, debugMode, new AppExiter());
        backup = factory.createBackup();
        debugUtil = factory.createDebugUtil();
        deviceInfo = factory.createDeviceInfo();

        playerInfo = factory.createPlayerInfo();
        gameInfo = factory.createGameInfo();

        // Permission results go to the named Unity GameObject, not to a Java listener.
        permissions = factory.createPermissions(new UnityPermissionsCallback(permissionsCallbackObject));
        util = new UnityAJTUtil(factory.createUtil());
        ui = new UnityAJTUI(factory.createUI());
        internet = new UnityAJTInternet(sPlatformEnvironment, factory.createInternet());

        // Runs only after util is assigned, so it must stay after the wrapper is built.
        util.runIntegrityChecks();
    }

    /**
     * Passed to the factory as a Runnable; running it finishes the current activity.
     */
    private static class AppExiter implements Runnable {
        @Override
        public void run() {
            sPlatformEnvironment.getCurrentActivity().finish();
        }
    }
}
