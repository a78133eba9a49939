/*
 * Room insertion adapter that writes one SessionStatsEntity into segmentation_session_stats:
 * createQuery supplies the INSERT statement and bind fills its twenty placeholders, taking only
 * the id, start time and the two durations from the entity.
 */
package com.weldedor.android.xmediator.core.internal;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class SessionStatsInsertAdapter extends EntityInsertionAdapter {
    public SessionStatsInsertAdapter(RoomDatabase database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // OR ABORT makes a constraint conflict abort this statement and raise an error instead of
        // replacing or skipping the row.
        return "INSERT OR ABORT INTO `segmentation_session_stats` (`session_id`,`started_at`,`active_duration`,`total_duration`,`ban_imps`,`sum_ban_ecpm`,`itt_imps`,`sum_itt_ecpm`,`itt_closes`,`sum_itt_duration`,`rew_imps`,`sum_rew_ecpm`,`rew_closes`,`sum_rew_duration`,`apo_imps`,`sum_apo_ecpm`,`apo_closes`,`sum_apo_duration`,`nat_imps`,`sum_nat_ecpm`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Object entity) {
        SessionStatsEntity item = (SessionStatsEntity) entity;
        // Indices are 1-based and follow the column list in createQuery, so adding or reordering a
        // column means updating both places.
        statement.bindString(1, item.sessionId);
        statement.bindLong(2, item.startedAt);
        statement.bindLong(3, item.activeDuration);
        statement.bindLong(4, item.totalDuration);
        // Per-ad-type counters and sums are always inserted as zero
        statement.bindLong(5, 0L);
        // The ecpm sums are bound as doubles, and the impression, close and duration counters as
        // longs.
        statement.bindDouble(6, 0.0);
        statement.bindLong(7, 0L);
        statement.bindDouble(8, 0.0);
        statement.bindLong(9, 0L);
        statement.bindLong(10, 0L);
        statement.bindLong(11, 0L);
        statement.bindDouble(12, 0.0);
        statement.bindLong(13, 0L);
        statement.bindLong(14, 0L);
        statement.bindLong(15, 0L);
        statement.bindDouble(16, 0.0);
        statement.bindLong(17, 0L);
        statement.bindLong(18, 0L);
        statement.bindLong(19, 0L);
        statement.bindDouble(20, 0.0);
    }
}
