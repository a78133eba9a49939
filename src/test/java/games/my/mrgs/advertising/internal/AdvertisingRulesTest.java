/*
 * Checks the advertising module's rules against a local MrgsServer: stored tracking links with
 * their attempt counts, once-only show, click and tracking events, file downloads verified by
 * ETag, and the playable screen's lifecycle. setUp starts the server quietly, points MRGSHost at
 * its URL through a system property, builds a Unity player activity, starts the service and waits
 * until its modules report started. tearDown closes the server and resets the service by
 * reflection. Tests wait with await, which calls Device.settle(100) between checks.
 */
package games.my.mrgs.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import device.Device;
import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSJson;
import server.MrgsServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The rules the adverts rest on: tracking links' retries, once-only events, the file checks. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AdvertisingRulesTest {
    private MrgsServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = MrgsServer.start().quiet();
        // The property is set before the service is started, so the service's requests reach the
        // local server that the tests inspect.
        System.setProperty(MRGSHost.PROPERTY, server.url());
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        MRGService.service(game, MRGServiceParams.init("1234", "app-secret"));
        await(() -> MRGServiceImpl.getInstance().areModulesStarted());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        Method reset = MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /**
     * Makes up to 100 rounds of settle(100), about ten seconds in all, and stops as soon as the
     * condition holds. The final assertTrue fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Device.settle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aFailingLinkIsKeptWithItsAttemptsAndDroppedAndReportedOnItsEleventhFailure() throws Exception {
        // Both paths are expected to fail on the server. last starts at 10 attempts, so one more
        // failure is its eleventh; kept starts at 3.
        String last = server.url() + "/broken/last", kept = server.url() + "/broken/kept";
        SharedPreferences prefs = game.getSharedPreferences("games.my.mrgs.advertising.tracking-links", Context.MODE_PRIVATE);
        prefs.edit().putString("links", "[{\"link\":\"" + last + "\",\"attempts\":10},{\"link\":\"" + kept + "\",\"attempts\":3}]").commit();
        List<AdTrackingLink> links = Collections.synchronizedList(new ArrayList<>());
        // The manager gets its own client, a single-thread executor, the storage and the
        // synchronized list, which prepare fills from the preferences. The list is synchronized
        // because the executor's thread writes it while await reads it.
        AdTrackingLinkManager manager = new AdTrackingLinkManager(new RestClient.Builder().build(),
                Executors.newSingleThreadExecutor(), new AdTrackingLinkStorage(), links);
        manager.prepare(game);
        // Both stored links must be loaded before the run starts, or the retries would not see
        // them.
        await(() -> links.size() == 2);
        manager.onStart(game);
        manager.runExecutor(game);
        // After one round, last is gone and kept is saved with 4 attempts. The slashes are escaped
        // because the stored JSON writes / as \/.
        await(() -> prefs.getString("links", "").equals("[{\"link\":\"" + kept.replace("/", "\\/") + "\",\"attempts\":4}]"));
        // The error report goes out through the tracker, so it is flushed to reach the server. The
        // report must name last and not kept.
        Tracker.getInstance().flush();
        await(() -> server.requests("advertising_tracking_error").size() == 1);
        String report = server.requests("advertising_tracking_error").get(0).body;
        assertTrue(report, report.contains("last") && !report.contains("kept"));
    }

    @Test
    public void aShowAndAClickAreEachSentOnceAndEachEventsLinksOnce() throws Exception {
        String track = server.url() + "/track/?event=";
        // The campaign has one tracking link each for three events: impression, click and
        // midpoint.
        MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(
                "{\"id\":\"7\",\"type\":\"video\",\"tracking\":{\"impression\":[\"" + track + "impression\"],"
                        + "\"click\":[\"" + track + "click\"],\"midpoint\":[\"" + track + "midpoint\"]}}"));
        VideoEventSender sender = new VideoEventSender(campaign, "p");
        // There are two show completions, the first by the timer (true). Only one is sent, and the
        // single report carries by_timer=1.
        sender.onShowCompleted(game, 1000, true);
        sender.onShowCompleted(game, 2000, false);
        // A video click and a banner click together give a single iuas_click_campaign.
        sender.onClickVideo(game);
        sender.onClickBanner(game);
        // Progress 0.5 reaches the midpoint, and 0.9 passes it again. The midpoint link is hit
        // only once, so with impression and click exactly three track requests arrive.
        sender.onPlayerProgress(game, 0.5);
        sender.onPlayerProgress(game, 0.9);
        await(() -> server.requests("track").size() == 3 && server.requests("iuas_click_campaign").size() == 1);
        // This extra wait gives any duplicate request time to arrive before the counts are
        // checked.
        Device.settle(500);
        assertEquals(1, server.requests("iuas_complete_campaign").size());
        assertTrue(server.requests("iuas_complete_campaign").get(0).body.contains("by_timer=1"));
        assertEquals(1, server.requests("iuas_click_campaign").size());
        assertEquals(3, server.requests("track").size());
    }

    @Test
    public void filesAreCheckedByTheirETagAndLoadedAgainWhenBrokenOrFailed() throws Exception {
        File dir = Files.createTempDirectory("ads").toFile();
        File banner = new File(dir, "banner.png");
        // The job's hash, not-the-hash, does not match the file, yet the loads succeed because the
        // ETag's hash is used instead.
        FileLoader.LoadingTask task = new FileLoader.LoadingTask("101",
                List.of(new FileLoader.Job(server.url() + "/ads/101/banner.png", banner, "not-the-hash")), null);
        // the ETag's hash wins over the job's; a valid file is only checked (HEAD), a broken one loaded again
        assertEquals(FileLoader.LoadingStatus.OK, task.doInBackground());
        assertEquals(FileLoader.LoadingStatus.OK, task.doInBackground());
        // Overwriting the file makes its hash differ from the ETag, so the third call fetches it
        // again. The server therefore sees GET, HEAD, HEAD, GET.
        Files.write(banner.toPath(), "broken".getBytes());
        assertEquals(FileLoader.LoadingStatus.OK, task.doInBackground());
        assertEquals("[GET, HEAD, HEAD, GET]", methods("banner.png"));
        // The file fetched again has the same MD5 as the one the server serves from stubs.
        assertEquals(MRGS.md5File(new File("stubs/server/mrgs/ads/101/banner.png").getPath()), MRGS.md5File(banner.getPath()));
        // missing on the server
        assertEquals(FileLoader.LoadingStatus.INVALID_REQUEST, new FileLoader.LoadingTask("101",
                List.of(new FileLoader.Job(server.url() + "/ads/101/none.png", new File(dir, "none.png"), null)), null).doInBackground());
        // a file whose ETag does not match what came
        HttpServer wrong = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-off HTTP server on a free port (port 0) sends a four-byte body whose fixed ETag
        // does not match it, so the loader must report BROKEN_FILE.
        wrong.createContext("/", ex -> {
            ex.getResponseHeaders().set("ETag", "\"0123456789abcdef0123456789abcdef\"");
            ex.sendResponseHeaders(200, 4);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("data".getBytes());
            }
        });
        wrong.start();
        try {
            assertEquals(FileLoader.LoadingStatus.BROKEN_FILE, new FileLoader.LoadingTask("101", List.of(new FileLoader.Job(
                    "http://127.0.0.1:" + wrong.getAddress().getPort() + "/x.png", new File(dir, "x.png"), null)), null).doInBackground());
        } finally {
            // stop(0) shuts the extra server down at once, even when the assertion fails.
            wrong.stop(0);
        }
        // a playable's zip is unpacked next to it; a file that is no zip is broken
        assertEquals(FileLoader.LoadingStatus.OK, new FileLoader.ZipLoadingTask("103", List.of(new FileLoader.Job(
                server.url() + "/ads/103/playable.zip", new File(dir, "p/playable.zip"), null)), null).doInBackground());
        // The zip is unpacked beside itself, so index.html appears in p.
        assertTrue(new File(dir, "p/index.html").isFile());
        // A PNG saved as a zip cannot be unpacked, so the zip task reports BROKEN_FILE.
        assertEquals(FileLoader.LoadingStatus.BROKEN_FILE, new FileLoader.ZipLoadingTask("101", List.of(new FileLoader.Job(
                server.url() + "/ads/101/banner.png", new File(dir, "b/banner.zip"), null)), null).doInBackground());
    }

    @Test
    public void aLoadStartedAgainIsNotReportedLoadedByTheEarlierCampaignsFiles() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        MRGSAdvertImpl advert = new MRGSAdvertImpl(false);
        advert.setDelegate(new MRGSAdvert.MRGSAdvertDelegate() {
            @Override
            public void onAdvertisingLoaded(MRGSAdvert a) {
                calls.add("loaded, can show " + a.canShowContent());
            }

            @Override
            public void onAdvertisingLoadingError(MRGSAdvert a) {
                calls.add("loading error");
            }

            @Override
            public void onAdvertisingFinished(MRGSAdvert a, boolean skipped, boolean uncompleted) {
                calls.add("finished");
            }
        });
        // This starts loading the files of campaign 101.
        advert.processContentCheck(MRGSJson.mapWithString("{\"campaign\":{\"id\":\"101\",\"type\":\"static\"}}"));
        // the game loads again while the first campaign's files load; this server has no campaign
        advert.loadContent();
        // The error is the only outcome expected. The extra 300 ms shows that the first campaign's
        // file load never reports loaded later on.
        await(() -> calls.contains("loading error"));
        Device.settle(300);
        assertEquals("[loading error]", calls.toString());
    }

    @Test
    public void aPlayablesPageThatFinishesWhileTheAdIsPausedStartsTheCountdownOnResume() throws Exception {
        // setup takes the activity through resume, and pause then puts it in the paused state
        // before the page finishes.
        ActivityController<PlayableAdsActivity> ad = Robolectric.buildActivity(PlayableAdsActivity.class, playable()).setup();
        ad.pause();
        PlayableAdsFragment fragment = (PlayableAdsFragment) ad.get().getFragmentManager().findFragmentByTag("PlayableAdsController");
        WebView web = fragment.getWebView();
        // Calling the WebView client's onPageFinished with the last loaded URL makes the page
        // finish while the ad is paused.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        ad.resume();
        Device.settle(300);
        // The intent's skip_seconds is 3, so the close button shows 3 once the countdown has
        // started after resume.
        assertEquals("3", fragment.getCloseButton().getText().toString());
    }

    @Test
    public void aRecreatedPlayableScreenShowsTheAdOnce() throws Exception {
        ActivityController<PlayableAdsActivity> ad = Robolectric.buildActivity(PlayableAdsActivity.class, playable()).setup();
        // recreate destroys and rebuilds the activity. A single fragment afterwards means the
        // restored fragment was not added a second time.
        ad.recreate();
        assertEquals(1, ad.get().getFragmentManager().getFragments().size());
    }

    private static Intent playable() {
        Bundle args = new Bundle();
        // The campaign goes in as a JSON string: playable 103 with a 3-second skip and a send_time
        // of 0.5. A ResultReceiver with no handler is passed for the result.
        args.putString("campaign", "{\"id\":\"103\",\"type\":\"playable\",\"skip_seconds\":3,\"send_time\":0.5}");
        args.putParcelable("result_receiver", new ResultReceiver(null));
        return new Intent().putExtras(args);
    }

    /**
     * Lists the HTTP methods of the server's requests for one action in arrival order, for example
     * [GET, HEAD, HEAD, GET].
     */
    private String methods(String action) {
        List<String> out = new ArrayList<>();
        for (MrgsServer.Request r : server.requests(action)) {
            out.add(r.method);
        }
        return out.toString();
    }
}
