/*
 * Stand-in for the device: starts the app from its launcher activity under Robolectric, lets it go
 * on through the activities that it starts, and prints each screen's texts, dialogs and toasts and
 * each activity started. With a job name (first of -Ddevice.args) it then plays the engine's part
 * for that job: the class device.jobs.<Name>Job, where "billing-mygames" names BillingMygamesJob.
 * As the system it also starts the services that the app starts or binds (creating each once),
 * answers permission requests as a user who allows them, and keeps the clock running. Before the
 * launch it starts the server stand-ins (stubs/server).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
        return start(null);
    }

    /** The same, with extras for the launch intent (null for none). */
    public static Activity start(android.os.Bundle extras) throws Exception {
        boot();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        Intent launcher = main.setClassName(RuntimeEnvironment.getApplication(), name);
        if (extras != null) {
            launcher.putExtras(extras);
        }
        System.out.println("[device] launching " + launcher.getComponent().getClassName());
        return follow(Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get());
    }

    /** Readies the device: its storage, clock, services and the server stand-ins. */
    public static void boot() throws Exception {
        if (RuntimeEnvironment.getApplication() != app) {
            // a new device (each test has its own)
            app = RuntimeEnvironment.getApplication();
            services.clear();
            answered = null;
            toastsShown = 0;
        }
        // animation frames follow the clock, which follows the real one (see settle)
        ShadowChoreographer.setPaused(true);
        // the device's shared storage (OBB folder) is mounted
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        if (RuntimeEnvironment.getApplication().getObbDir() == null) {
            ShadowEnvironment.addExternalDir("sdcard");
        }
        server.ServicesServer.start();
        server.LicensingServer.start();
        bindableServices();
    }

    /** Settles and prints the activity, then starts each activity that it starts in turn. */
    public static Activity follow(Activity current) throws Exception {
        while (true) {
            shown = current;
            settle(8000);
            print(current);
            if (answerPermissions(current)) {
                continue;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                if (next != null) {
                    System.out.println("[device] intent sent: " + next.toUri(0));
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
        long ran = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            // the device's clock follows the real one
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
            ran = now;
            startServices();
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
                return;
            }
            String screen = ShadowToast.shownToastCount() + "|" + ShadowDialog.getLatestDialog()
                    + (shown != null ? "|" + texts(shown.getWindow().getDecorView()) : "");
            if (!screen.equals(last)) {
                last = screen;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 2500) {
                return;
            }
            Thread.sleep(25);
        }
    }

    /**
     * Runs what is due on the main looper with the clock moved on by a frame: frames wait for the
     * clock (see boot), and a window that waits for its frame holds the clicks and broadcasts
     * queued behind it until then.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    private static int toastsShown;
    private static Activity shown;
    private static Object answered;
    private static android.app.Application app;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Answers the activity's new permission request as a user who allows it; true if there was one. */
    private static boolean answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        // the system's permission screen, which the user answers here
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (screen != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.getAction())) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("[device] permissions requested: " + Arrays.toString(request.requestedPermissions) + " -> allowed");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The service, created (once) the first time it is started or bound. */
    private static synchronized ServiceController<? extends Service> service(String cls) {
        return services.computeIfAbsent(cls, c -> {
            try {
                System.out.println("[device] service created: " + c);
                return Robolectric.buildService(Class.forName(c).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Delivers the services started since the last call. */
    private static void startServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric lists each bind among the started services too: skip those
            boolean bind = started.getExtras() == null && started.getComponent() != null
                    && services.containsKey(started.getComponent().getClassName());
            if (started.getComponent() != null && !bind) {
                System.out.println("[device] service started: " + started.getComponent().getClassName());
                service(started.getComponent().getClassName()).withIntent(started).startCommand(0, 1);
            }
        }
    }

    /** Binding a service of the manifest creates it and gives its binder (created on first use). */
    private static void bindableServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            ComponentName cn = new ComponentName(app.getPackageName(), info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn,
                    new Binder() {
                        private IBinder bound;

                        private synchronized IBinder bound() {
                            if (bound == null) {
                                bound = service(info.name).get().onBind(new Intent().setComponent(cn));
                            }
                            return bound;
                        }

                        @Override
                        public IInterface queryLocalInterface(String descriptor) {
                            return bound().queryLocalInterface(descriptor);
                        }

                        @Override
                        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                            return bound().transact(code, data, reply, flags);
                        }
                    });
        }
    }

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

    /** The texts of the visible text views under a view, and "(image)" for each image shown. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.add("(image)");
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
