/*
 * Wraps an opened Play Games Snapshot behind MRGSGpgSnapshot. The static toMetadata maps the
 * library's SnapshotMetadata onto the SDK's metadata class, and the snapshot handlers reuse it for
 * loaded lists.
 */
package games.my.mrgs.authentication.google.play.internal.snapshot;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import games.my.mrgs.authentication.google.play.MRGSGpgSnapshot;
import games.my.mrgs.authentication.google.play.MRGSGpgSnapshotMetadata;

/**
 * An opened Play Games saved game as the SDK hands it out.
 */
public final class GoogleSnapshot implements MRGSGpgSnapshot {

    private final Snapshot snapshot;

    public GoogleSnapshot(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Copies the five fields the SDK keeps: unique name, description, last-modified timestamp,
     * played time and progress value.
     */
    static MRGSGpgSnapshotMetadata toMetadata(SnapshotMetadata metadata) {
        return new MRGSGpgSnapshotMetadata(metadata.getUniqueName(), metadata.getDescription(),
                metadata.getLastModifiedTimestamp(), metadata.getPlayedTime(), metadata.getProgressValue());
    }

    @Override
    public MRGSGpgSnapshotMetadata getMetadata() {
        // Builds new SDK metadata on every call from the snapshot's current metadata.
        return toMetadata(snapshot.getMetadata());
    }

    @Override
    public byte[] getData() {
        // Reads the whole contents into an array on every call.
        return snapshot.getSnapshotContents().readFully();
    }

    @Override
    public String toString() {
        // Prints only the metadata; the saved bytes are never part of the text.
        return "GoogleSnapshot{" + getMetadata() + '}';
    }
}
