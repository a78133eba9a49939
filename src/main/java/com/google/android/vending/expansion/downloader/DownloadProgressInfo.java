/*
 * Carries one snapshot of download progress from the service to the client as a Parcelable.
 * writeToParcel and CREATOR must keep the same field order: three longs, then one float.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Parcel;
import android.os.Parcelable;

/** Progress of a download, sent by the downloader service to its client. */
public class DownloadProgressInfo implements Parcelable {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining; // ms
	/**
	 * Helpers.getSpeedString multiplies this by 1000/1024 to show KB/s, so 2.048 bytes per ms is
	 * shown as 2.00.
	 */
	public float mCurrentSpeed; // bytes per ms

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeLong(mOverallTotal);
		p.writeLong(mOverallProgress);
		p.writeLong(mTimeRemaining);
		p.writeFloat(mCurrentSpeed);
	}

	public static final Creator<DownloadProgressInfo> CREATOR = new Creator<DownloadProgressInfo>() {
		@Override
		public DownloadProgressInfo createFromParcel(Parcel p) {
			// Java evaluates arguments left to right, so the reads follow the order that
			// writeToParcel wrote in.
			return new DownloadProgressInfo(p.readLong(), p.readLong(), p.readLong(), p.readFloat());
		}

		@Override
		public DownloadProgressInfo[] newArray(int size) {
			return new DownloadProgressInfo[size];
		}
	};
}
