/*
 * Shared helpers for the expansion downloader: a lazily loaded lookup into properties decrypted
 * with AES from the app's raw "properties" resource, a folder for expansion (OBB) files that
 * depends on the platform version, and a logging wrapper. The static DEBUG flag is the switch they
 * share: it gates every Log method and the stack trace printed when loading the properties fails.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GluHelpers {
	public static boolean TRUE_DEBUG = false;
	public static boolean DEBUG = false;
	
	private static Properties	properties;
	
	/**
	 * Loads the properties once, lazily, and reuses them. Synchronized, so only one thread loads
	 * and others wait for it. If loading fails, the empty Properties is kept and never retried, so
	 * every lookup returns null.
	 */
	public static synchronized String getProperty(final Context context, final String name) {
		if (properties == null) {
			properties = new Properties();
			InputStream in = null;
			
			try {
				// placeholder: the AES key for the raw properties resource
				final byte[] skey = new byte[16];
				
				// The raw resource is read through this cipher in CBC mode, so the key and IV here
				// must match the ones used to encrypt it; PKCS5 padding is stripped as the stream
				// ends.
				final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// placeholder: the IV for the raw properties resource
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(skey, "AES"), new IvParameterSpec(new byte[16]));
				
				in = new CipherInputStream(context.getResources().openRawResource(
						context.getResources().getIdentifier("raw/properties", null, context.getPackageName())), cipher);
				properties.load(in);
			}
			catch (final Exception e) {
				// This is the nested Log, not android.util.Log, so the message appears only when
				// DEBUG is true.
				Log.e("LVLDL", "Failed to load properties");
				if (DEBUG) {
					e.printStackTrace();
				}
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (final IOException e) {
						// nothing more to do
					}
				}
			}
		}
		
		// Returns null for any name the file does not define.
		return properties.getProperty(name);
	}
	
	/**
	 * API 11 and above use the platform's own OBB folder. Older versions build the path by plain
	 * string joining, so Constants.EXP_PATH must supply the separators around the package name.
	 */
	public static File getObbDir(final Context c) {
		final File obbDir;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			obbDir = c.getObbDir();
		}
		else {
			obbDir = new File(Environment.getExternalStorageDirectory().toString() + Constants.EXP_PATH + c.getPackageName());
		}
		
		return obbDir;
	}
	
	/**
	 * Mirrors android.util.Log, but each call returns -1 (isLoggable returns false) without
	 * logging unless DEBUG is set. Otherwise the tag is prefixed, so "DL" becomes "AUnityInstaller
	 * - DL".
	 */
	public static class Log {

		private static final String TAG = "AUnityInstaller";

        public static final int ASSERT = android.util.Log.ASSERT;
        
		public static final int VERBOSE = android.util.Log.VERBOSE;

		public static int d(final String tag, final String msg) {
			if (!DEBUG) {
				return -1;
			}

			return android.util.Log.d(TAG + " - " + tag, msg);
		}

        public static int e(final String tag, final String msg) {
			if (!DEBUG) {
				return -1;
			}

			return android.util.Log.e(TAG + " - " + tag, msg);
		}
        
        public static int e(final String tag, final String msg, final Throwable tr) {
			if (!DEBUG) {
				return -1;
			}

			return android.util.Log.e(TAG + " - " + tag, msg, tr);
		}

        public static int i(final String tag, final String msg) {
			if (!DEBUG) {
				return -1;
			}

			return android.util.Log.i(TAG + " - " + tag, msg);
		}

        public static int v(final String tag, final String msg) {
			if (!DEBUG) {
				return -1;
			}

			return android.util.Log.v(TAG + " - " + tag, msg);
		}

        public static int w(final String tag, final String msg) {
			if (!DEBUG) {
				return -1;
			}

			return android.util.Log.w(TAG + " - " + tag, msg);
		}
        
        public static int w(final String tag, final String msg, final Throwable tr) {
			if (!DEBUG) {
				return -1;
			}

			return android.util.Log.w(TAG + " - " + tag, msg, tr);
		}

        public static boolean isLoggable(final String tag, final int level) {
			if (!DEBUG)
				return false;

			return android.util.Log.isLoggable(TAG + " - " + tag, level);
		}

        public static int println(final int priority, final String tag, final String msg) {
			if (!DEBUG) {
				return -1;
			}

			return android.util.Log.println(priority, TAG + " - " + tag, msg);
		}

	}
}
