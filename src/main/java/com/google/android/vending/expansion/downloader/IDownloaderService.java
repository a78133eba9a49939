package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What the client asks of the downloader service. */
public interface IDownloaderService {
	/** Lets the download go on over a mobile network. */
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestPauseDownload();

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	/** Gives the service the messenger that the client listens on; the service answers with its state. */
	void onClientUpdated(Messenger clientMessenger);
}
