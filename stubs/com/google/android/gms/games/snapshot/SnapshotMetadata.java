/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String mUniqueName;
    private final String mDescription;
    private final long mLastModified;

    public SnapshotMetadata(String uniqueName, String description, long lastModified) {
        mUniqueName = uniqueName;
        mDescription = description;
        mLastModified = lastModified;
    }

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
