package com.nordanix.plugins.ajavatools;

import android.content.SharedPreferences;

import com.nordanix.plugins.ajavatools.util.SharedPreferencesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Player state kept in the given SharedPreferences; values read back default to zero or false when
 * never written.
 */
public class PlayerInfo {
    private static final String SHAREDPREF_KEY_TUTORIAL_COMPLETE = "tutorial-complete";
    
    /**
     * Stored as a long even though the accessors take and return int, so reads go through
     * getPropertyLong and are narrowed.
     */
    private static final String SHAREDPREF_KEY_LTV = "lifetime-value-cents";

    private final SharedPreferences mPrefs;
    private final int mVersionCode;
    
    private final Logger mLog = LoggerFactory.getLogger(PlayerInfo.class);
    
    public PlayerInfo(SharedPreferences prefs, int versionCode) {
        mPrefs = prefs;
        mVersionCode = versionCode;
    }
    
    /**
     * @return the lifetime value (in cents) of the player
     */
    public int getLifetimeValue() {
        // Narrowing cast: a stored value beyond the int range would wrap rather than clamp.
        return (int) getPropertyLong(SHAREDPREF_KEY_LTV, 0);
    }
    
    /**
     * Sets the LTV property of the user
     */
    public void setLifetimeValue(int cents) {
        mLog.trace("setLifetimeValue({})", cents);
        // apply() writes asynchronously, so a crash straight after may lose the value; reads in
        // this process see it at once.
        mPrefs.edit().putLong(SHAREDPREF_KEY_LTV, cents).apply();
    }
    
    /**
     * @return the number of times the app was run from first installation
     */
    public int getRunCount() {
        return (int) getPropertyLong("run-count", 0);
    }

    /**
     * @return the number of times the current version of the app was run
     */
    public int getRunCountThisVersion() {
        // Key embeds the version code, e.g. version 42 reads "run-count-42", so each app version
        // counts separately.
        return (int) getPropertyLong("run-count-" + mVersionCode, 0);
    }
    
    /**
     * @return the timestamp of the first time the app was installed.  Note this information
     * may be lost if the app's data gets cleared
     */
    public long getInstallTimestamp() {
        // Zero means no timestamp has been recorded under this key.
        return getPropertyLong("install-timestamp", 0);
    }
    
    public boolean isTutorialCompleted() {
        return mPrefs.getBoolean(SHAREDPREF_KEY_TUTORIAL_COMPLETE, false);
    }

    public void setTutorialCompleted(boolean isCompleted)
    {
        mLog.trace("setTutorialCompleted({})", isCompleted);
        mPrefs.edit().putBoolean(SHAREDPREF_KEY_TUTORIAL_COMPLETE, isCompleted).apply();
    }
    
    public long getPropertyLong(String name, long defaultValue) {
        return SharedPreferencesUtil.getPropertyLong(mPrefs, name, defaultValue);
    }
    
    public String getPropertyString(String name, String defaultValue) {
        return SharedPreferencesUtil.getPropertyString(mPrefs, name, defaultValue);
    }
}
