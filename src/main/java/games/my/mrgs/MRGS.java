package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSURLEncoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's common helpers: time, hashes, local encryption, user defaults, HTTP forms.
 */
public final class MRGS {
    private static final String USER_DEFAULTS = "mrgs_user_defaults";

    private MRGS() {
    }

    /** Seconds since the epoch. */
    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static String md5(String text) {
        return md5(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    /** The md5 of the file's bytes, or null when it can't be read. */
    public static String md5File(String path) {
        byte[] data = MRGSFileManager.readFile(path);
        return data == null ? null : md5(data);
    }

    public static boolean isMd5Hash(String text) {
        return text != null && text.matches("[0-9a-fA-F]{32}");
    }

    private static String md5(byte[] data) {
        byte[] digest = digest(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Encrypts data with AES under the md5 of key; null on failure. */
    public static byte[] encode(byte[] data, byte[] key) {
        return crypt(Cipher.ENCRYPT_MODE, data, key, true);
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return decode(data, key, true);
    }

    /** Decrypts what encode made with the same key; null when it can't (logged when log is set). */
    public static byte[] decode(byte[] data, byte[] key, boolean log) {
        return crypt(Cipher.DECRYPT_MODE, data, key, log);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key, boolean log) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(digest(key), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            if (log) {
                MRGSLog.error("MRGS crypt failed: " + e);
            }
            return null;
        }
    }

    private static SharedPreferences userDefaults() {
        return MRGService.getAppContext().getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    public static String getUserDefaults(String key, String defaultValue) {
        return userDefaults().getString(key, defaultValue);
    }

    /** Stores the value under the key; null removes it. */
    public static void setUserDefaults(String key, String value) {
        if (value == null) {
            userDefaults().edit().remove(key).apply();
        } else {
            userDefaults().edit().putString(key, value).apply();
        }
    }

    /**
     * The map as an HTTP form, keys sorted: "a=1&b=x%20y"; nested maps give "key[sub]=value",
     * each inside prefix when one is given.
     */
    public static String formatForHTTP(Map<?, ?> map, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(toStringKeys(map)).entrySet()) {
            String key = prefix == null ? e.getKey().toString() : prefix + "[" + e.getKey() + "]";
            String part = e.getValue() instanceof Map
                    ? formatForHTTP((Map<?, ?>) e.getValue(), key)
                    : MRGSURLEncoder.encodeUTF8(key) + "=" + MRGSURLEncoder.encodeUTF8(String.valueOf(e.getValue()));
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static Map<Object, Object> toStringKeys(Map<?, ?> map) {
        Map<Object, Object> out = new TreeMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                out.put(e.getKey().toString(), e.getValue());
            }
        }
        return out;
    }
}
