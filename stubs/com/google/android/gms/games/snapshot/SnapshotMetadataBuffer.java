/* Stand-in for the Play Games services client v2 (com.google.android.gms.games, not served by any registry): answered by the games service on this machine (server.PlayGamesServer). */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.games.internal.DataList;

import java.util.List;

public class SnapshotMetadataBuffer extends DataList<SnapshotMetadata> {
    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        super(items);
    }
}
