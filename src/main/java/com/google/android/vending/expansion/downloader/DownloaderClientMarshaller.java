/*
 * Connects the download screen and the downloader service through Messengers. The service calls
 * sendState and sendProgress to post messages to the client's messenger, and the Stub's
 * main-thread handler turns them into IDownloaderClient calls. connect binds to the service, and
 * once the bind completes the client gets the service's messenger through onServiceConnected.
 * disconnect unbinds only when the earlier bind succeeded.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The client's side of the downloader: starts the service, binds to it, and turns the messages
 * that the service sends into calls on IDownloaderClient (on the main thread).
 */
public class DownloaderClientMarshaller {
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;

	public static final String PARAM_NEW_STATE = "newState";
	public static final String PARAM_PROGRESS = "progress";

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	/** Sent by the service: the state changed. */
	public static void sendState(Messenger client, int newState) throws RemoteException {
		Message m = Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED);
		m.getData().putInt(PARAM_NEW_STATE, newState);
		client.send(m);
	}

	/** Sent by the service: the download went on. */
	public static void sendProgress(Messenger client, DownloadProgressInfo progress) throws RemoteException {
		Message m = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
		m.getData().putParcelable(PARAM_PROGRESS, progress);
		client.send(m);
	}

	private static class Stub implements IStub {
		private final IDownloaderClient mItf;
		private final Class<?> mDownloaderServiceClass;
		private boolean mBound;

		private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				// The class loader must be set before getParcelable, so the bundle can rebuild
				// DownloadProgressInfo when it arrives from another process.
				data.setClassLoader(DownloadProgressInfo.class.getClassLoader());
				// Messages with any other what value are ignored.
				switch (msg.what) {
					case MSG_ONDOWNLOADSTATE_CHANGED:
						mItf.onDownloadStateChanged(data.getInt(PARAM_NEW_STATE));
						break;
					case MSG_ONDOWNLOADPROGRESS:
						mItf.onDownloadProgress(data.getParcelable(PARAM_PROGRESS));
						break;
				}
			}
		});

		private final ServiceConnection mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The raw binder is wrapped in a Messenger that the client can pass to
				// DownloaderServiceMarshaller.CreateProxy to send its requests.
				mItf.onServiceConnected(new Messenger(service));
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
		};

		Stub(IDownloaderClient itf, Class<?> downloaderService) {
			mItf = itf;
			mDownloaderServiceClass = downloaderService;
		}

		@Override
		public Messenger getMessenger() {
			return mMessenger;
		}

		@Override
		public void connect(Context c) {
			// bindService returns false when the bind fails, and mBound keeps that result so
			// disconnect never unbinds a connection that was not made. BIND_AUTO_CREATE creates
			// the service if it is not running.
			mBound = c.bindService(new Intent(c, mDownloaderServiceClass), mConnection, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void disconnect(Context c) {
			if (mBound) {
				c.unbindService(mConnection);
				mBound = false;
			}
		}
	}

	public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
		return new Stub(itf, downloaderService);
	}

	/**
	 * Starts the downloader service, which asks the licence server for the expansion file and
	 * downloads it; the notification opens notificationClient.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		// This lookup of the app's own package is the only source of the declared
		// NameNotFoundException.
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		// Every call that gets this far starts the service and returns DOWNLOAD_REQUIRED, whether
		// or not the file is already on disk.
		return DOWNLOAD_REQUIRED;
	}
}
