/* Stand-in for the Play Games services client, older API (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.snapshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.internal.GamesApiClient;
import com.google.android.gms.games.internal.ResultFuture;

import server.PlayGamesServer;

/**
 * Saved games. A commit goes to the service at once when the device is online and the service
 * still holds the version it was opened at; else the device keeps its copy (the base version with
 * it). The next open while online sends that copy if the service has not moved on since the base,
 * else answers STATUS_SNAPSHOT_CONFLICT with both until resolveConflict.
 * The device's copies are kept in the shared preferences "playgames.snapshots".
 */
public class Snapshots {
    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        String getConflictId();

        Snapshot getConflictingSnapshot();
    }

    /**
     * This result has no getSnapshotMetadata, unlike Play Games' result, which gives the metadata
     * as committed.
     */
    public interface CommitSnapshotResult extends Result {
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, final String fileName, final boolean createIfNotFound) {
        final String me = GamesApiClient.player(client);
        final SharedPreferences device = device(client);
        return new ResultFuture<>(() -> {
            PlayGamesServer server = PlayGamesServer.get();
            PlayGamesServer.SnapshotRecord latest = server.snapshot(me, fileName);
            String key = me + "/" + fileName;
            if (device.contains(key + ".data")) {
                Snapshot mine = new Snapshot(new SnapshotMetadata(fileName, device.getString(key + ".description", ""), device.getLong(key + ".modified", 0)),
                        new SnapshotContents(Base64.decode(device.getString(key + ".data", ""), Base64.NO_WRAP)), device.getInt(key + ".base", 0));
                if (!server.online()) {
                    return opened(GamesStatusCodes.STATUS_OK, mine, null, null);
                }
                if (server.commitSnapshot(me, fileName, mine.version(), mine.getSnapshotContents().readFully(), mine.getMetadata().getDescription())) {
                    forget(device, key);
                    return opened(GamesStatusCodes.STATUS_OK, of(fileName, server.snapshot(me, fileName)), null, null);
                }
                // The conflict id handed out here is the file name itself, and resolveConflict
                // reads it back as one; Play Games issues its own id for each conflict.
                return opened(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, of(fileName, latest), fileName, mine);
            }
            if (latest == null && !createIfNotFound) {
                return opened(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
            }
            return opened(GamesStatusCodes.STATUS_OK, of(fileName, latest), null, null);
        });
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, final Snapshot snapshot, final SnapshotMetadataChange change) {
        final String me = GamesApiClient.player(client);
        final SharedPreferences device = device(client);
        return new ResultFuture<>(() -> {
            String name = snapshot.getMetadata().getUniqueName();
            // Only the change's description is applied here; its played time and progress are
            // dropped, whereas Play Games stores them with the commit.
            String description = change.getDescription() != null ? change.getDescription() : snapshot.getMetadata().getDescription();
            byte[] data = snapshot.getSnapshotContents().readFully();
            if (!PlayGamesServer.get().online() || !PlayGamesServer.get().commitSnapshot(me, name, snapshot.version(), data, description)) {
                String key = me + "/" + name;
                device.edit().putString(key + ".data", Base64.encodeToString(data, Base64.NO_WRAP)).putString(key + ".description", description)
                        .putLong(key + ".modified", System.currentTimeMillis()).putInt(key + ".base", snapshot.version()).commit();
            }
            return new CommitSnapshotResult() {
                @Override
                public Status getStatus() {
                    return new Status(GamesStatusCodes.STATUS_OK);
                }
            };
        });
    }

    /** An opened snapshot holds nothing on the service or the device, so closing it drops only the object. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, final String conflictId, final Snapshot snapshot) {
        final String me = GamesApiClient.player(client);
        final SharedPreferences device = device(client);
        return new ResultFuture<>(() -> {
            String key = me + "/" + conflictId;
            if (!device.contains(key + ".data")) {
                return opened(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null);
            }
            PlayGamesServer server = PlayGamesServer.get();
            PlayGamesServer.SnapshotRecord latest = server.snapshot(me, conflictId);
            server.commitSnapshot(me, conflictId, latest == null ? 0 : latest.version, snapshot.getSnapshotContents().readFully(),
                    snapshot.getMetadata().getDescription());
            forget(device, key);
            return opened(GamesStatusCodes.STATUS_OK, of(conflictId, server.snapshot(me, conflictId)), null, null);
        });
    }

    private static void forget(SharedPreferences device, String key) {
        device.edit().remove(key + ".data").remove(key + ".description").remove(key + ".modified").remove(key + ".base").commit();
    }

    private static SharedPreferences device(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("playgames.snapshots", Context.MODE_PRIVATE);
    }

    private static Snapshot of(String name, PlayGamesServer.SnapshotRecord record) {
        // Metadata built here always has played time and progress 0, because it uses the
        // three-argument constructor; Play Games reports the values last committed.
        return record == null ? new Snapshot(new SnapshotMetadata(name, "", 0), new SnapshotContents(null), 0)
                : new Snapshot(new SnapshotMetadata(name, record.description, record.modified), new SnapshotContents(record.data), record.version);
    }

    private static OpenSnapshotResult opened(final int status, final Snapshot snapshot, final String conflictId, final Snapshot conflicting) {
        return new OpenSnapshotResult() {
            @Override
            public Snapshot getSnapshot() {
                return snapshot;
            }

            @Override
            public String getConflictId() {
                return conflictId;
            }

            @Override
            public Snapshot getConflictingSnapshot() {
                return conflicting;
            }

            @Override
            public Status getStatus() {
                return new Status(status);
            }
        };
    }
}
