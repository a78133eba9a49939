/*
 * Robolectric tests for UnityAJavaTools, one per area: player info, web views, UI prompts,
 * utilities, the integrity check, permissions, and backup with debug and device info. Some call
 * the tools directly; others run an AjtJob sub-job through JobRun.run and search its returned log.
 * setUp redirects System.out into a buffer, because messages to the engine show up as printed
 * lines (the "[engine]" entries). It also routes RxJava's computation scheduler to a TestScheduler
 * so delayed work runs only when a test advances it. tearDown restores both. An engine activity is
 * built first, and the web-view and permission tests read back from it.
 */
package com.nordanix.plugins.ajavatools;

import static device.JobRun.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import device.Device;
import device.jobs.AjtJob;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

/** One test per sub-job of job "ajt": the engine's calls through UnityAJavaTools. */
@RunWith(RobolectricTestRunner.class)
public class AJavaToolsJobsTest {
    /**
     * Collects everything printed during a test; engineGot reads it after idling the main looper.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private Activity engine;
    private android.app.Application app;
    // the integrity report is sent 10 s after the checks: on this scheduler, which only the
    // integrity test moves on, so no report outlives its test
    private final TestScheduler later = new TestScheduler();

    @Before
    public void setUp() {
        stdout = System.out;
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(out, true));
        // Every computation scheduler request returns `later`, so the 10 s delayed report waits
        // for advanceTimeBy.
        RxJavaHooks.setOnComputationScheduler(s -> later);
        engine = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        // Without the reset, later test classes would keep the TestScheduler hooks.
        RxJavaHooks.reset();
    }

    private String engineGot() {
        // Idling first lets messages posted to the main thread be printed before the buffer is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return out.toString();
    }

    @Test
    public void info() {
        // commit writes synchronously, so the count is stored before the tools are constructed and
        // read it.
        app.getSharedPreferences("glushared", Context.MODE_PRIVATE).edit().putInt("run-count", 3).commit();
        // "P" is the receiver name that later shows up in engine messages such as
        // P.OnRequestPermissionResult.
        UnityAJavaTools t = new UnityAJavaTools(false, "P");
        assertEquals(3, t.playerInfo.getRunCount());
    }

    @Test
    public void internet() {
        UnityAJavaTools t = new UnityAJavaTools(false, "P");
        // Nothing serves the page; the test calls onPageFinished by hand below to stand for the
        // load finishing.
        t.internet.loadWebView("http://127.0.0.1:1/page.html", "Web", "OnEvent");
        // a rotation recreates the page's screen, which keeps its callback
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().recreate();
        // The page's WebView is the first child of the recreated activity's content view.
        WebView view = (WebView) ((ViewGroup) web.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1:1/page.html");
        // Finishing and then destroying the screen produces the "closed" event expected below.
        web.get().finish();
        web.pause().stop().destroy();
        t.internet.createWebView("Web", "OnPlugin");
        // createWebView adds its view to the engine's content after the existing child, so it sits
        // at index 1.
        WebView plugin = (WebView) ((ViewGroup) engine.findViewById(android.R.id.content)).getChildAt(1);
        ((WebViewPlugin.Bridge) shadowOf(plugin).getJavascriptInterface("Unity")).call("ready");
        // The expected order is loaded, closed, then plugin ready, one engine message per line.
        assertTrue(engineGot().contains("Web.OnEvent(loaded:http://127.0.0.1:1/page.html)\n[engine] Web.OnEvent(closed)\n"
                + "[engine] Web.OnPlugin(ready)"));
        // After destroy, the callback registry is empty, so the closed page keeps no callback.
        assertTrue(WebActivity.sCallbacks.isEmpty());
    }

    @Test
    public void ui() throws Exception {
        // Device.boot runs before each JobRun.run call, whose return value is the text searched
        // below.
        Device.boot();
        String got = run(new AjtJob(), "ui");
        assertTrue(got.contains("getString(ajt_welcome, Pilot): Welcome back, Pilot!"));
        // Each entry pairs a pressed button label with the value the engine got. -1, -2 and -3 are
        // Android's DialogInterface BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL.
        for (String answer : new String[]{"Collect\n[engine] AJTUI.OnAlert(-1)", "Skip\n[engine] AJTUI.OnAlert(-2)",
                "Later\n[engine] AJTUI.OnAlert(-3)", "Turn on\n[engine] AJTUI.OnNotificationPrompt(-1)",
                "Stay\n[engine] AJTUI.OnExitPrompt(-2)", "Exit\n[engine] AJTUI.OnExitPrompt(-1)"}) {
            assertTrue(answer, got.contains("[device] pressed " + answer));
        }
        assertTrue(got.contains("[job] engine activity finishing: true"));
    }

    @Test
    public void util() throws Exception {
        Device.boot();
        String got = run(new AjtJob(), "util");
        assertTrue(got.contains("launchGame(com.nordanix.other, https://store.example/other): false"));
        // The launch URI is handed out once; a second call returns an empty string.
        assertTrue(got.contains("consumeLaunchUriString: 'zbs://invite/42', again: ''"));
        assertTrue(got.contains("[device] broadcast received: com.nordanix.zbs.SCREENSHOT file:"));
        // what the plugin logs through SLF4J reaches the device's log
        assertTrue(got.contains("I/cnpa.AJavaToolsFactory: AJavaTools Version"));
    }

    @Test
    public void integrity() throws Exception {
        // IO work runs inline, so the checks finish during construction; only the delayed report
        // waits on `later`.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        ShadowEnvironment.addExternalDir("sdcard");
        // This obb file is the one the expected event reports as CORRUPTED.
        AjtJob.writeObb(new File(app.getObbDir(), "main.obb"), true);
        List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is recorded as its "st3" and "n" extras joined by a space.
                events.add(intent.getStringExtra("st3") + " " + intent.getStringExtra("n"));
            }
        }, new IntentFilter("com.nordanix.intent.action.LOG_EVENT"));
        new UnityAJavaTools(false, "P");
        // Releases the report delayed by 10 s; the idle that follows delivers the local
        // broadcasts.
        later.advanceTimeBy(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Two events are expected: a CHECK with a null "n", then a CORRUPTED one for obb.
        assertEquals("[CHECK null, CORRUPTED obb]", events.toString());
    }

    @Test
    public void permissions() {
        UnityAJavaTools t = new UnityAJavaTools(false, "P");
        t.permissions.requestPermission(Manifest.permission.POST_NOTIFICATIONS, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the permission request as an activity started for result, and the
        // test answers it with PERMISSION_DENIED.
        Intent ask = shadowOf(engine).getNextStartedActivityForResult().intent;
        shadowOf(engine).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.POST_NOTIFICATIONS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // The engine gets the permission name and the result joined by "|", here false for the
        // denial.
        assertTrue(engineGot().contains("P.OnRequestPermissionResult(android.permission.POST_NOTIFICATIONS|false)"));
    }

    @Test
    public void backupDebugDeviceInfo() throws Exception {
        UnityAJavaTools t = new UnityAJavaTools(true, "P");
        t.backup.requestBackup();
        // The shadow BackupManager records that requestBackup marked the data as changed.
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());
        app.getSharedPreferences("ajt", Context.MODE_PRIVATE).edit().putBoolean("restored", true).commit();
        // checkRestored returns true only on the first call after the flag is set, and false on
        // the next.
        assertTrue(t.backup.checkRestored());
        assertFalse(t.backup.checkRestored());
        new File(app.getFilesDir(), "save.dat").createNewFile();
        t.debugUtil.pullInternalData();
        // pullInternalData copies the files dir to "internal/files" beside the external files dir.
        assertTrue(new File(app.getExternalFilesDir(null), "../internal/files/save.dat").exists());
        assertTrue(t.deviceInfo.getScreenWidth() > 0);
    }
}
