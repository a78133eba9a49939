/*
 * Part of the device stand-in: the engine's part of job "ajt" (the AJavaTools plugin). Builds
 * UnityAJavaTools as the engine does and calls it. Args: SUBJOB [ARG]
 *   info                 game and player info
 *   internet             reachability, a page in WebActivity, the web view plugin's events
 *   ui                   toast, spinner, strings, an alert with its buttons, notification and exit prompts
 *   util                 launch another game, clipboard, share, deep link, broadcast, properties,
 *                        signature check, relaunch
 *   integrity [corrupt]  the APK and OBB checks against the configured checksums (assets/ajavatools.json)
 *   permissions [deny]   a permission request, answered by the device's permission dialog
 *   backup               backup, debug util (debug build) and device info
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordanix.plugins.ajavatools.DeepLinkLauncher;
import com.nordanix.plugins.ajavatools.UnityAJavaTools;
import com.nordanix.plugins.ajavatools.WebActivity;
import com.nordanix.plugins.ajavatools.WebViewPlugin;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import device.Device;
import device.Job;
import device.Logcat;
import device.PageServer;
import device.WebEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AjtJob implements Job {
    private Activity engine;

    @Override
    public void run(Activity game, String[] args) throws Exception {
        // what the plugin logs (through SLF4J to Android's log) is shown
        Logcat.start(true);
        // the device's shared storage, where the OBB folder is
        ShadowEnvironment.addExternalDir("sdcard");
        // the app as installed: signed, here with a key that is not the publisher's
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[]{new Signature("308201a53082010ea003020102")};
        engine = engineActivity(game);
        String sub = args.length > 0 ? args[0] : "info";
        String arg = args.length > 1 ? args[1] : "";
        switch (sub) {
            case "info": info(); break;
            case "internet": internet(); break;
            case "ui": ui(); break;
            case "util": util(); break;
            case "integrity": integrity(arg.equals("corrupt")); break;
            case "permissions": permissions(!arg.equals("deny")); break;
            case "backup": backup(); break;
            default: throw new IllegalArgumentException("ajt: no sub-job " + sub);
        }
    }

    /** The engine's activity: where the start ended, or started here when the start did not reach it. */
    private static Activity engineActivity(Activity game) throws Exception {
        if (UnityPlayer.currentActivity == null) {
            System.out.println("[device] the start did not reach the engine's activity; starting it");
            Device.follow(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        }
        return UnityPlayer.currentActivity;
    }

    private static UnityAJavaTools tools(boolean debug) {
        System.out.println("[job] new UnityAJavaTools(" + debug + ", \"AJTPermissions\")");
        return new UnityAJavaTools(debug, "AJTPermissions");
    }

    private void info() {
        UnityAJavaTools t = tools(false);
        System.out.println("[job] gameInfo: package " + t.gameInfo.getPackageName() + ", version "
                + t.gameInfo.getVersionName() + " (" + t.gameInfo.getVersionCode() + ")");
        System.out.println("[job] gameInfo: files " + t.gameInfo.getFilesPath() + ", external "
                + t.gameInfo.getExternalFilesPath());
        System.out.println("[job] gameInfo: apk " + t.gameInfo.getApkPath() + ", obb " + t.gameInfo.getObbPath("main"));
        t.playerInfo.setLifetimeValue(499);
        t.playerInfo.setTutorialCompleted(true);
        System.out.println("[job] playerInfo: lifetime value " + t.playerInfo.getLifetimeValue()
                + " cents, tutorial completed " + t.playerInfo.isTutorialCompleted() + ", runs "
                + t.playerInfo.getRunCount() + " (this version " + t.playerInfo.getRunCountThisVersion()
                + "), installed at " + t.playerInfo.getInstallTimestamp());
    }

    private void internet() throws Exception {
        UnityAJavaTools t = tools(false);
        System.out.println("[job] reachability: " + t.internet.getNetworkReachability());
        PageServer site = new PageServer("stubs/device/jobs/ajt");
        try {
            System.out.println("[job] loadWebView(" + site.url("news.html") + ", AJTWeb, OnWebViewEvent)");
            t.internet.loadWebView(site.url("news.html"), "AJTWeb", "OnWebViewEvent");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("[device] activity started: " + started.getComponent().getClassName() + " " + started.getData());
            ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, started).setup();
            WebEngine.load((WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0));
            System.out.println("[device] back pressed");
            web.get().onBackPressed();
            web.pause().stop().destroy();

            System.out.println("[job] createWebView(AJTWeb, OnPluginEvent), loadURL(" + site.url("news.html") + ")");
            WebViewPlugin plugin = t.internet.createWebView("AJTWeb", "OnPluginEvent");
            plugin.loadURL(site.url("news.html"));
            WebEngine.load(find(engine.getWindow().getDecorView(), WebView.class));
            plugin.destroy();
        } finally {
            site.stop();
        }
    }

    private void ui() throws Exception {
        UnityAJavaTools t = tools(false);
        t.ui.showToast("Saved!");
        Device.print(engine);
        t.ui.startIndeterminateProgress(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("[job] spinner after 500 ms: " + (find(engine.getWindow().getDecorView(), ProgressBar.class) != null));
        t.ui.stopIndeterminateProgress();
        System.out.println("[job] spinner after stop: " + (find(engine.getWindow().getDecorView(), ProgressBar.class) != null));
        System.out.println("[job] getString(ajt_welcome, Pilot): " + t.ui.getString("ajt_welcome", new String[]{"Pilot"}));
        System.out.println("[job] getStringArray(ajt_ranks, Pilot): "
                + Arrays.toString(t.ui.getStringArray("ajt_ranks", new String[]{"Pilot"})));
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            t.ui.showAlert("AJTUI", "OnAlert", "Daily reward", "Collect 50 coins?", "Collect", "Skip", "Later");
            press(button);
        }
        t.ui.showNotificationPrompt("AJTUI", "OnNotificationPrompt");
        press(DialogInterface.BUTTON_POSITIVE);
        t.ui.showExitPrompt("AJTUI", "OnExitPrompt");
        press(DialogInterface.BUTTON_NEGATIVE);
        t.ui.showExitPrompt("AJTUI", "OnExitPrompt");
        press(DialogInterface.BUTTON_POSITIVE);
        System.out.println("[job] engine activity finishing: " + engine.isFinishing());
    }

    private void util() throws Exception {
        UnityAJavaTools t = tools(false);
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("[job] launchGame(com.nordanix.other, https://store.example/other): "
                + t.util.launchGame("com.nordanix.other", "https://store.example/other"));
        printStarted();
        installGame("com.nordanix.other");
        System.out.println("[job] launchGame(com.nordanix.other, https://store.example/other): "
                + t.util.launchGame("com.nordanix.other", "https://store.example/other"));
        printStarted();

        t.util.copyToClipboard("FRIEND-CODE-1234");
        System.out.println("[device] clipboard: " + ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText());
        t.util.shareText("Join me in the game!", null);
        printStarted();
        File shot = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        t.util.shareLocalImage(shot.getPath(), "My new ship", null);
        printStarted();

        System.out.println("[device] deep link zbs://invite/42 opened");
        Robolectric.buildActivity(DeepLinkLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zbs://invite/42"))).setup();
        printStarted();
        System.out.println("[job] consumeLaunchUriString: '" + t.util.consumeLaunchUriString() + "', again: '"
                + t.util.consumeLaunchUriString() + "'");

        IntentFilter screenshot = new IntentFilter("com.nordanix.zbs.SCREENSHOT");
        screenshot.addDataScheme("file");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("[device] broadcast received: " + intent.getAction() + " " + intent.getData());
            }
        }, screenshot, Context.RECEIVER_EXPORTED);
        t.util.sendBroadcast("com.nordanix.zbs.SCREENSHOT", "external/Pictures/shot.png");
        Device.idle();

        System.out.println("[job] getProperty(OBB_MAIN_FILENAME, none): " + t.util.getProperty("OBB_MAIN_FILENAME", "none")
                + ", getProperty(NO_SUCH_KEY, none): " + t.util.getProperty("NO_SUCH_KEY", "none"));

        System.out.println("[job] verifySignature()");
        t.util.verifySignature();
        Device.print(engine);
        System.out.println("[job] engine activity finishing: " + engine.isFinishing());

        System.out.println("[job] relaunchGame(2000)");
        long now = System.currentTimeMillis();
        t.util.relaunchGame(2000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        System.out.println("[device] alarm set in ~" + Math.round((alarm.triggerAtTime - now) / 1000.0) + " s: "
                + shadowOf(alarm.operation).getSavedIntent() + ", immutable " + alarm.operation.isImmutable());
    }

    private void integrity(boolean corrupt) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File obb = new File(app.getObbDir(), "main.obb");
        writeObb(obb, corrupt);
        System.out.println("[device] OBB in place: " + obb + (corrupt ? " (corrupt)" : ""));
        int[] events = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events[0]++;
                System.out.println("[event] " + intent.getStringExtra("st1") + "/" + intent.getStringExtra("st2") + "/"
                        + intent.getStringExtra("st3") + " n=" + intent.getStringExtra("n") + " " + text(intent.getBundleExtra("data")));
            }
        }, new IntentFilter("com.nordanix.intent.action.LOG_EVENT"));
        tools(false);
        System.out.println("[job] waiting for the report (sent 10 s after the checks)");
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && events[0] == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Device.settle(1000);
    }

    private void permissions(boolean grant) throws Exception {
        UnityAJavaTools t = tools(false);
        String perm = Manifest.permission.POST_NOTIFICATIONS;
        System.out.println("[job] requestPermission(" + perm + ")");
        t.permissions.requestPermission(perm, "Notifications tell you when your energy is full.");
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(engine).getNextStartedActivityForResult().intent;
        System.out.println("[device] permission dialog: " + Arrays.toString(
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " -> " + (grant ? "Allow" : "Don't allow"));
        if (grant) {
            // On a device the system records the grant itself when the person allows; here it is
            // granted to the application by hand before the answer is delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perm);
        }
        // The reply that Android's permission dialog would return is built here by hand, with the
        // result fixed by the grant flag (the "deny" argument) instead of chosen by a person in a
        // real dialog; it is delivered as the result of the request intent taken above.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{perm})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(engine).receiveResult(ask, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        if (grant) {
            System.out.println("[job] requestPermission again (granted now: answered at once)");
            t.permissions.requestPermission(perm, null);
        }
    }

    private void backup() throws Exception {
        // the developer's device logs the debug util at debug level (setprop log.tag.c.n.p.a.AJTDebugUtil DEBUG)
        ShadowLog.setLoggable("c.n.p.a.AJTDebugUtil", android.util.Log.DEBUG);
        UnityAJavaTools t = tools(true);
        Context app = RuntimeEnvironment.getApplication();
        t.backup.requestBackup();
        System.out.println("[device] backup service told data changed: "
                + shadowOf(new BackupManager(app)).isDataChanged());
        System.out.println("[job] checkRestored: " + t.backup.checkRestored());
        System.out.println("[device] Android restores the game's data (the restore marks ajt/restored)");
        app.getSharedPreferences("ajt", Context.MODE_PRIVATE).edit().putBoolean("restored", true).commit();
        System.out.println("[job] checkRestored: " + t.backup.checkRestored() + ", again: " + t.backup.checkRestored());
        Device.print(engine);

        System.out.println("[job] listAllSignatures() (to the log)");
        t.debugUtil.listAllSignatures();
        new File(app.getFilesDir(), "save.dat").createNewFile();
        t.debugUtil.pullInternalData();
        File pulled = new File(app.getExternalFilesDir(null), "../internal");
        System.out.println("[job] pullInternalData -> " + pulled.getCanonicalPath() + ": " + list(pulled));
        new File(pulled, "files/save.dat").delete();
        new File(pulled, "files/edited.dat").createNewFile();
        new File(app.getFilesDir(), "save.dat").delete();
        t.debugUtil.pushInternalData();
        System.out.println("[job] pushInternalData -> files: " + Arrays.toString(app.getFilesDir().list()));

        System.out.println("[job] deviceInfo: screen " + t.deviceInfo.getScreenWidth() + " x " + t.deviceInfo.getScreenHeight());
    }

    /** Writes the OBB as the launcher would have downloaded it: a zip of stored entries. */
    public static void writeObb(File obb, boolean corrupt) throws Exception {
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            String[][] entries = {{"data/level1.txt", "level one"}, {"data/level2.txt", corrupt ? "level tw0" : "level two"}};
            for (String[] e : entries) {
                byte[] b = e[1].getBytes("UTF-8");
                CRC32 crc = new CRC32();
                crc.update(b);
                ZipEntry ze = new ZipEntry(e[0]);
                ze.setMethod(ZipEntry.STORED);
                ze.setSize(b.length);
                ze.setCrc(crc.getValue());
                ze.setTimeLocal(java.time.LocalDateTime.of(2020, 1, 1, 0, 0));
                zip.putNextEntry(ze);
                zip.write(b);
                zip.closeEntry();
            }
        }
    }

    private void press(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("[dialog] " + Device.texts(dialog.getWindow().getDecorView()));
        System.out.println("[device] pressed " + dialog.getButton(button).getText());
        dialog.getButton(button).performClick();
        Device.idle();
    }

    private static void printStarted() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("[device] activity started: " + i);
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
                System.out.println("[device]   chooser for: " + i.getParcelableExtra(Intent.EXTRA_INTENT) + " "
                        + text(((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras()));
            } else if (i.getExtras() != null) {
                System.out.println("[device]   extras: " + text(i.getExtras()));
            }
        }
    }

    private static void installGame(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        System.out.println("[device] installed " + pkg);
    }

    private static String text(Bundle b) {
        if (b == null) {
            return "{}";
        }
        List<String> out = new ArrayList<>();
        for (String k : new java.util.TreeSet<>(b.keySet())) {
            Object v = b.get(k);
            out.add(k + "=" + (v instanceof Bundle ? text((Bundle) v) : v));
        }
        return "{" + String.join(", ", out) + "}";
    }

    private static List<String> list(File dir) {
        List<String> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                out.add(f.getName() + (f.isDirectory() ? "/" + list(f) : ""));
            }
        }
        return out;
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
