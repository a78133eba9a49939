package games.my.mrgs.authentication;

/**
 * One player's score on a leaderboard; each getX has a plain-named twin.
 */
public interface MRGSScore {

    String getDisplayRank();

    String getDisplayScore();

    String getLeaderboardId();

    MRGSUser getPlayer();

    long getRank();

    long getRawScore();

    String displayRank();

    String displayScore();

    String leaderboardId();

    MRGSUser player();

    long rank();

    long rawScore();
}
