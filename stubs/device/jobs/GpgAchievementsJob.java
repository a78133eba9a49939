/*
 * Job "gpg-achievements [STEPS]": after the Play Games login (see gpg-login), the engine's part of
 * MRGSGooglePlayGames.getAchievements(): the list, the achievements screen, unlock "First blood",
 * reveal the hidden "Collector", increment it by 3, set its steps to STEPS (default 7), a standard
 * achievement given steps (an error), then the list again.
 */
package device.jobs;

import android.app.Activity;

import device.Device;
import device.Job;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAchievements;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class GpgAchievementsJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        try (GpgSession session = new GpgSession(game, "p-ann")) {
            session.login(game);
            MRGSAchievements achievements = session.gpg.getAchievements();
            list(achievements, false);

            AtomicReference<Object> shown = new AtomicReference<>();
            achievements.showAll(new MRGSAchievements.MRGSShowAchievementsCallback() {
                @Override
                public void onSuccess() {
                    shown.set("shown");
                }

                @Override
                public void onError(MRGSError error) {
                    shown.set(error);
                }
            });
            System.out.println("[gpg] showAll: " + GpgSession.await(shown));
            Device.follow(game);

            call("unlock CgkI_first_blood", cb -> achievements.unlock("CgkI_first_blood", cb));
            call("reveal CgkI_collector", cb -> achievements.reveal("CgkI_collector", cb));
            call("increment CgkI_collector 3", cb -> achievements.increment("CgkI_collector", 3, cb));
            int steps = args.length > 0 ? Integer.parseInt(args[0]) : 7;
            call("setSteps CgkI_collector " + steps, cb -> achievements.setSteps("CgkI_collector", steps, cb));
            call("setSteps CgkI_first_blood 1", cb -> achievements.setSteps("CgkI_first_blood", 1, cb));
            list(achievements, true);
        }
    }

    private static void list(MRGSAchievements achievements, boolean forceReload) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        achievements.getList(forceReload, new MRGSAchievements.MRGSAchievementListCallback() {
            @Override
            public void onSuccess(List<MRGSAchievements.MRGSAchievement> list) {
                result.set(list);
            }

            @Override
            public void onError(MRGSError error) {
                result.set(error);
            }
        });
        Object got = GpgSession.await(result);
        if (!(got instanceof List)) {
            System.out.println("[gpg] getList: " + got);
            return;
        }
        System.out.println("[gpg] getList(" + forceReload + "):");
        for (Object o : (List<?>) got) {
            MRGSAchievements.MRGSAchievement a = (MRGSAchievements.MRGSAchievement) o;
            System.out.println("[gpg]   " + a.getAchievementId() + " '" + a.getName() + "' state " + a.getState()
                    + (a.isIncremental() ? " steps " + a.getCurrentSteps() + "/" + a.getTotalSteps() : "")
                    + " completion " + a.getCompletionPercent());
        }
    }

    interface Call {
        void start(MRGSAchievements.MRGSAchievementCallback callback);
    }

    private static void call(String what, Call call) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        call.start(new MRGSAchievements.MRGSAchievementCallback() {
            @Override
            public void onSuccess(String achievementId) {
                result.set("onSuccess(" + achievementId + ")");
            }

            @Override
            public void onError(String achievementId, MRGSError error) {
                result.set("onError(" + achievementId + ", " + error + ")");
            }
        });
        System.out.println("[gpg] " + what + ": " + GpgSession.await(result));
    }
}
