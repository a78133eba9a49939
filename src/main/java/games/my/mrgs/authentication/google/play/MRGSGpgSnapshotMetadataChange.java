/*
 * Describes one write of a saved game: the unique name and the contents are fixed at construction,
 * and the other fields are filled in through chained setters. Each setter returns this object, so
 * a whole change can be built in one expression before it is read back through the getters.
 */
package games.my.mrgs.authentication.google.play;

/**
 * A save: the saved game's unique name, the contents and description to write, the played time
 * and progress that the resolution policies compare, and the policy for a diverged copy.
 */
public final class MRGSGpgSnapshotMetadataChange {

    private final String uniqueName;
    private final byte[] data;
    private String description;
    private long playedTimeMillis;
    private long progressValue;
    /**
     * When setResolutionPolicy is never called, a diverged copy is settled by the most recently
     * modified version.
     */
    private MRGSGpgResolutionPolicy resolutionPolicy = MRGSGpgResolutionPolicy.MOST_RECENTLY_MODIFIED;

    /**
     * Until the setters run, the description stays null and both the played time and the progress
     * stay 0.
     */
    public MRGSGpgSnapshotMetadataChange(String uniqueName, byte[] data) {
        this.uniqueName = uniqueName;
        // The array is kept as the caller passed it, so later changes to it also change the
        // contents that getData returns.
        this.data = data;
    }

    public MRGSGpgSnapshotMetadataChange setDescription(String description) {
        this.description = description;
        return this;
    }

    public MRGSGpgSnapshotMetadataChange setPlayedTimeMillis(long playedTimeMillis) {
        this.playedTimeMillis = playedTimeMillis;
        return this;
    }

    public MRGSGpgSnapshotMetadataChange setProgressValue(long progressValue) {
        this.progressValue = progressValue;
        return this;
    }

    public MRGSGpgSnapshotMetadataChange setResolutionPolicy(MRGSGpgResolutionPolicy resolutionPolicy) {
        this.resolutionPolicy = resolutionPolicy;
        return this;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public byte[] getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    public long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public long getProgressValue() {
        return progressValue;
    }

    public MRGSGpgResolutionPolicy getResolutionPolicy() {
        return resolutionPolicy;
    }

    @Override
    public String toString() {
        // Leaves out the contents and the metadata fields, so large save data never lands in a log
        // line.
        return "MRGSGpgSnapshotMetadataChange{uniqueName='" + uniqueName + "', resolutionPolicy=" + resolutionPolicy + '}';
    }
}
