/*
 * Stand-in for the device: starts the app from its launcher activity under Robolectric, lets it go
 * on through the activities that it starts, and prints each screen's texts, dialogs and toasts and
 * each activity started. With a job name (first of -Ddevice.args) it then plays the engine's part
 * for that job: the class device.jobs.<Name>Job, where "billing-mygames" names BillingMygamesJob.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Device {

    public static void main(String[] a) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Run {
        @Test
        public void run() throws Exception {
            String[] args = System.getProperty("device.args", "start").trim().split("\\s+");
            Activity game = start();
            if (!args[0].isEmpty() && !args[0].equals("start")) {
                job(args[0]).run(game, Arrays.copyOfRange(args, 1, args.length));
            }
        }
    }

    /** The job class that a job name names. */
    public static Job job(String name) throws Exception {
        StringBuilder cls = new StringBuilder("device.jobs.");
        for (String part : name.split("-")) {
            cls.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return (Job) Class.forName(cls.append("Job").toString()).getDeclaredConstructor().newInstance();
    }

    /** Launches the launcher activity and follows the activities it starts; returns the last one. */
    public static Activity start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        Intent launcher = main.setClassName(RuntimeEnvironment.getApplication(), name);
        System.out.println("[device] launching " + launcher.getComponent().getClassName());
        return follow(Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get());
    }

    /** Settles and prints the activity, then starts each activity that it starts in turn. */
    public static Activity follow(Activity current) throws Exception {
        while (true) {
            settle(8000);
            print(current);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                if (next != null) {
                    System.out.println("[device] intent sent: " + next);
                }
                return current;
            }
            System.out.println("[device] activity started: " + next.getComponent().getClassName()
                    + (next.getExtras() != null ? " " + next.getExtras() : ""));
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(cls.asSubclass(Activity.class), next).setup().get();
        }
    }

    /**
     * Runs the main looper until an activity is started or what the screen shows has stayed the
     * same for a while (background threads post back to it), for at most maxMillis.
     */
    public static void settle(long maxMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                return;
            }
            String now = ShadowToast.shownToastCount() + "|" + ShadowDialog.getLatestDialog();
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            }
            Thread.sleep(25);
        }
    }

    private static int toastsShown;

    /** Prints the texts of the activity's screen, the dialog showing over it and new toasts. */
    public static void print(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "") + ": " + texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The texts of the visible text views under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
