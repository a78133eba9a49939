/*
 * Supplies the downloader service with its licensing public key, salt and alarm receiver class,
 * taking the key from the decrypted properties when it is set there.
 */
package com.google.android.vending.expansion.downloader_impl;

import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GDownloaderService extends DownloaderService {
	private static final String KEY_APP_PUBLIC_KEY = "APP_PUBLIC_KEY";
	
	private static final String BASE64_PUBLIC_KEY[] = {
		"YOUR_BASE64_PUBLIC_KEY_1",
		"YOUR_BASE64_PUBLIC_KEY_2"
	};
	
	// placeholder salt
	private static final byte[] SALT = new byte[20];
	
	@Override
	public String[] getPublicKey() {
		final String temp = GluHelpers.getProperty(this, KEY_APP_PUBLIC_KEY);
		// An empty value counts as missing, so the built-in array of two keys is returned instead.
		if ((temp != null) && (!temp.equals(""))) {
			return new String[] { temp };
		}
		
		return BASE64_PUBLIC_KEY;
	}
	
	@Override
	public byte[] getSALT() {
		return SALT;
	}
	
	@Override
	public String getAlarmReceiverClassName() {
		return AlarmReceiver.class.getName();
	}
}
