/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotMetadata implements Parcelable {
    private final String mUniqueName;
    private final String mDescription;
    private final long mLastModified;
    private final long mPlayedTime;
    private final long mProgressValue;

    /**
     * The three-argument form leaves played time and progress at 0, whereas Play Games reports -1
     * for a played time that is unknown.
     */
    public SnapshotMetadata(String uniqueName, String description, long lastModified) {
        this(uniqueName, description, lastModified, 0, 0);
    }

    public SnapshotMetadata(String uniqueName, String description, long lastModified, long playedTime, long progressValue) {
        mUniqueName = uniqueName;
        mDescription = description;
        mLastModified = lastModified;
        mPlayedTime = playedTime;
        mProgressValue = progressValue;
    }

    public long getPlayedTime() {
        return mPlayedTime;
    }

    public long getProgressValue() {
        return mProgressValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUniqueName);
        out.writeString(mDescription);
        out.writeLong(mLastModified);
        out.writeLong(mPlayedTime);
        out.writeLong(mProgressValue);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readLong(), in.readLong(), in.readLong());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };

    public String getUniqueName() {
        return mUniqueName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getLastModifiedTimestamp() {
        return mLastModified;
    }
}
