/*
 * Job "gamecircle SUB ARGS": the engine's part for the Amazon GameCircle plugin
 * (AmazonGameCircleGlu) against the GameCircle stand-in (kept in the app's shared preferences).
 * Every sub-job first runs Init with both features (flag 6) unless "init FLAGS" says otherwise.
 *   init [FLAGS] | player | achievement ID PERCENT | achievements-overlay |
 *   leaderboard ID SCORE [FILTER] | leaderboards-overlay | popup LOCATION ID
 */
package device.jobs;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

import com.nordanix.plugins.asocial.amazon.AmazonGameCircleCallbacks;
import com.nordanix.plugins.asocial.amazon.AmazonGameCircleGlu;

import device.Device;
import device.Job;

import org.robolectric.shadows.ShadowToast;

public class GamecircleJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String sub = args.length > 0 ? args[0] : "player";
        int flags = sub.equals("init") && args.length > 1 ? Integer.parseInt(args[1]) : 6;
        AmazonGameCircleGlu.Init(SocialEngine.environment(game), SocialEngine.callbacks(AmazonGameCircleCallbacks.class), flags, false);
        Device.settle(2000);
        switch (sub) {
            case "init":
                break;
            case "player":
                AmazonGameCircleGlu.loadPlayerInfo();
                break;
            case "achievement": {
                String id = FbGluJob.arg(args, 1, "first_win");
                AmazonGameCircleGlu.GetAchivementPercentileComplete(id);
                AmazonGameCircleGlu.IsAchievementHidden(id);
                Device.settle(2000);
                AmazonGameCircleGlu.UpdateProgress(id, Float.parseFloat(FbGluJob.arg(args, 2, "50")));
                Device.settle(2000);
                AmazonGameCircleGlu.GetAchivementPercentileComplete(id);
                AmazonGameCircleGlu.IsAchievementHidden(id);
                AmazonGameCircleGlu.IsAchievementUnlocked(id);
                break;
            }
            case "achievements-overlay":
                AmazonGameCircleGlu.UpdateProgress("first_win", 100f);
                AmazonGameCircleGlu.UpdateProgress("collector", 40f);
                Device.settle(2000);
                AmazonGameCircleGlu.ShowAchievementsOverlay();
                break;
            case "leaderboard": {
                String id = FbGluJob.arg(args, 1, "high_scores");
                String filter = FbGluJob.arg(args, 3, "GLOBAL_ALL_TIME");
                AmazonGameCircleGlu.SubmitScore(id, Long.parseLong(FbGluJob.arg(args, 2, "1200")));
                Device.settle(2000);
                SocialEngine.heard.clear();
                AmazonGameCircleGlu.getLeaderboards(id, filter);
                Device.settle(2000);
                // the engine reads the scores only once the retrieval has succeeded
                if (SocialEngine.heard.stream().anyMatch(c -> c.contains(".onLeaderboardRetrievedSuccessfully("))) {
                    SocialEngine.returned("AmazonGameCircleGlu.getLeaderboardPlayerName(0)", AmazonGameCircleGlu.getLeaderboardPlayerName(0));
                    SocialEngine.returned("AmazonGameCircleGlu.getLeaderboardScore(0)", AmazonGameCircleGlu.getLeaderboardScore(0));
                    SocialEngine.returned("AmazonGameCircleGlu.getLeaderboardRank(0)", AmazonGameCircleGlu.getLeaderboardRank(0));
                }
                AmazonGameCircleGlu.GetLBScore(id, filter);
                AmazonGameCircleGlu.GetLBRank(id, filter);
                break;
            }
            case "leaderboards-overlay":
                AmazonGameCircleGlu.SubmitScore("high_scores", 1200);
                Device.settle(2000);
                AmazonGameCircleGlu.ShowLeaderboardsOverlay();
                break;
            case "popup": {
                AmazonGameCircleGlu.SetPopUpLocation(Integer.parseInt(FbGluJob.arg(args, 1, "4")));
                AmazonGameCircleGlu.UpdateProgress(FbGluJob.arg(args, 2, "first_win"), 100f);
                Device.settle(2000);
                Toast toast = ShadowToast.getLatestToast();
                int g = toast == null ? 0 : toast.getGravity();
                System.out.println("[device] pop-up at: " + ((g & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? "top " : "bottom ")
                        + ((g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? "left" : (g & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? "right" : "centre"));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown sub-job " + sub);
        }
        Device.settle(2000);
        Device.print(game);
    }
}
