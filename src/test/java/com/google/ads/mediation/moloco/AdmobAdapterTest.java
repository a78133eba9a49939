/*
 * Robolectric tests that drive an ad adapter, named by its class string, through the MediationHost
 * harness against AdServer.INSTANCE. They compare the exact list of event strings that host.events
 * records. setUp resets AdServer, calls AdmobJob.publish, builds an activity and clears
 * host.events, so every test starts from the same state. The load helper idles the main looper, so
 * callbacks posted there are recorded before the last event is read.
 */
package com.google.ads.mediation.moloco;

import static device.jobs.AdmobJob.APP_KEY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.MediationHost;
import com.moloco.sdk.internal.AdServer;
import com.moloco.sdk.internal.FullscreenAdActivity;
import com.moloco.sdk.publisher.AdFormatType;

import device.jobs.AdmobJob;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdapterTest {
    private Activity activity;
    private MediationHost host;

    @Before
    public void setUp() throws Exception {
        // The reset runs before publish, so it cannot remove what publish sets up.
        AdServer.INSTANCE.reset();
        AdmobJob.publish();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new MediationHost(activity, "com.google.ads.mediation.moloco.AdmobAdapter");
        // The list is cleared after the host is built, so only events from the test's own calls
        // are compared.
        host.events.clear();
    }

    private static Bundle params(String appKey, String adUnitId) {
        Bundle bundle = new Bundle();
        // The app key goes in "parameter" and the ad unit in "label"; the initialization failure
        // message confirms that the key is read from `parameter`.
        bundle.putString("parameter", appKey);
        bundle.putString("label", adUnitId);
        return bundle;
    }

    private String load(String format, String appKey, String adUnitId, String bidResponse) throws Exception {
        host.load(format, params(appKey, adUnitId), false, bidResponse);
        // Callbacks arrive through the main looper, so without idling, the last event would not
        // yet be the load result. If no event was recorded at all, get(size - 1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return host.events.get(host.events.size() - 1);
    }

    private static void tap(Activity screen, String text) {
        for (View view : screen.getWindow().getDecorView().getTouchables()) {
            // Clicks every touchable Button whose text matches exactly; the instanceof pattern
            // binding needs Java 16 or later.
            if (view instanceof Button button && button.getText().toString().equals(text)) {
                button.performClick();
            }
        }
    }

    /** Job admob rewarded by bid: the ad shown in the SDK's activity, its video, reward, click and close. */
    @Test
    public void rewardedByBid() throws Exception {
        host.initialize(params(APP_KEY, "zbs-rewarded"));
        // A bid response from the server is passed to load, in contrast to the null response in
        // the plain loads elsewhere.
        String bid = AdServer.INSTANCE.bid(APP_KEY, "zbs-rewarded", AdFormatType.REWARDED, Set.of());
        load("rewarded", APP_KEY, "zbs-rewarded", bid);
        host.show();
        // show only records an intent for the ad activity. The test builds that activity from the
        // next started intent so there is a screen to tap.
        Activity ad = Robolectric.buildActivity(FullscreenAdActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        tap(ad, "Install");
        // Polls up to 300 times at 10 ms, about 3 s, idling the looper each time. It stops early
        // once "reward: 1 " is recorded; otherwise the final assertion shows what is missing.
        for (int i = 0; i < 300 && !host.events.contains("reward: 1 "); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tap(ad, "Close");
        // A second show after dismissal fails, as the 106 event at the end of the expected list
        // shows.
        host.show();
        shadowOf(Looper.getMainLooper()).idle();
        // "click" falls between video start and video complete because Install was tapped while
        // the video was still running.
        assertEquals(List.of("initialized", "rewarded loaded", "impression", "opened", "video start", "click",
                "video complete", "reward: 1 ", "dismissed",
                "failed to show: 106 Rewarded Ad failed to be shown (com.moloco.sdk)"), host.events);
    }

    @Test
    public void initializationTakesTheFirstAppKeyAndReportsFailures() {
        // The first call has an empty app key and the second an unknown one. The third passes
        // three bundles, and only the first non-empty key, APP_KEY, is used, so it succeeds
        // despite the unknown key after it.
        host.initialize(params("", "zbs-banner"));
        host.initialize(params("unknown-app", "zbs-banner"));
        host.initialize(params("", "zbs-banner"), params(APP_KEY, "zbs-banner"), params("unknown-app", "zbs-banner"));
        shadowOf(Looper.getMainLooper()).idle();
        // An empty key gives the specific missing-appKey message; an unknown key gives only the
        // generic one.
        assertEquals(List.of("initialization failed: Initialization failed as there was no `appKey` sent in the `parameter`",
                "initialization failed: Initialization failed", "initialized"), host.events);
    }

    @Test
    public void loadErrorCodes() throws Exception {
        // the SDK is started from the ad's parameters; with an unknown app it makes no ad object
        assertEquals("interstitial failed to load: 102 Missing or invalid server parameters. (com.moloco.sdk)",
                load("interstitial", "unknown-app", "zbs-interstitial", null));
        // A null ad unit id fails with the same 102 code as an unknown app.
        assertEquals("interstitial failed to load: 102 Missing or invalid server parameters. (com.moloco.sdk)",
                load("interstitial", APP_KEY, null, null));
        assertEquals("interstitial loaded", load("interstitial", APP_KEY, "zbs-interstitial", null));
        // Asking for a native ad on the zbs-banner placement gives 103 No fill; on zbs-native it
        // loads in bidOrWaterfall.
        assertEquals("native failed to load: 103 No fill (com.moloco.sdk)", load("native", APP_KEY, "zbs-banner", null));
        // a test request loads the test placement, whatever the label
        AdServer.INSTANCE.publish(APP_KEY, "moloco_test_placement", AdFormatType.INTERSTITIAL,
                new AdServer.Creative("Test ad", "Moloco test", "Open", "Moloco", 5.0, 0));
        // The third argument true marks a test request; with a null label, it loads the
        // moloco_test_placement just published.
        host.load("interstitial", params(APP_KEY, null), true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("interstitial loaded", host.events.get(host.events.size() - 1));
    }

    @Test
    public void bidOrWaterfall() throws Exception {
        host.initialize(params(APP_KEY, null));
        // fullscreen and native ads take a blank bid response for none; a banner loads it as a bid
        assertEquals("interstitial loaded", load("interstitial", APP_KEY, "zbs-interstitial", " "));
        assertEquals("banner failed to load: 103 No fill (com.moloco.sdk)", load("banner", APP_KEY, "zbs-banner", " "));
        // Native takes a real bid response as a bid, after the blank one above gave an
        // interstitial through the plain path.
        String bid = AdServer.INSTANCE.bid(APP_KEY, "zbs-native", AdFormatType.NATIVE_MEDIUM_IMAGE, Set.of());
        assertEquals("native loaded", load("native", APP_KEY, "zbs-native", bid));
    }

    @Test
    public void bannerAndNativeReportImpressionAndClick() throws Exception {
        // There is no initialize call; as the comment in loadErrorCodes notes, load starts the SDK
        // from the ad's parameters.
        load("banner", APP_KEY, "zbs-banner", null);
        host.show();
        host.click();
        load("native", APP_KEY, "zbs-native", null);
        host.show();
        host.click();
        // The banner's show gives impression and opened, the native's only impression, and each
        // click gives one click event.
        assertEquals(List.of("banner loaded", "banner view on screen: FrameLayout 320x50 px: Zbs Arena · Install",
                "impression", "opened", "click", "native loaded",
                "native ad on screen: Zbs Arena | Build your base, beat the league | Zbs Games 4.5 | [Install]",
                "impression", "click"), host.events);
    }
}
