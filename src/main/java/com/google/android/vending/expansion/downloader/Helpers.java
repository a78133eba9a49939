package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/** File names, sizes and the texts of the download screen. */
public class Helpers {

	/** Folder where the expansion files are kept. */
	public static String getSaveFilePath(Context c) {
		return GluHelpers.getObbDir(c).getPath();
	}

	public static String generateSaveFileName(Context c, String fileName) {
		return getSaveFilePath(c) + File.separator + fileName;
	}

	/** True when the file is there with the given size; a file of another size is deleted if asked. */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File fileForNewFile = new File(generateSaveFileName(c, fileName));
		if (fileForNewFile.exists()) {
			if (fileForNewFile.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				fileForNewFile.delete();
			}
		}
		return false;
	}

	/** Speed in bytes per ms as KB/s. */
	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/** Milliseconds as h:mm:ss. */
	public static String getTimeRemaining(long durationInMilliseconds) {
		long s = durationInMilliseconds / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		if (overallTotal == 0) {
			return "";
		}
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / (1024.0f * 1024.0f),
				overallTotal / (1024.0f * 1024.0f));
	}

	/** The string resource (looked up by name, as the screen's other texts) that describes a state. */
	public static int getDownloaderStringResourceIDFromState(int state, Context c) {
		String name;
		switch (state) {
			case IDownloaderClient.STATE_IDLE: name = "state_idle"; break;
			case IDownloaderClient.STATE_FETCHING_URL: name = "state_fetching_url"; break;
			case IDownloaderClient.STATE_CONNECTING: name = "state_connecting"; break;
			case IDownloaderClient.STATE_DOWNLOADING: name = "state_downloading"; break;
			case IDownloaderClient.STATE_COMPLETED: name = "state_completed"; break;
			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: name = "state_paused_network_unavailable"; break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST: name = "state_paused_by_request"; break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: name = "state_paused_wifi_disabled"; break;
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: name = "state_paused_wifi_unavailable"; break;
			case IDownloaderClient.STATE_PAUSED_ROAMING: name = "state_paused_roaming"; break;
			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE: name = "state_paused_network_setup_failure"; break;
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: name = "state_paused_sdcard_unavailable"; break;
			case IDownloaderClient.STATE_FAILED_UNLICENSED: name = "state_failed_unlicensed"; break;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL: name = "state_failed_fetching_url"; break;
			case IDownloaderClient.STATE_FAILED_CANCELED: name = "state_failed_cancelled"; break;
			default: name = "state_failed"; break;
		}
		return c.getResources().getIdentifier(name, "string", c.getPackageName());
	}
}
