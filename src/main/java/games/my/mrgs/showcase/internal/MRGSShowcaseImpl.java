/*
 * Drives the showcase ad carousel. It requests the current RollerAds set from the server, caches
 * the campaign files, decides whether the set can be shown, and reports to load delegates and to
 * the new-content listener. loadContent starts a cycle guarded by isDownloadRun, and the request
 * goes out through MRGSTransferManager. The answer comes back through processContentCheck or
 * onRequestFailure. processSlider then replaces the current set, prunes stale files and asks
 * CampaignLoader to preload, and the loader's callbacks notify delegates. rollerAds holds the
 * current set in memory and is mirrored in ShowcaseStorage as the last loaded set. The stored
 * "showed" set is the baseline that compareContent measures new campaigns against.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignLoader;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.data.TitleManager;
import games.my.mrgs.showcase.internal.data.storage.ShowcaseStorage;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.RollerAdsRequest;
import games.my.mrgs.showcase.internal.requests.RollerAdsTestRequest;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.showcase.internal.utils.FileUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MRGSShowcaseImpl extends MRGSShowcase implements CampaignLoader.CampaignLoaderListener,
        MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * A cached set younger than six hours (21,600,000 ms) is reused instead of requesting the
     * server again.
     */
    private static final long ADS_UPDATE_TIMEOUT = TimeUnit.HOURS.toMillis(6);

    private final Context context;
    private final CampaignLoader loader;
    private final ShowcaseStorage storage;
    private final List<LoadDelegate> loadDelegates = new ArrayList<>();
    private RollerAds rollerAds;
    private OnShowListener showListener;
    /**
     * Set when a load cycle starts. It is cleared when the server answers, when a request fails,
     * or when the cached set is accepted. While it is true, loadContent returns at once.
     */
    private boolean isDownloadRun = false;

    /**
     * Marks a new-content count that arrived while no listener was set, so setNewContentListener
     * can deliver it later.
     */
    private boolean hasNewContent;
    private int newContents = 0;
    private OnNewContentListener newContentListener;
    /**
     * True while the current cycle was forced; notifyHasNewContent stays silent in that case.
     */
    private boolean isForceDownloading = false;

    private TitleManager titleManager;

    // test settings
    private int testRollerAdsId = -1;
    private boolean isDebugModeEnabled = false;

    /**
     * Runs updateStorage before reading the last loaded set back, then creates the loader with
     * this instance as its listener.
     */
    public MRGSShowcaseImpl(Context context) {
        this.context = context;

        this.storage = new ShowcaseStorage(context);
        this.storage.updateStorage();
        this.rollerAds = this.storage.readLastLoadedRollerAds();
        this.loader = new CampaignLoader(this);
    }

    /**
     * Takes storage and loader from the caller and, unlike the public constructor, does not call
     * updateStorage.
     */
    MRGSShowcaseImpl(Context context, ShowcaseStorage storage, CampaignLoader loader) {
        this.context = context;
        this.storage = storage;
        this.rollerAds = this.storage.readLastLoadedRollerAds();
        this.loader = loader;
    }

    /* -------------- MRGSRemoteConfig.OnUpdateConfigListener  ----------------*/

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        // With no showcase section in the config, any title already loaded is kept.
        if (config.getShowcaseConfig() != null) {
            checkShowcaseImageTitle(config.getShowcaseConfig());
        }
    }

    private void checkShowcaseImageTitle(ShowcaseConfig config) {
        // When the header is hidden or no image URL is given, nothing is fetched and a previously
        // created titleManager stays in place.
        if (config.shouldHideHeader() || MRGSStringUtils.isEmpty(config.getImgUrl())) {
            MRGSLog.d("Title Load not needed!!!");
            return;
        }

        titleManager = new TitleManager(config.getImgUrl());
        titleManager.loadTitleImageFile();
    }

    /*------------------ Internal logic -------------------*/

    // Показ акции
    private void showContent(Activity activity) {
        ShowcaseDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);
        diagnosticInfo.showContent();

        // Saving the set as shown makes it the baseline for compareContent, so its campaigns stop
        // counting as new.
        storage.saveShowedRollerAds(rollerAds);
        ShowcaseActivity.start(activity);
    }

    /**
     * Подтянуть рекламное обьявление
     */
    private void loadContentForce() {
        // The history of already shown adverts goes into both the test request and the normal
        // request.
        final WatchHistory history = WatchHistory.from(
                HistoryManager.getInstance().getShowedAdverts());

        // An id of 0 or more requests that single test campaign; -1 means test mode is off.
        if (testRollerAdsId > -1) {
            MRGSLog.vp(TAG + " loadContent with campaignId: " + testRollerAdsId);
            MRGSTransferManager.addToSendingBuffer(RollerAdsTestRequest.newRequest(testRollerAdsId, history));
        } else {
            MRGSLog.vp(TAG + " loadContent");
            // Try to get user agent string before request creation
            DeviceUtils.getUserAgentAsync(context,
                    userAgent -> MRGSTransferManager.addToSendingBuffer(RollerAdsRequest.newRequest(userAgent, history)));
        }
    }

    private void loadContentIfNeed(RollerAds checkSlider) {

        // In test mode, a cached set whose id differs from the test id is reloaded whatever its
        // age. For example, a test id of 42 against a cached id of "17" forces a request.
        if (this.testRollerAdsId > -1 && !String.valueOf(testRollerAdsId).equals(checkSlider.getId())) {
            loadContentForce();
            return;
        }

        long timerStamp = storage.readTimestamp();
        long mills = System.currentTimeMillis();

        // For example, a timestamp written 7 hours ago gives 25,200,000 ms, which is at least the
        // timeout, so a request is made and isDownloadRun stays true until the answer. A timestamp
        // 1 hour old reuses the cache.
        if ((mills - timerStamp) >= ADS_UPDATE_TIMEOUT) {
            loadContentForce();
        } else {
            MRGSLog.vp(TAG + " content already loaded");
            isDownloadRun = false;

            // Delegates are told only when some are registered. If the cached files are incomplete
            // they are preloaded again, and onContentLoaded reports the result.
            if (!loadDelegates.isEmpty()) {
                if (canShowContent()) {
                    notifyLoadDelegateSuccess(checkSlider);
                } else {
                    File cacheDir = AdsUtils.getCacheDir(context);
                    //загрузка
                    loader.preLoadContent(checkSlider, cacheDir);
                }
            }
            notifyHasNewContent();
        }
    }

    private void notifyHasNewContent() {
        if (isForceDownloading) {
            return;
        }

        if (rollerAds == null) {
            return;
        }

        // The shown baseline is looked up by the current set's id, so a set never shown gives null
        // and every campaign counts as new.
        RollerAds showedAds = storage.readShowedRollerAds(rollerAds.getId());

        newContents = compareContent(rollerAds, showedAds);
        // Notify
        if (newContents > 0) {
            // The listener and pending flag are touched on the UI thread. With no listener, the
            // count waits for setNewContentListener.
            MRGSThreadUtil.runOnUiThread(() -> {
                if (newContentListener != null) {
                    newContentListener.onNewContent(newContents);
                } else {
                    hasNewContent = true;
                }
            });
        }
    }

    private void notifyLoadDelegateError() {
        // Iterating a copy lets a delegate remove itself inside its callback without a
        // ConcurrentModificationException.
        for (LoadDelegate delegate : new ArrayList<>(loadDelegates)) {
            delegate.onAdvertisingLoadingError();
        }
    }

    private void notifyLoadDelegateSuccess(RollerAds loadedRollerAds) {
        for (LoadDelegate delegate : new ArrayList<>(loadDelegates)) {
            delegate.onAdvertisingLoaded(loadedRollerAds);
        }
    }

    private void processSlider(RollerAds slider) {
        // Pruning must happen while this.rollerAds still holds the previous set, so it comes
        // before the reassignment.
        clearCacheIfNeed(slider, this.rollerAds);

        this.rollerAds = slider;

        MRGSLog.vp(TAG + " processContent for slider id: " + slider.getId());

        // Persisting the set lets a new instance restore it through readLastLoadedRollerAds.
        storage.saveLastLoadedRollerAds(slider);

        if (context != null) {
            File cacheDir = AdsUtils.getCacheDir(context);
            loader.preLoadContent(slider, cacheDir);
        }
    }

    // Дополнительные методы

    private void deleteCampaignResources(Campaign toDelete) {
        if (context != null) {
            File cacheDir = AdsUtils.getCacheDir(context);
            loader.removeContent(toDelete, cacheDir);
        }
    }

    private void deleteSliderResources(RollerAds toDelete) {
        for (Campaign c : toDelete.getCampaigns()) {
            deleteCampaignResources(c);
        }
    }

    /**
     * Deletes the files of every campaign in the current set and drops the in-memory set; a null
     * set is left alone.
     */
    private void sliderComplete() {
        MRGSLog.function();
        if (rollerAds != null) {
            MRGSLog.vp(TAG + " sliderComplete id: " + rollerAds.getId());
            deleteSliderResources(rollerAds);
            rollerAds = null;
        }
    }

    /**
     * @param checkCampaign - новый слайдер
     * @param currentCampaign - текущий слайдер, который необходимо очистить
     */
    private void clearCacheIfNeed(RollerAds checkCampaign, RollerAds currentCampaign) {
        // A null current set means there is nothing on disk to prune.
        if (currentCampaign == null) {
            return;
        }

        //проверяем нужно ли чистить кеш
        if (!currentCampaign.getId().equals(checkCampaign.getId())) {
            //полная очистка
            storage.clearLastLoadedRollerAds();
            // A different set id discards the old set entirely. processSlider then assigns the new
            // set right after this returns.
            sliderComplete();
        } else {
            //частичная очистка - устаревшие акции

            Set<String> ids = new HashSet<>();

            // With the same set id, only campaigns missing from the new set lose their files. For
            // example, old A,B,C and new B,C,D delete only A.
            for (Campaign c : checkCampaign.getCampaigns()) {
                ids.add(c.getId());
            }

            List<Campaign> deletedCampaigns = new ArrayList<>();

            for (Campaign c : currentCampaign.getCampaigns()) {
                if (!ids.contains(c.getId())) {
                    deletedCampaigns.add(c);
                }
            }

            //удаление
            for (Campaign m : deletedCampaigns) {
                deleteCampaignResources(m);
            }
        }
    }

    /**
     * Counts the distinct recipient ids in the new set that the old set lacks. When the old set is
     * null or has another id, every distinct recipient counts. For example, new recipients 1,2,2,3
     * against old recipient 2 give {1,2,3} minus {2}, which is 2.
     */
    int compareContent(RollerAds newContent, RollerAds oldContent) {

        Set<Integer> newRecipientIds = new HashSet<>();

        for (Campaign c : newContent.getCampaigns()) {
            newRecipientIds.add(c.getRecipientId());
        }

        if (oldContent == null) {
            return newRecipientIds.size();
        }

        if (!newContent.getId().equals(oldContent.getId())) {
            return newRecipientIds.size();
        }

        Map<Integer, Campaign> oldRecipientIds = new TreeMap<>();

        for (Campaign c : oldContent.getCampaigns()) {
            oldRecipientIds.put(c.getRecipientId(), c);
        }

        int newContents = 0;

        for (Integer newId : newRecipientIds) {
            if (!oldRecipientIds.containsKey(newId)) {
                newContents++;
            }
        }

        return newContents;
    }

    /*----------------- CampaignLoader.CampaignLoaderListener ----------------*/

    @Override
    public void onContentLoaded(String contentID) {
        MRGSLog.vp(TAG + " content loaded");
        // Runs after each successful file load. It reports only when a current set exists and the
        // loader says its content is available.
        if (rollerAds != null && loader.isContentAvailable()) {
            MRGSThreadUtil.runOnUiThread(() -> {
                if (!loadDelegates.isEmpty()) {
                    // The set is recorded as shown, and delegates are told, only when at least one
                    // delegate is registered.
                    storage.saveShowedRollerAds(rollerAds);
                    notifyLoadDelegateSuccess(rollerAds);
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(String contentID, FileLoader.LoadingStatus status) {
        MRGSLog.error(TAG + " can not load content " + status);
        MRGSThreadUtil.runOnUiThread(this::notifyLoadDelegateError);
    }

    /*----------------------- Запросы ----------------------------*/

    public void onRequestFailure(MRGSMap response, String error, MRGSMap request) {
        MRGSLog.d(TAG + " onRequestFailure, cause: " + error);
        // Ending the cycle lets the next loadContent call retry.
        isDownloadRun = false;
        MRGSThreadUtil.runOnUiThread(this::notifyLoadDelegateError);
    }

    public void processContentCheck(JSONObject response) {
        // The cycle ends even if parsing below throws, and in that case delegates get an error callback.
        isDownloadRun = false;

        try {
            // The RollerAds constructor parses the response. Any exception from parsing or
            // processing is reported to delegates as a load error.
            RollerAds newRollerAds = new RollerAds(response);
            processSlider(newRollerAds);
            notifyHasNewContent();
        } catch (Exception e) {
            MRGSLog.error(TAG + " couldn't process content, cause: ", e);
            MRGSThreadUtil.runOnUiThread(this::notifyLoadDelegateError);
        }
    }

    /*------------------------------ Публичные методы -------------------------------*/

    @Override
    public void showContent() {
        MRGSLog.function();
        // Without a current activity the call does nothing and no callback fires.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity != null) {
            showContent(activity);
        }
    }

    public void loadContent(boolean forceDownload) {
        MRGSLog.function();

        ShowcaseDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);
        diagnosticInfo.loadContent();

        // A call made while a cycle runs is dropped, including its forceDownload value.
        if (isDownloadRun) {
            // nothing to do
            return;
        }
        isDownloadRun = true;
        isForceDownloading = forceDownload;

        // With no current set, or when forced, the server is asked. Otherwise the age of the
        // cached set decides.
        if (rollerAds == null || forceDownload) {
            loadContentForce();
        } else {
            loadContentIfNeed(rollerAds);
        }
    }

    public void onShowCompleted() {
        if (rollerAds != null) {
            // The close metric is sent only when a current set exists; the show listener is called
            // either way.
            AdsMetrics.appWasClosed(rollerAds.getId());
        }
        if (showListener != null) {
            showListener.onShowFinished();
        }
    }

    @Override
    public boolean canShowContent() {
        MRGSLog.function();

        // Если контекса нет, то ничего не можем сделать,
        // возвращаем о том, что контента нет.
        if (context == null) {
            return false;
        }

        // Если контент не доступен, либо не загрузился вообще, возращаем false.
        if (!loader.isContentAvailable() || rollerAds == null) {
            return false;
        }

        // Если контент-то есть, но вот какой-то из ресурсов отсутствует, то
        // удаляем все ресурсы (на всякий случай) и возвращаем, что показать
        // мы ничего не можем
        File cacheDir = AdsUtils.getCacheDir(context);
        // If any file of the set is missing, all of its files are deleted so the next preload
        // starts fresh. rollerAds itself is kept.
        if (!loader.exists(rollerAds, cacheDir)) {
            deleteSliderResources(rollerAds);
            return false;
        }

        return true;
    }

    @Override
    public void clearLoadedData() {
        // Resets test mode, the in-memory set and stored data, then deletes the whole cache
        // directory.
        testRollerAdsId = -1;
        rollerAds = null;
        storage.reset();
        //clear content
        clearCache();
    }

    @Override
    public void clearCache() {
        File dir = AdsUtils.getCacheDir(context);
        FileUtils.deleteDirectory(dir);
    }

    public ShowcaseConfig getConfig() {
        // Returns null until the remote config has been loaded at least once.
        MRGSConfig latestConfig = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (latestConfig != null) {
            return latestConfig.getShowcaseConfig();
        }
        return null;
    }

    public Bitmap getTitleBitmap() {
        if (titleManager != null) {
            return titleManager.getTitleImage();
        }

        MRGSLog.d("Showcase Title Manager is null.");
        return null;
    }

    @Override
    public void setNewContentListener(OnNewContentListener listener) {
        this.newContentListener = listener;
        // A count held back while no listener was set is delivered once, and then the flag is
        // cleared.
        if (hasNewContent && listener != null) {
            listener.onNewContent(newContents);
            hasNewContent = false;
        }
    }

    @Override
    public void setShowListener(OnShowListener listener) {
        this.showListener = listener;
    }

    public void addLoadDelegate(LoadDelegate delegate) {
        // The list allows duplicates, so a delegate added twice is notified twice;
        // removeLoadDelegate removes one occurrence.
        loadDelegates.add(delegate);
    }

    public void removeLoadDelegate(LoadDelegate delegate) {
        loadDelegates.remove(delegate);
    }

    public boolean isDebugModeEnabled() {
        return isDebugModeEnabled;
    }

    public void setDebugModeEnabled(boolean debugModeEnabled) {
        this.isDebugModeEnabled = debugModeEnabled;
    }

    /**
     * The test id stays set until clearLoadedData. It affects later loadContent calls, not what is
     * shown now.
     */
    public void showContent(int campaignId) {
        this.testRollerAdsId = campaignId;
        showContent();
    }

    /**
     * Callbacks from network and file loading are posted to the UI thread. The cached-content path
     * in loadContentIfNeed calls onAdvertisingLoaded on the caller's thread.
     */
    public interface LoadDelegate {
        void onAdvertisingLoadingError();

        void onAdvertisingLoaded(RollerAds rollerAds);
    }
}
