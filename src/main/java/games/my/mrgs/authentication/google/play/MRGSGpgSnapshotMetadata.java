/*
 * Describes one saved game as listed by the service: its unique name, description, modification
 * timestamp, played time and progress. It is built once through the constructor and never changed,
 * and has no other behavior apart from toString.
 */
package games.my.mrgs.authentication.google.play;

/**
 * A saved game's description as the service lists it.
 */
public final class MRGSGpgSnapshotMetadata {

    private final String uniqueName;
    private final String description;
    private final long lastModifiedTimestamp;
    private final long playedTime;
    private final long progressValue;

    public MRGSGpgSnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp, long playedTime, long progressValue) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.playedTime = playedTime;
        this.progressValue = progressValue;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public long getProgressValue() {
        return progressValue;
    }

    @Override
    public String toString() {
        // Lists every field except lastModifiedTimestamp, so log lines built from this string do
        // not show when the save was modified.
        return "MRGSGpgSnapshotMetadata{uniqueName='" + uniqueName + "', description='" + description
                + "', playedTime=" + playedTime + ", progressValue=" + progressValue + '}';
    }
}
