/*
 * Stand-in for the Audience Network SDK's AdSettings (no registry serves it): keeps the test
 * devices added, and, like the SDK, writes to the log the call that would make this device a test
 * device while its hash (made from the device's build fingerprint) is not among them.
 */
package com.facebook.ads;

import android.os.Build;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
        String hash = deviceHash();
        if (testDevices.contains(hash)) {
            Log.i("AudienceNetwork", "Test mode: this device (" + hash + ") is a test device");
        } else {
            Log.d("AudienceNetwork", "Test device " + deviceIdHash + " added. To get test ads on this device, call"
                    + " AdSettings.addTestDevice(\"" + hash + "\");");
        }
    }

    private static String deviceHash() {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Build.FINGERPRINT.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
