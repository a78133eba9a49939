/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.internal.GamesDevice;
import com.google.android.gms.games.internal.SnapshotPickerActivity;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import server.PlayGamesServer;

/**
 * Saved games. A commit goes to the service when the device is online and the service still holds
 * the version that the game was opened at; else this device keeps its copy. The next open while
 * online sends that copy if the service has not moved on; if it has, the open's resolution policy
 * picks the copy that wins (manual: the open reports the conflict).
 */
public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MANUAL = -1;
    public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;
    public static final int RESOLUTION_POLICY_LAST_KNOWN_GOOD = 2;
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
    public static final int RESOLUTION_POLICY_HIGHEST_PROGRESS = 4;

    private final Activity mActivity;

    SnapshotsClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * A conflict carries no data at all in this stub, since there is no getConflict(). The
     * library's DataOrConflict also hands over the SnapshotConflict for resolveConflict.
     */
    public static class DataOrConflict<T> {
        private final T mData;

        DataOrConflict(T data) {
            mData = data;
        }

        public boolean isConflict() {
            return mData == null;
        }

        public T getData() {
            return mData;
        }
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            device.player();
            return new Intent(mActivity, SnapshotPickerActivity.class).putExtra("title", title)
                    .putExtra("allowAdd", allowAddButton).putExtra("allowDelete", allowDelete).putExtra("max", maxSnapshots);
        });
    }

    /** The service's saved games of the player, with this device's unsent ones. */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        // forceReload is ignored in this stub, so every call reads the service's current list. In
        // the library, false may be answered from the local cache.
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            String me = device.player();
            List<SnapshotMetadata> list = new ArrayList<>();
            for (String name : PlayGamesServer.get().snapshotNames(me)) {
                list.add(of(name, PlayGamesServer.get().snapshot(me, name)).getMetadata());
            }
            for (String key : device.localCopies.keySet()) {
                String name = key.substring(me.length() + 1);
                if (key.startsWith(me + "/") && PlayGamesServer.get().snapshot(me, name) == null) {
                    list.add(of(name, device.localCopies.get(key)).getMetadata());
                }
            }
            return new AnnotatedData<>(new SnapshotMetadataBuffer(list));
        });
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            String me = device.player();
            PlayGamesServer server = PlayGamesServer.get();
            String key = me + "/" + fileName;
            GamesDevice.LocalCopy mine = device.localCopies.get(key);
            PlayGamesServer.SnapshotRecord latest = server.snapshot(me, fileName);
            if (mine != null) {
                if (!server.online()) {
                    return new DataOrConflict<>(of(fileName, mine));
                }
                int version = latest == null ? 0 : latest.version;
                if (version != mine.base) {
                    if (conflictPolicy == RESOLUTION_POLICY_MANUAL) {
                        // With the manual policy, the caller gets only isConflict() true and a
                        // null getData(); there is no server or local copy to choose between,
                        // unlike in the library.
                        return new DataOrConflict<>(null);
                    }
                    if (!minePrevails(conflictPolicy, mine, latest)) {
                        device.localCopies.remove(key);
                        return new DataOrConflict<>(of(fileName, latest));
                    }
                }
                server.commitSnapshot(me, fileName, version, mine.data, mine.description, mine.playedTime, mine.progress);
                device.localCopies.remove(key);
                return new DataOrConflict<>(of(fileName, server.snapshot(me, fileName)));
            }
            if (latest == null && !createIfNotFound) {
                throw new ApiException(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, "No saved game " + fileName));
            }
            return new DataOrConflict<>(of(fileName, latest));
        });
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        GamesDevice device = GamesDevice.get();
        return GamesDevice.call(() -> {
            String me = device.player();
            SnapshotMetadata old = snapshot.getMetadata();
            String name = old.getUniqueName();
            String description = change.getDescription() != null ? change.getDescription() : old.getDescription();
            long played = change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : old.getPlayedTime();
            long progress = change.getProgressValue() != null ? change.getProgressValue() : old.getProgressValue();
            byte[] data = snapshot.getSnapshotContents().readFully();
            PlayGamesServer server = PlayGamesServer.get();
            if (!server.online() || !server.commitSnapshot(me, name, snapshot.version(), data, description, played, progress)) {
                device.localCopies.put(me + "/" + name, new GamesDevice.LocalCopy(data, description, System.currentTimeMillis(),
                        played, progress, snapshot.version()));
            }
            return new SnapshotMetadata(name, description, System.currentTimeMillis(), played, progress);
        });
    }

    /** Last known good: the service's copy, which every device had agreed on, wins. */
    private static boolean minePrevails(int policy, GamesDevice.LocalCopy mine, PlayGamesServer.SnapshotRecord theirs) {
        if (theirs == null) {
            return true;
        }
        switch (policy) {
            case RESOLUTION_POLICY_LONGEST_PLAYTIME:
                return mine.playedTime > theirs.playedTime;
            case RESOLUTION_POLICY_HIGHEST_PROGRESS:
                return mine.progress > theirs.progress;
            case RESOLUTION_POLICY_LAST_KNOWN_GOOD:
                return false;
            default:
                return mine.modified > theirs.modified;
        }
    }

    private static Snapshot of(String name, PlayGamesServer.SnapshotRecord r) {
        return r == null ? new Snapshot(new SnapshotMetadata(name, "", 0), new SnapshotContents(null), 0)
                : new Snapshot(new SnapshotMetadata(name, r.description, r.modified, r.playedTime, r.progress), new SnapshotContents(r.data), r.version);
    }

    private static Snapshot of(String name, GamesDevice.LocalCopy c) {
        return new Snapshot(new SnapshotMetadata(name, c.description, c.modified, c.playedTime, c.progress), new SnapshotContents(c.data), c.base);
    }
}
