package com.nordanix.plugins.ajavatools;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * The game's data and Android's backup service.
 */
public class AJTBackup {
    private final Context mContext;
    private final AJTUtil mUtil;
    private final AJTUI mUI;

    public AJTBackup(Context context, AJTUtil util, AJTUI ui) {
        mContext = context.getApplicationContext();
        mUtil = util;
        mUI = ui;
    }

    /** Tells Android's backup service that the game's data changed, so it is backed up. */
    public void requestBackup() {
        new BackupManager(mContext).dataChanged();
    }

    /**
     * Once after Android restored the game's data: tells the player. Returns whether it was
     * restored.
     */
    public boolean checkRestored() {
        boolean restored = mUtil.isDataRestored();
        if (restored) {
            mUI.showToast(mUI.getString("ajt_backup_restored", null));
        }
        return restored;
    }
}
