/*
 * Pass-through over AJTUtil for the engine: each method forwards its arguments to the AJTUtil
 * method of the same name and returns its result unchanged, and runIntegrityChecks is the only one
 * that changes the call, by passing null.
 */
package com.nordanix.plugins.ajavatools;

/**
 * Interface that is more unity friendly for {@link AJTUtil}.
 */
public class UnityAJTUtil {
    /**
     * The wrapped utility; every call goes to this one instance.
     */
    private final AJTUtil mUtil;

    public UnityAJTUtil(AJTUtil util) {
        mUtil = util;
    }

    /**
     * Runs the integrity checks; their report goes out as events only.
     */
    public void runIntegrityChecks() {
        mUtil.runIntegrityChecks(null);
    }

    public boolean launchGame(String packageName, String altUrl) {
        // AJTUtil's boolean is returned as is; what true means is settled there.
        return mUtil.launchGame(packageName, altUrl);
    }

    public void relaunchGame(int delayMS) {
        mUtil.relaunchGame(delayMS);
    }

    public String getProperty(String key, String fallback) {
        return mUtil.getProperty(key, fallback);
    }

    public void sendBroadcast(String action, String uri) {
        mUtil.sendBroadcast(action, uri);
    }

    public void copyToClipboard(String text) {
        mUtil.copyToClipboard(text);
    }

    public void verifySignature() {
        mUtil.verifySignature();
    }

    /**
     * Whatever AJTUtil hands back, null included, is returned without change.
     */
    public String consumeLaunchUriString() {
        return mUtil.consumeLaunchUriString();
    }

    public void shareText(String prefillText, String applicationPackageName) {
        mUtil.shareText(prefillText, applicationPackageName);
    }

    public void shareLocalImage(String imagePath, String prefillText, String applicationPackageName) {
        mUtil.shareLocalImage(imagePath, prefillText, applicationPackageName);
    }
}
