/*
 * Exposes app facts for the host: the package name, the version name and code, and paths to the
 * internal and external files directories, the APK and the main OBB. The package info is fetched
 * once at construction, and the version getters read that cached copy. The path getters turn File
 * results into strings and pass null through.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;

import java.io.File;
import java.util.Map;

public class AJTGameInfo {

    private final Context mContext;
    private final String mMainObbName;
    private final PackageInfo mPackageInfo;

    public AJTGameInfo(Context context, Map<String, Object> config) {
        // Keeps the application context rather than the context passed in, which may be an
        // activity.
        mContext = context.getApplicationContext();
        mMainObbName = InternalUtil.mainObbFileName(config);
        try {
            // Flags 0 asks for no extra fields. If the lookup of the app's own package fails, the
            // error is rethrown unchecked through Common.propagate, so construction fails rather
            // than leaving mPackageInfo unset.
            mPackageInfo = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw Common.propagate(e);
        }
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }

    public String getVersionName() {
        return mPackageInfo.versionName;
    }

    public int getVersionCode() {
        return mPackageInfo.versionCode;
    }

    public String getFilesPath() {
        return InternalUtil.getFilesDir(mContext).getPath();
    }

    public String getExternalFilesPath() {
        File path = InternalUtil.getExternalFilesDir(mContext);
        return path != null ? path.getPath() : null;
    }

    public String getApkPath() {
        File ret = InternalUtil.getApkPath(mContext);
        return ret != null ? ret.getAbsolutePath() : null;
    }

    public String getObbPath(String obbId) {
        File ret = InternalUtil.getObbPath(mContext, mMainObbName);
        return ret != null ? ret.getAbsolutePath() : null;
    }

}
