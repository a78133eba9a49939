/*
 * Adapts one Play Games LeaderboardScore to the MRGSScore interface, pairing it with the
 * leaderboard id it was loaded under and the user who made the request. Every accessor reads from
 * these three final fields, so only the wrapped score supplies rank and score values.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

final class GoogleGamesScore implements MRGSScore {
    private final String leaderBoardId;
    /**
     * The score object is held, not copied, so the rank and score accessors query it on each call.
     */
    private final LeaderboardScore score;
    private final MRGSUser player;

    GoogleGamesScore(String leaderBoardId, LeaderboardScore score, MRGSUser player) {
        this.leaderBoardId = leaderBoardId;
        this.score = score;
        this.player = player;
    }

    /**
     * Each value has two accessor names, one with the get prefix and one without, and both names
     * of a pair return the same data.
     */
    @Override
    public String displayRank() {
        return score.getDisplayRank();
    }

    @Override
    public String displayScore() {
        return score.getDisplayScore();
    }

    @Override
    public String getDisplayRank() {
        return score.getDisplayRank();
    }

    @Override
    public String getDisplayScore() {
        return score.getDisplayScore();
    }

    @Override
    public String getLeaderboardId() {
        return leaderBoardId;
    }

    @Override
    public MRGSUser getPlayer() {
        return player;
    }

    @Override
    public long getRank() {
        return score.getRank();
    }

    @Override
    public long getRawScore() {
        return score.getRawScore();
    }

    @Override
    public String leaderboardId() {
        return leaderBoardId;
    }

    @Override
    public MRGSUser player() {
        return player;
    }

    @Override
    public long rank() {
        return score.getRank();
    }

    @Override
    public long rawScore() {
        return score.getRawScore();
    }
}
