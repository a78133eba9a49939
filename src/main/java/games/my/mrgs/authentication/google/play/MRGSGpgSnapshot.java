package games.my.mrgs.authentication.google.play;

/**
 * An opened saved game: its metadata and its contents.
 */
public interface MRGSGpgSnapshot {

    MRGSGpgSnapshotMetadata getMetadata();

    byte[] getData();
}
