/*
 * Broadcast receiver for the downloader's retry alarm: it passes the pending intent carried in the
 * alarm's extra, together with GDownloaderService as the service class, to
 * DownloaderClientMarshaller.startDownloadServiceIfRequired.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** Retry alarm of the downloader service: starts the download service again. */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT),
					GDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name is only printed, so the alarm then does nothing further.
			e.printStackTrace();
		}
	}
}
