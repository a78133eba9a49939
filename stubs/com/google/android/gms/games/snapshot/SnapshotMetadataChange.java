/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final String mDescription;

    private SnapshotMetadataChange(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public static final class Builder {
        private String mDescription;

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription);
        }
    }
}
