package games.my.mrgs.authentication;

/**
 * A games network's achievements and leaderboards.
 */
public interface MRGSGames {

    MRGSAchievements getAchievements();

    MRGSLeaderBoards getLeaderBoards();
}
