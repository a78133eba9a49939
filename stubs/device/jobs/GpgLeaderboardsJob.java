/*
 * Job "gpg-leaderboards [SCORE]": after the Play Games login (see gpg-login), the engine's part of
 * MRGSGooglePlayGames.getLeaderBoards() on "High scores" (Ben 900 today, Cid 400 three days ago):
 * the list, submit SCORE (default 700), the all-time and daily top scores, the player-centred
 * scores among friends, the player's own score, the leaderboard's screen and all leaderboards.
 */
package device.jobs;

import android.app.Activity;

import device.Device;
import device.Job;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSScore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class GpgLeaderboardsJob implements Job {
    private static final int DAILY = 0;
    private static final int ALL_TIME = 2;
    private static final int PUBLIC = 0;
    private static final int SOCIAL = 1;

    @Override
    public void run(Activity game, String[] args) throws Exception {
        try (GpgSession session = new GpgSession(game, "p-ann")) {
            session.login(game);
            MRGSLeaderBoards boards = session.gpg.getLeaderBoards();
            String id = PgsGluJob.LEADERBOARD;

            AtomicReference<Object> list = new AtomicReference<>();
            boards.getList(false, new MRGSLeaderBoards.MRGSLeaderboardListCallback() {
                @Override
                public void onSuccess(List<MRGSLeaderBoards.MRGSLeaderboard> leaderboards) {
                    List<String> shown = new ArrayList<>();
                    for (MRGSLeaderBoards.MRGSLeaderboard b : leaderboards) {
                        shown.add(b.getLeaderboardId() + " '" + b.getName() + "'");
                    }
                    list.set(shown);
                }

                @Override
                public void onError(MRGSError error) {
                    list.set(error);
                }
            });
            System.out.println("[gpg] getList: " + GpgSession.await(list));

            long score = args.length > 0 ? Long.parseLong(args[0]) : 700;
            AtomicReference<String> submitted = new AtomicReference<>();
            boards.submitScore(id, score, new MRGSLeaderBoards.MRGSSubmitScoreCallback() {
                @Override
                public void onSuccess(String leaderboardId, long s) {
                    submitted.set("onSuccess(" + leaderboardId + ", " + s + ")");
                }

                @Override
                public void onError(String leaderboardId, MRGSError error) {
                    submitted.set("onError(" + leaderboardId + ", " + error + ")");
                }
            });
            System.out.println("[gpg] submitScore " + score + ": " + GpgSession.await(submitted));

            scores("getTopScores all time", cb -> boards.getTopScores(id, ALL_TIME, PUBLIC, 10, true, cb));
            scores("getTopScores daily", cb -> boards.getTopScores(id, DAILY, PUBLIC, 10, true, cb));
            scores("getPlayerCenteredScores friends", cb -> boards.getPlayerCenteredScores(id, ALL_TIME, SOCIAL, 1, true, cb));

            AtomicReference<Object> mine = new AtomicReference<>();
            boards.getCurrentPlayerScore(id, ALL_TIME, PUBLIC, new MRGSLeaderBoards.MRGSGetScoreCallback() {
                @Override
                public void onSuccess(MRGSScore s) {
                    mine.set(show(s));
                }

                @Override
                public void onError(String leaderboardId, MRGSError error) {
                    mine.set(error);
                }
            });
            System.out.println("[gpg] getCurrentPlayerScore: " + GpgSession.await(mine));

            show("show " + id, cb -> boards.show(id, cb));
            Device.follow(game);
            show("showAll", boards::showAll);
            Device.follow(game);
        }
    }

    private static String show(MRGSScore s) {
        return "#" + s.getDisplayRank() + " " + s.getDisplayScore() + " (" + s.getLeaderboardId() + ", player " + s.getPlayer().getUserId() + ")";
    }

    interface ScoresCall {
        void start(MRGSLeaderBoards.MRGSGetScoreListCallback callback);
    }

    private static void scores(String what, ScoresCall call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        call.start(new MRGSLeaderBoards.MRGSGetScoreListCallback() {
            @Override
            public void onSuccess(List<MRGSScore> scores) {
                List<String> shown = new ArrayList<>();
                for (MRGSScore s : scores) {
                    shown.add("#" + s.getRank() + " " + s.getRawScore());
                }
                result.set(shown);
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                result.set(error);
            }
        });
        System.out.println("[gpg] " + what + ": " + GpgSession.await(result));
    }

    interface ShowCall {
        void start(MRGSLeaderBoards.MRGSShowLeaderboardCallback callback);
    }

    private static void show(String what, ShowCall call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        call.start(new MRGSLeaderBoards.MRGSShowLeaderboardCallback() {
            @Override
            public void onSuccess() {
                result.set("onSuccess()");
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                result.set(error);
            }
        });
        System.out.println("[gpg] " + what + ": " + GpgSession.await(result));
    }
}
