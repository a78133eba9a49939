/*
 * Runs the licence check and the download on one worker thread started by onStartCommand, while
 * the client's requests arrive as messages on the main thread. The two threads share volatile
 * fields: the handler sets mPaused and mFlags and the worker waits on them under the service's
 * monitor, and setState and sendProgress report through mClient and mState. Each state change is
 * also shown in a notification. A network failure before the licence answer schedules a retry
 * alarm, and every other outcome stops the service.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

/**
 * Downloads the expansion file: asks the licence server whether this install is licensed and, if
 * the answer is signed with one of the app's public keys, where the file is; then downloads it into
 * the OBB folder, reporting state and progress to the bound client (the download screen).
 */
public abstract class DownloaderService extends Service {
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private static final String LOG_TAG = "LVLDL";
	/**
	 * Delay of 30 s before the retry alarm fires after the licence server could not be reached.
	 */
	private static final long RETRY_MILLIS = 30000;

	/** The app's public keys (base64 X.509) that the licence server's answer must be signed with. */
	public abstract String[] getPublicKey();

	/** Salt of the app; this service keeps no licence data to obfuscate with it. */
	public abstract byte[] getSALT();

	/** Receiver that the retry alarm starts the service again through. */
	public abstract String getAlarmReceiverClassName();

	/**
	 * Null until the client sends MSG_REQUEST_CLIENT_UPDATE. It is reset to null when a send
	 * fails, and no state or progress goes out until the client registers again.
	 */
	private volatile Messenger mClient;
	private volatile int mState = IDownloaderClient.STATE_IDLE;
	private volatile boolean mPaused;
	private volatile int mFlags;
	private PendingIntent mPendingIntent;
	private Thread mWorker;

