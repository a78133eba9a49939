/*
 * Builds an IDownloaderService proxy. Each of its methods packs its argument into a Bundle and
 * posts a Message with its MSG_ code to the service's messenger, and DownloaderService's handler
 * reads the values back under the same PARAM keys.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Turns the client's calls on IDownloaderService into messages to the service's messenger. */
public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

	public static final String PARAM_FLAGS = "flags";
	public static final String PARAM_MESSENGER = "messenger";

	public static IDownloaderService CreateProxy(final Messenger msg) {
		return new IDownloaderService() {
			private void send(int what, Bundle params) {
				Message m = Message.obtain(null, what);
				m.setData(params);
				try {
					// A RemoteException, for example when the service's process is gone, is only
					// printed. The calling method returns normally and the request is lost.
					msg.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void requestPauseDownload() {
				send(MSG_REQUEST_PAUSE_DOWNLOAD, new Bundle());
			}

			@Override
			public void requestContinueDownload() {
				send(MSG_REQUEST_CONTINUE_DOWNLOAD, new Bundle());
			}

			@Override
			public void setDownloadFlags(int flags) {
				Bundle params = new Bundle();
				params.putInt(PARAM_FLAGS, flags);
				send(MSG_SET_DOWNLOAD_FLAGS, params);
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Bundle params = new Bundle();
				// A Messenger is Parcelable, so it can travel in the bundle, and the service
				// stores it as mClient.
				params.putParcelable(PARAM_MESSENGER, clientMessenger);
				send(MSG_REQUEST_CLIENT_UPDATE, params);
			}
		};
	}
}
