/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final String mDescription;
    private final Long mPlayedTime;
    private final Long mProgressValue;

    private SnapshotMetadataChange(String description, Long playedTime, Long progressValue) {
        mDescription = description;
        mPlayedTime = playedTime;
        mProgressValue = progressValue;
    }

    /** Null: unchanged. */
    public Long getPlayedTimeMillis() {
        return mPlayedTime;
    }

    /** Null: unchanged. */
    public Long getProgressValue() {
        return mProgressValue;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * This builder sets only the description, played time and progress; Play Games' builder can
     * also set a cover image.
     */
    public static final class Builder {
        private String mDescription;
        private Long mPlayedTime;
        private Long mProgressValue;

        public Builder setPlayedTimeMillis(long playedTime) {
            mPlayedTime = playedTime;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            mProgressValue = progressValue;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription, mPlayedTime, mProgressValue);
        }
    }
}
