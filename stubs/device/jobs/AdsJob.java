/*
 * Job "ads [CAMPAIGN_FILE]": the engine's part of showing an advert of the SDK's own campaigns.
 * The campaign file (default stubs/device/jobs/ads-static.json; also ads-video.json,
 * ads-playable.json) is the server's answer to the cross-promo check; "$HOST" in it stands for the
 * server stand-in's address. The job makes a run folder (target/ads-server: the server's answers
 * and files, and the campaign), starts the server stand-in on it and the SDK, then loads an advert
 * and shows it, playing the user's and the device's part (taps, time passing, the video's player,
 * the playable's page), and prints what the delegate, the screen and the server got.
 */
package device.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import device.Device;
import device.Job;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;
import games.my.mrgs.advertising.internal.StaticAdsFragment;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import server.MrgsServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AdsJob implements Job {
    private String state = "";
    private static long shownAt;

    @Override
    public void run(Activity game, String[] args) throws Exception {
        String campaignFile = args.length > 0 ? args[0] : "stubs/device/jobs/ads-static.json";
        File dir = new File("target/ads-server");
        copy(MrgsServer.dir().toPath(), dir.toPath());
        MrgsServer server = new MrgsServer(dir);
        System.setProperty(MRGSHost.PROPERTY, server.url());
        String answer = new String(Files.readAllBytes(new File(campaignFile).toPath()), StandardCharsets.UTF_8)
                .replace("$HOST", server.url());
        Files.write(new File(dir, "iuas_check_campaign.json").toPath(), answer.getBytes(StandardCharsets.UTF_8));
        String type = new JSONObject(answer).getJSONObject("response").getJSONObject("campaign").getString("type");
        try {
            MRGService.service(game, MRGServiceParams.init("1234", "app-secret"));
            MrgsJob.await(() -> MRGServiceImpl.getInstance().areModulesStarted());

            MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(false);
            advert.setDelegate(new MRGSAdvert.MRGSAdvertDelegate() {
                @Override
                public void onAdvertisingLoaded(MRGSAdvert a) {
                    report("loaded");
                }

                @Override
                public void onAdvertisingLoadingError(MRGSAdvert a) {
                    report("loading error");
                }

                @Override
                public void onAdvertisingFinished(MRGSAdvert a, boolean skipped, boolean uncompleted) {
                    report("finished: skipped " + skipped + ", uncompleted " + uncompleted);
                }
            });
            advert.loadContent();
            MrgsJob.await(() -> !state.isEmpty());
            if (!advert.canShowContent()) {
                return;
            }
            File cache = MRGSAdvertisingUtils.getCacheDir(game);
            try (Stream<Path> files = Files.walk(cache.toPath())) {
                files.filter(Files::isRegularFile).sorted().forEach(f -> System.out.println("[ads] file loaded: "
                        + cache.toPath().relativize(f) + " (" + f.toFile().length() + " bytes)"));
            }
            if (type.equals("video")) {
                // the device's decoder reads the video as 6 s long; its sound is at 7
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(cache, "102/video.mp4").getAbsolutePath()),
                        new ShadowMediaPlayer.MediaInfo(6000, 0));
                ((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
            }
            System.out.println("[ads] the game shows the advert");
            shownAt = System.currentTimeMillis();
            advert.showContent();
            switch (type) {
                case "video":
                    video(game);
                    break;
                case "playable":
                    playable(game);
                    break;
                default:
                    image(game);
            }
            MrgsJob.await(() -> state.startsWith("finished"));
            MrgsJob.await(() -> server.requests("iuas_complete_campaign").size() + server.requests("iuas_click_campaign").size() >= 2);
            Device.settle(1000);
            for (MrgsServer.Request r : server.requests()) {
                if (r.action.startsWith("iuas_") || r.action.equals("track")) {
                    System.out.println("[ads] server got: " + r.action + " " + (r.action.equals("track")
                            ? r.query.get("event") : MrgsServer.form(r.body)));
                }
            }
        } finally {
            server.close();
        }
    }

    private void report(String what) {
        state = what;
        System.out.println("[ads] delegate: " + what);
    }

    private static void image(Activity game) throws Exception {
        Device.settle(2000);
        Device.print(game);
        StaticAdsFragment fragment = (StaticAdsFragment) game.getFragmentManager().findFragmentByTag("StaticAdsController");
        System.out.println("[ads] image shown: " + (fragment.getImageView().getDrawable() != null)
                + " " + fragment.getImageView().getLayoutParams().width + "x" + fragment.getImageView().getLayoutParams().height);
        tap("the image, before its click delay", fragment.getImageView());
        // the click delay (3 s) is counted in wall-clock time
        Thread.sleep(Math.max(0, shownAt + 3100 - System.currentTimeMillis()));
        tap("the image", fragment.getImageView());
        tap("the image again", fragment.getImageView());
        tap("Close", findButton(fragment.getView(), "Close"));
    }

    private static void video(Activity game) throws Exception {
        Device.settle(500);
        VideoAdsFragment fragment = (VideoAdsFragment) game.getFragmentManager().findFragmentByTag("VideoAdsController");
        for (int second = 1; second <= 7; second++) {
            pass(1000);
            System.out.println("[ads] " + second + " s: close " + shown(fragment.getCloseButton()) + " progress "
                    + fragment.getCloseProgress().getProgress() + ", sound button " + shown(fragment.getMuteButton())
                    + ", video " + (fragment.getVideoView().getVisibility() == View.VISIBLE ? "on" : "off")
                    + ", end card " + (fragment.getImageBanner().getVisibility() == View.VISIBLE ? "on" : "off"));
            if (second == 1) {
                tap("Sound off", fragment.getMuteButton());
                tap("the video, before its click delay", fragment.getVideoView());
            } else if (second == 3) {
                Thread.sleep(Math.max(0, shownAt + 3100 - System.currentTimeMillis()));
                tap("the video", fragment.getVideoView());
                tap("the video again", fragment.getVideoView());
            }
        }
        tap("the end card", fragment.getImageBanner());
        tap("Close", fragment.getCloseButton());
        Device.settle(500);
    }

    private static void playable(Activity game) throws Exception {
        Activity host = Device.follow(game);
        PlayableAdsFragment fragment = (PlayableAdsFragment) host.getFragmentManager().findFragmentByTag("PlayableAdsController");
        WebView web = fragment.getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        // the device's web engine: loads the page and tells the page's client it finished
        System.out.println("[ads] page: " + url + " (" + new File(url.substring("file://".length())).length() + " bytes)");
        // Only onPageFinished reaches the client here. Nothing is fetched or rendered, and no
        // onPageStarted comes first. A real WebView gives onPageStarted before onPageFinished and
        // runs the page's own script; here the job makes that script's calls itself through
        // script().
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        for (int second = 1; second <= 4; second++) {
            pass(1000);
            System.out.println("[ads] " + second + " s: close " + shown(fragment.getCloseButton())
                    + " progress " + fragment.getCloseProgress().getProgress());
            if (second == 1) {
                tap("Close, during the countdown", fragment.getCloseButton());
                // the page's script: the player taps the call to action
                script(web, "FbPlayableAd", "onCTAClick");
                script(web, "mraid", "openStoreUrl");
            }
        }
        tap("Close", fragment.getCloseButton());
        Device.settle(500);
        System.out.println("[ads] " + host.getClass().getSimpleName() + (host.isFinishing() ? " finishing" : " open"));
    }

    private static void script(WebView web, String name, String method) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(name);
        // The bridge method is looked up by name with no parameters and invoked directly. On
        // current Android, a real WebView lets page script reach only methods annotated with
        // @JavascriptInterface; this lookup does not check for that annotation.
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        System.out.println("[ads] page script calls " + name + "." + method + "()");
        m.invoke(bridge);
        intents();
    }

    private static String shown(android.widget.TextView view) {
        return view.getVisibility() == View.VISIBLE ? "'" + view.getText() + "'" : "hidden";
    }

    private static android.widget.Button findButton(View root, String text) {
        if (root instanceof android.widget.Button && text.contentEquals(((android.widget.Button) root).getText())) {
            return (android.widget.Button) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.Button b = findButton(((android.view.ViewGroup) root).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static void tap(String what, View view) {
        System.out.println("[ads] tap: " + what);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        intents();
    }

    /** The intents the app sent (a store link opens outside the app). */
    private static void intents() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("[device] intent sent: " + next.getAction() + " " + next.getData());
        }
    }

    /** Lets the device's time pass (timers, the player), with the app's background threads running. */
    private static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        intents();
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