	/**
	 * Runs on the main thread. After every message, including unknown codes, notifyAll wakes the
	 * worker if it is blocked in waitWhilePaused or waitForNetworkPermission, so it checks mPaused
	 * and mFlags again.
	 */
	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
					mPaused = true;
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
					mPaused = false;
					break;
				case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
					mFlags = msg.getData().getInt(DownloaderServiceMarshaller.PARAM_FLAGS);
					break;
				case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
					mClient = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
					// Re-sends the current state, so a newly registered client learns it at once.
					setState(mState);
					break;
			}
			synchronized (DownloaderService.this) {
				DownloaderService.this.notifyAll();
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The pending intent is replaced only when the start intent carries one. Otherwise the
		// notification keeps the earlier one.
		if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
			mPendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
		}
		// A start while the worker is still alive launches no second download. It only updates
		// mPendingIntent.
		if (mWorker == null || !mWorker.isAlive()) {
			mWorker = new Thread(this::run, "DownloaderService");
			mWorker.start();
		}
		// The system does not recreate the service after its process is killed, so it restarts
		// only through a new startService call, such as the one the retry alarm leads to.
		return START_NOT_STICKY;
	}

	private void run() {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		Properties file;
		try {
			// Only an IOException counts as a network problem. Every answer that does not pass
			// verification comes back as null and is treated as unlicensed.
			file = checkLicence();
		} catch (IOException e) {
			GluHelpers.Log.w(LOG_TAG, "Licence server not reached", e);
			setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
			scheduleRetry();
			return;
		}
		if (file == null) {
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
			stopSelf();
			return;
		}
		try {
			download(file);
		} catch (IOException | InterruptedException | RuntimeException e) {
			GluHelpers.Log.w(LOG_TAG, "Download failed", e);
			setState(IDownloaderClient.STATE_FAILED);
		}
		stopSelf();
	}

	/**
	 * Asks the licence server; returns the expansion file's data (fileUrl, fileName, fileSize) when
	 * the answer is LICENSED, signed with one of getPublicKey() and bound to this request, else null.
	 */
	Properties checkLicence() throws IOException {
		// The random nonce goes into the request and must come back inside the signed data, so an
		// answer recorded for an earlier request does not match.
		long nonce = new SecureRandom().nextLong();
		int versionCode;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			throw new IOException(e);
		}
		// The base address can be replaced through the system property zbs.licensing.url.
		URL url = new URL(System.getProperty("zbs.licensing.url", "https://licensing.example") + "/licence?package="
				+ getPackageName() + "&versionCode=" + versionCode + "&nonce=" + nonce);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		Properties answer = new Properties();
		try (InputStream in = conn.getInputStream()) {
			answer.load(in);
		}
		GluHelpers.Log.d(LOG_TAG, "Licence server: " + answer.getProperty("responseCode"));
		if (!"LICENSED".equals(answer.getProperty("responseCode"))) {
			return null;
		}
		byte[] signedData = Base64.decode(answer.getProperty("signedData", ""), Base64.DEFAULT);
		// Keys are tried in order. The first one whose signature verifies, and whose signed data
		// carries this nonce and this package name, gives the result. A key that fails to parse or
		// verify is logged and the next one is tried.
		for (String key : getPublicKey()) {
			try {
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
				sig.update(signedData);
				if (sig.verify(Base64.decode(answer.getProperty("signature", ""), Base64.DEFAULT))) {
					Properties data = new Properties();
					data.load(new ByteArrayInputStream(signedData));
					// The values are compared as strings, so the nonce must appear in the form
					// String.valueOf writes, for example -42 and not +42.
					if (String.valueOf(nonce).equals(data.getProperty("nonce"))
							&& getPackageName().equals(data.getProperty("package"))) {
						return data;
					}
				}
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				GluHelpers.Log.w(LOG_TAG, "Public key does not verify the answer", e);
			}
		}
		// A LICENSED answer that no key verifies also ends here, so it counts as unlicensed.
		return null;
	}

	private void download(Properties file) throws IOException, InterruptedException {
		File dest = new File(Helpers.generateSaveFileName(this, file.getProperty("fileName")));
		long total = Long.parseLong(file.getProperty("fileSize"));
		// Waits before connecting, so nothing is fetched over a network other than Wi-Fi until the
		// user allows it.
		waitForNetworkPermission();
		setState(IDownloaderClient.STATE_CONNECTING);
		HttpURLConnection conn = (HttpURLConnection) new URL(file.getProperty("fileUrl")).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		// The parent is the OBB folder from Helpers.getSaveFilePath, and mkdirs creates it when it
		// is missing.
		dest.getParentFile().mkdirs();
		long start = SystemClock.uptimeMillis();
		long done = 0;
		// FileOutputStream truncates any existing file, so every run downloads from byte zero.
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
			setState(IDownloaderClient.STATE_DOWNLOADING);
			byte[] buf = new byte[16 * 1024];
			int n;
			while ((n = in.read(buf)) >= 0) {
				// The pause check sits between the read and the write, so a paused download holds
				// one buffer of up to 16 KB until it continues.
				waitWhilePaused();
				out.write(buf, 0, n);
				done += n;
				// Bytes per ms, with elapsed time at least 1 ms so the division never hits zero.
				// For example, 1,048,576 bytes after 2,048 ms gives 512. With a total of
				// 10,485,760, the remaining 9,437,184 bytes give 18,432 ms.
				float speed = done / (float) Math.max(1, SystemClock.uptimeMillis() - start);
				sendProgress(new DownloadProgressInfo(total, done, (long) ((total - done) / speed), speed));
			}
		}
		// COMPLETED only when the byte count equals the signed fileSize. A shorter or longer file
		// gives FAILED, and the file is left on disk.
		setState(done == total ? IDownloaderClient.STATE_COMPLETED : IDownloaderClient.STATE_FAILED);
	}

	/**
	 * Synchronized so that wait() holds the same monitor the handler's notifyAll uses.
	 */
	private synchronized void waitWhilePaused() throws InterruptedException {
		if (mPaused) {
			setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
			// The loop checks again after each wake, because notifyAll follows every message, not
			// only continue.
			while (mPaused) {
				wait();
			}
			setState(IDownloaderClient.STATE_DOWNLOADING);
		}
	}

	/** Off Wi-Fi the download waits until the user allows the mobile network. */
	private synchronized void waitForNetworkPermission() throws InterruptedException {
		NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network (ni is null) or on Wi-Fi, the download goes ahead at once. The
		// network type is checked only this once.
		if (ni != null && ni.getType() != ConnectivityManager.TYPE_WIFI) {
			mPaused = true;
			setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
			// Both are needed: the client must set FLAGS_DOWNLOAD_OVER_CELLULAR and also send
			// continue, which clears the mPaused set just above.
			while ((mFlags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0 || mPaused) {
				wait();
			}
		}
	}

	private void scheduleRetry() {
		Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName())
				.putExtra(EXTRA_PENDING_INTENT, mPendingIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so a new
		// retry replaces the pending alarm instead of adding one.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarm,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + RETRY_MILLIS, pi);
	}

	private void setState(int newState) {
		// mState is stored first, so a client that registers later receives it through
		// MSG_REQUEST_CLIENT_UPDATE.
		mState = newState;
		notifyState(newState);
		// mClient is read once into a local, so the other thread clearing it cannot cause a null
		// send between the check and the use.
		Messenger client = mClient;
		if (client != null) {
			try {
				DownloaderClientMarshaller.sendState(client, newState);
			} catch (RemoteException e) {
				// A failed send drops the client until the next MSG_REQUEST_CLIENT_UPDATE sets it
				// again.
				mClient = null;
			}
		}
	}

	private void sendProgress(DownloadProgressInfo progress) {
		Messenger client = mClient;
		if (client != null) {
			try {
				DownloaderClientMarshaller.sendProgress(client, progress);
			} catch (RemoteException e) {
				mClient = null;
			}
		}
	}

	/** The state in the notification, which opens the download screen. */
	private void notifyState(int state) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel with an existing id creates no duplicate, so calling this on
			// every state change keeps a single channel.
			nm.createNotificationChannel(new NotificationChannel(LOG_TAG, "Download", NotificationManager.IMPORTANCE_LOW));
			b = new Notification.Builder(this, LOG_TAG);
		} else {
			b = new Notification.Builder(this);
		}
		b.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(state, this)))
				.setContentIntent(mPendingIntent);
		// The id is the same every time, so each state replaces the previous notification instead
		// of adding one.
		nm.notify(LOG_TAG.hashCode(), b.build());
	}
}
