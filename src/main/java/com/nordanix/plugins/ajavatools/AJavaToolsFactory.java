/*
 * Builds the plugin's helper objects once, from the current activity's application context, and
 * hands out those same instances through its getters. The exception is createPermissions, which
 * makes a new Permissions on every call. The constructor loads the version code, the "glushared"
 * preferences and the config map, and passes the config to both AJTUtil and AJTGameInfo. The debug
 * flag chooses between a real debug utility and a stub.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;
import com.nordanix.plugins.ajavatools.util.LocalBroadcastManagerSender;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AJavaToolsFactory {
  private static final String GLU_SHARED_PREFS = "glushared";

  private final Logger mLog = LoggerFactory.getLogger(AJavaToolsFactory.class.getName());
  private final AJTBackup mBackup;
  private final AJTDeviceInfo mDeviceInfo;
  private final AJTGameInfo mGameInfo;
  private final AJTInternet mInternet;
  private final PlayerInfo mPlayerInfo;
  private final AJTUI mUI;
  private final AJTUtil mUtil;
  private final IDebugUtil mDebugUtil;
  private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
  private final Context mContext;

  /**
   * Before anything is built, a null environment or exit callback is rejected through
   * Common.require.
   */
  public AJavaToolsFactory(AJavaToolsPlatformEnvironment platformEnvironment, boolean debug,
      Runnable exitApp) {
    Common.require(platformEnvironment != null, "platformEnvironment == null");
    Common.require(exitApp != null, "exitApp == null");
    mLog.info("AJavaTools Version: {}", BuildConfig.VERSION_NAME);

    Context context = platformEnvironment.getCurrentActivity().getApplicationContext();

    int version = InternalUtil.getVersionCode(context);
    SharedPreferences prefs = context.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);
    Map<String, Object> config = InternalUtil.loadConfig(context);

    mPlayerInfo = new PlayerInfo(prefs, version);
    mDeviceInfo = new AJTDeviceInfo(platformEnvironment);
    // AJTDeviceInfo must be built first because its screen size sizes the UI, and the UI in turn
    // is passed to AJTUtil, AJTBackup and every Permissions.
    mUI = new AJTUI(platformEnvironment, exitApp, mDeviceInfo.getScreenWidth(),
        mDeviceInfo.getScreenHeight());
    mUtil = new AJTUtil(context, mUI, exitApp, config, new LocalBroadcastManagerSender(context));
    mGameInfo = new AJTGameInfo(context, config);
    mInternet = new AJTInternet(platformEnvironment);
    // AJTUtil is created above because the backup helper receives it.
    mBackup = new AJTBackup(context, mUtil, mUI);
    mDebugUtil = doCreateDebugUtil(context, debug);
    mPlatformEnvironment = platformEnvironment;
    mContext = context;
  }

  /**
   * Despite the create prefix, every call returns the instance built in the constructor.
   */
  public PlayerInfo createPlayerInfo() {
    return mPlayerInfo;
  }

  public AJTUtil createUtil() {
    return mUtil;
  }

  public AJTUI createUI() {
    return mUI;
  }

  public AJTInternet createInternet() {
    return mInternet;
  }

  public AJTDeviceInfo createDeviceInfo() {
    return mDeviceInfo;
  }

  public AJTGameInfo createGameInfo() {
    return mGameInfo;
  }

  public AJTBackup createBackup() {
    return mBackup;
  }

  public IDebugUtil createDebugUtil() {
    return mDebugUtil;
  }

  public Permissions createPermissions(Permissions.Callback callback) {
    return new Permissions(mPlatformEnvironment, mContext, mUI, callback);
  }

  private static IDebugUtil doCreateDebugUtil(Context context, boolean debug) {
    // A debug build gets AJTDebugUtil with the app's external files directory; otherwise a
    // DebugUtilStub is used.
    return debug
      ? new AJTDebugUtil(context, InternalUtil.getExternalFilesDir(context))
      : new DebugUtilStub();
  }

}
