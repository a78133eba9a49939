/*
 * Adapts a Google Play Games Leaderboard to the MRGS leaderboard interface, reading every value
 * from the wrapped object on each call and storing no state of its own.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.authentication.MRGSLeaderBoards;

final class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {
    private final Leaderboard leaderboard;

    public GoogleGamesLeaderBoard(final Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
    }

    @Override
    public String getLeaderboardId() {
        return leaderboard.getLeaderboardId();
    }

    @Override
    public String getName() {
        return leaderboard.getDisplayName();
    }

    @Override
    public boolean isAscending() {
        // A score order of SCORE_ORDER_LARGER_IS_BETTER is treated as ascending; any other value is treated as descending.
        return leaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
    }

    /**
     * The unprefixed accessors return the same values as getLeaderboardId and getName, read from
     * the same wrapped leaderboard.
     */
    @Override
    public String leaderboardId() {
        return leaderboard.getLeaderboardId();
    }

    @Override
    public String name() {
        return leaderboard.getDisplayName();
    }
}
