/*
 * Job "gpgs-signin [ACCOUNT|none]": the engine's part of games.my.gpgsandroid.PlayGameServices
 * against the Play Games stand-in (the world of job pgs-glu), the device's account being ACCOUNT
 * (default p-ann; none: no account). The engine sets its callback, initializes the SDK and signs
 * in twice: first the silent check finds no sign-in and the interactive one runs, then the silent
 * one succeeds. The callback prints what reaches the engine: Success(player id) or Fail().
 */
package device.jobs;

import android.app.Activity;

import device.Device;
import device.Job;
import games.my.gpgsandroid.PlayGameServices;

public class GpgsSigninJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String account = args.length > 0 ? args[0] : "p-ann";
        PgsGluJob.world().setDeviceAccount("none".equals(account) ? null : account);
        SocialEngine.environment(game);
        PlayGameServices.setCallbacks(SocialEngine.callbacks(PlayGameServices.SignInCallback.class));
        PlayGameServices.initializeSdk();
        for (int i = 0; i < 2; i++) {
            System.out.println("[engine] PlayGameServices.signIn()");
            PlayGameServices.signIn();
            Device.settle(2000);
        }
    }
}
