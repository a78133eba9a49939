/*
 * Tests the decisions behind the showcase one at a time, without network or real files: cache age,
 * counting new recipients, deleting dropped campaigns, video downloads, image choice, and
 * presenter events. A stub CampaignLoader treats all content as present, preloads nothing and
 * records each removed campaign id in `removed`. Sliders are built as JSON by slider(). The
 * service state is reset before and after each test, and the app context is set before each one.
 */
package games.my.mrgs.showcase.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignLoader;
import games.my.mrgs.showcase.internal.data.DataSource;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.data.storage.ShowcaseStorage;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.showcase.internal.ui.showcase.Contract;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcasePresenter;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules the showcase rests on: the cache's age, new content, which images, the events. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ShowcaseRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> removed = new ArrayList<>();
    /**
     * Every availability and existence check passes, so the tests reach only the showcase's own
     * logic. removeContent only records the id, letting tests see exactly which campaigns were
     * dropped and in what order.
     */
    private final CampaignLoader loader = new CampaignLoader(null) {
        @Override
        public boolean isContentAvailable() {
            return true;
        }

        @Override
        public boolean exists(RollerAds ads, File workingDir) {
            return true;
        }

        @Override
        public void preLoadContent(RollerAds ads, File workingDir) {
        }

        @Override
        public void removeContent(Campaign campaign, File workingDir) {
            removed.add(campaign.getId());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears whatever an earlier test class left in the service before the context is set.
        tearDown();
        MRGServiceImpl.setAppContext(context);
    }

    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Method reset = MRGServiceImpl.class.getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    private static JSONObject slider(String id, int... recipients) throws Exception {
        StringBuilder campaigns = new StringBuilder();
        for (int r : recipients) {
            // A comma goes before every campaign but the first, so the array stays valid JSON.
            campaigns.append(campaigns.length() > 0 ? "," : "").append("{\"id\":\"").append(100 + r)
                    .append("\",\"link\":\"https://store.example/").append(r).append("\",\"recipient_id\":").append(r)
                    .append(",\"creative_file\":\"/files/").append(r).append(".png\"}");
        }
        return new JSONObject("{\"id\":\"" + id + "\",\"campaigns\":[" + campaigns + "]}");
    }

    /** A showcase whose stored slider was saved the given hours ago, with a delegate recording results. */
    private MRGSShowcaseImpl showcaseSavedHoursAgo(int hours, List<String> results) throws Exception {
        // The slider is saved first, and then its timestamp is overwritten with now minus the
        // given hours. commit() writes synchronously, so the showcase built next reads the aged
        // value.
        ShowcaseStorage storage = new ShowcaseStorage(context);
        storage.saveLastLoadedRollerAds(new RollerAds(slider("7", 1, 2)));
        context.getSharedPreferences("games.my.mrgs.showcase", Context.MODE_PRIVATE).edit()
                .putLong("lastLoadedTimestamp", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours)).commit();
        MRGSShowcaseImpl showcase = new MRGSShowcaseImpl(context, storage, loader);
        // The delegate records "error" or "loaded <slider id>", so each test can compare the whole
        // sequence of results.
        showcase.addLoadDelegate(new MRGSShowcaseImpl.LoadDelegate() {
            @Override
            public void onAdvertisingLoadingError() {
                results.add("error");
            }

            @Override
            public void onAdvertisingLoaded(RollerAds rollerAds) {
                results.add("loaded " + rollerAds.getId());
            }
        });
        return showcase;
    }

    @Test
    public void contentYoungerThanSixHoursComesFromTheCacheOlderIsRequestedAgain() throws Exception {
        List<String> results = new ArrayList<>();
        // Saved 5 hours ago, the cache is fresh enough: its slider 7 is delivered at once.
        showcaseSavedHoursAgo(5, results).loadContent(false);
        assertEquals("[loaded 7]", results.toString());

        results.clear();
        // Saved 7 hours ago, nothing comes from the cache. Loading goes to the server, which never
        // answers here, so results stay empty.
        showcaseSavedHoursAgo(7, results).loadContent(false);
        assertEquals("[]", results.toString());
        // a forced load always asks the server, however young the cache
        showcaseSavedHoursAgo(0, results).loadContent(true);
        assertEquals("[]", results.toString());
    }

    @Test
    public void contentThatCannotBeReadIsReportedAsALoadingError() throws Exception {
        List<String> results = new ArrayList<>();
        // The JSON has no slider id and cannot be read as a slider. The error reaches the delegate
        // through the main looper, hence the idle before checking.
        showcaseSavedHoursAgo(7, results).processContentCheck(new JSONObject("{\"campaigns\":[]}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error]", results.toString());
    }

    @Test
    public void newContentCountsNewRecipientsAndAnUpdateDeletesOnlyDroppedCampaigns() throws Exception {
        MRGSShowcaseImpl showcase = new MRGSShowcaseImpl(context, new ShowcaseStorage(context), loader);
        RollerAds now = new RollerAds(slider("7", 1, 2, 3, 3));
        // Old slider 7 has recipients 2 and 5, so the new recipients are 1 and 3. Recipient 3
        // counts once although it appears twice, giving 2. Against slider 8, a different id, all 3
        // distinct recipients count, and the same holds when there is no old slider.
        assertEquals(2, showcase.compareContent(now, new RollerAds(slider("7", 2, 5))));
        assertEquals(3, showcase.compareContent(now, new RollerAds(slider("8", 1, 2, 3))));
        assertEquals(3, showcase.compareContent(now, null));

        // Going from {101,102,103} to {102,103,104} in the same slider removes only 101.
        showcase.processContentCheck(slider("7", 1, 2, 3));
        showcase.processContentCheck(slider("7", 2, 3, 4));
        assertEquals("[101]", removed.toString());
        // When the slider id changes, every campaign of the old slider is removed, including 104,
        // which the new slider also lists.
        showcase.processContentCheck(slider("9", 4));
        assertEquals("[101, 102, 103, 104]", removed.toString());
    }

    @Test
    public void aVideoAskedForAgainWhileItLoadsKeepsItsDownload() throws Exception {
        // The AsyncTask executor is replaced with a collector, so downloads queue up and never
        // run, and their state can be inspected.
        List<Runnable> downloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        JSONObject json = slider("7", 1, 2, 3, 4, 5);
        for (int i = 0; i < 5; i++) {
            json.getJSONArray("campaigns").getJSONObject(i).put("creative_video_file", "/files/" + i + ".mp4");
        }
        DataSource source = new DataSource(new RollerAds(json), context.getCacheDir());
        // getVideo returns null while the video is not yet downloaded. Position 4 is asked for
        // twice, yet only five downloads exist and none is cancelled: the repeat request keeps the
        // first download.
        for (int position : new int[]{0, 1, 2, 3, 4, 4}) {
            assertNull(source.getVideo(position));
        }
        assertEquals(5, downloads.size());
        for (Runnable download : downloads) {
            assertFalse(((Future<?>) download).isCancelled());
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void imagesAreChosenByQualityAndScreenWidth() throws Exception {
        JSONObject json = slider("7", 1).getJSONArray("campaigns").getJSONObject(0);
        Campaign original = new Campaign(json);
        // With only creative_file, both qualities fall back to it.
        assertEquals("/files/1.png", AdsUtils.getSuitableImage(original, AdsUtils.QUALITY.LOW).url);
        assertEquals("/files/1.png", AdsUtils.getSuitableImage(original, AdsUtils.QUALITY.HIGH).url);

        for (String size : new String[]{"800", "1200", "1920", "2400"}) {
            json.put("creative_file_" + size, "/files/1_" + size + ".png").put("creative_file_hash_" + size, "h" + size);
        }
        Campaign sized = new Campaign(json);
        // With sizes 800, 1200, 1920 and 2400 present, LOW picks 800. On the 1280dp screen, HIGH
        // picks 1920, the first size wider than the screen.
        assertEquals("h800", AdsUtils.getSuitableImage(sized, AdsUtils.QUALITY.LOW).hash);
        assertEquals("/files/1_1920.png", AdsUtils.getSuitableImage(sized, AdsUtils.QUALITY.HIGH).url);
        json.remove("creative_file_1920");
        json.remove("creative_file_2400");
        // Once 1920 and 2400 are gone, HIGH settles for 1200, the largest size left.
        assertEquals("/files/1_1200.png", AdsUtils.getSuitableImage(new Campaign(json), AdsUtils.QUALITY.HIGH).url);

        json.remove("creative_file");
        json.remove("creative_file_800");
        // Without creative_file and the 800 size, the campaign is still valid for HIGH, but LOW
        // has no image name at all.
        Campaign noLow = new Campaign(json);
        assertTrue(AdsUtils.isValid(noLow, AdsUtils.QUALITY.HIGH));
        assertNull(AdsUtils.getImageName(noLow, AdsUtils.QUALITY.LOW));
    }

    @Test
    public void eachBannerSendsOneShowEventClicksWaitForResumeAndCloseIsSentOnce() throws Exception {
        List<String> view = new ArrayList<>();
        MRGSShowcaseImpl showcase = new MRGSShowcaseImpl(context, new ShowcaseStorage(context), loader);
        showcase.setShowListener(() -> view.add("show finished"));
        // The view records content, dismiss and show-finished calls in order, and ignores the
        // rest.
        ShowcasePresenter presenter = (ShowcasePresenter) ShowcasePresenter.newInstance(new Contract.View() {
            @Override
            public void dismiss() {
                view.add("dismiss");
            }

            @Override
            public void onLoadFailedAds() {
            }

            @Override
            public void onNoAds() {
            }

            @Override
            public void setPresenter(Contract.Presenter presenter) {
            }

            @Override
            public void showContent(RecyclerView.Adapter<?> adapter) {
                view.add("content " + adapter.getItemCount());
            }
        }, showcase);
        presenter.onAdvertisingLoaded(new RollerAds(slider("7", 1, 2, 3)));
        // Snapping to 0 and 2 records one show each for 101 and 103. The repeated snap to 2 adds
        // nothing, position 5 is outside the three banners, and the roller counts one show. The
        // time fields are stripped because they vary from run to run.
        presenter.onSnapToPosition(0);
        presenter.onSnapToPosition(2);
        presenter.onSnapToPosition(2);
        presenter.onSnapToPosition(5);
        assertEquals("{\"campaign\":[{\"id\":\"101\",\"shows\":1},{\"id\":\"103\",\"shows\":1}],\"roller\":[{\"id\":\"7\",\"shows\":1}]}",
                WatchHistory.from(HistoryManager.getInstance().getShowedAdverts()).toString().replaceAll(",\"time\":\\d+", ""));

        // A click before onResume opens nothing.
        presenter.onItemClick(null, 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        presenter.onResume();
        presenter.onItemClick(null, 1);
        presenter.onItemClick(null, 2);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://store.example/2", link.getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Closing twice still yields a single show-finished and a single dismiss. Both reach the
        // view only after the main looper runs.
        presenter.onClose();
        presenter.onClose();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[content 3, show finished, dismiss]", view.toString());
    }
}
