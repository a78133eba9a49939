/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.snapshot;

/** A saved game as opened: its metadata, contents and the version it was opened at. */
public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;
    private final int mVersion;

    public Snapshot(SnapshotMetadata metadata, SnapshotContents contents, int version) {
        mMetadata = metadata;
        mContents = contents;
        mVersion = version;
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }

    int version() {
        return mVersion;
    }
}
