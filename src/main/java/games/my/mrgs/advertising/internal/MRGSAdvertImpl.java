/*
 * Ties one advert to the advertising module and walks it through request, file loading and
 * showing. The module must be running before loadContent can work. The constructor tries to
 * register, and loadContent tries again, taking this advert's index in the module's list. The
 * game's calls, the answer handler and the FileLoader task all touch campaign, payload and loaded,
 * so these change under this object's lock. Loading callbacks are checked against the current
 * campaign id, so a late result from an older load is dropped.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An advert: loadContent sends the cross-promo check ("iuas_check_campaign", marked cross_promo
 * with this advert's index in the module, so the module hands the answer back here); the answer
 * {"campaign": {...}, "payload": "..."} gives the campaign, whose files are then loaded (a
 * playable's zip unpacked). showContent shows it by its type and hands the result to the delegate.
 */
public class MRGSAdvertImpl extends MRGSAdvert implements FileLoader.FileLoadingDelegate {
    static final String ACTION_CHECK = "iuas_check_campaign";
    /**
     * The campaign's file kinds to fetch; a kind for which getLocalFile gives no file is skipped.
     */
    private static final String[] FILES = {"image", "video", MRGSAdvertisingCampaign.PLAYABLE, "background"};

    private final boolean mediation;
    /**
     * Stays -1 until registered. After that it is the position in the module's list, sent as
     * advertisingid.
     */
    private int index = -1;
    private MRGSAdvertDelegate delegate;
    private MRGSAdvertisingCampaign campaign;
    private String payload;
    /**
     * True only after the current campaign's files have loaded; each new load and each show clears
     * it.
     */
    private boolean loaded;

    public MRGSAdvertImpl(boolean mediation) {
        this.mediation = mediation;
        register();
    }

    /** Joins the module's adverts once the module runs; false while it does not. */
    private synchronized boolean register() {
        // Registration happens once; later calls just confirm it.
        if (index >= 0) {
            return true;
        }
        MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        if (module == null) {
            return false;
        }
        // Locking the module makes adding and reading the count one step, so another advert
        // registering through this method can't get the same index.
        synchronized (module) {
            module.addAdvertising(this);
            index = module.getAdvertisingCount() - 1;
        }
        return true;
    }

    @Override
    public void setDelegate(MRGSAdvertDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void loadContent() {
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).loadContent();
        if (!register()) {
            MRGSLog.error("MRGSAdvertising loadContent: the module has not started");
            onLoadingError();
            return;
        }
        synchronized (this) {
            // Clears any earlier result, so canShowContent stays false until the new answer's
            // files load.
            loaded = false;
            campaign = null;
        }
        MRGSMap get = new MRGSMap("action", ACTION_CHECK);
        // Sent as 1 or 0; an advert made by createMRGSAdvertising(true) sends 1.
        get.put("mediation", mediation ? 1 : 0);
        MRGSMap sending = new MRGSMap("cross_promo", 1);
        sending.put("advertisingid", index);
        MRGSMap request = new MRGSMap("GET", get);
        // The history of shown adverts goes in the POST part, as its string form.
        request.put("POST", new MRGSMap("history", AdvertHistoryManager.getInstance().getShowedAdverts().toString()));
        request.put("SENDING_PARAMS", sending);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public synchronized boolean canShowContent() {
        return loaded && campaign != null;
    }

    @Override
    public void showContent() {
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).showContent();
        MRGSAdvertisingCampaign shown;
        synchronized (this) {
            // Taking the campaign and clearing loaded in one locked step means a load is shown at
            // most once. A second showContent without a new load takes the error path.
            shown = canShowContent() ? campaign : null;
            loaded = false;
        }
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (shown == null || activity == null) {
            MRGSLog.error("MRGSAdvertising showContent: " + (shown == null ? "nothing loaded" : "no activity"));
            // Nothing to show, or no activity to show it over, is reported as finished: not
            // skipped, but uncompleted.
            finished(false, true);
            return;
        }
        // The result is delivered on the main thread. A flag missing from the bundle reads as
        // false.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                finished(resultData.getBoolean("games.my.mrgs.advertising.callback.skipped"),
                        resultData.getBoolean("games.my.mrgs.advertising.callback.uncompleted"));
            }
        };
        // Video and playable campaigns have their own controllers. Any other type, the static
        // image included, goes to StaticAdsController.
        switch (shown.getType()) {
            case MRGSAdvertisingCampaign.VIDEO:
                VideoAdsController.showAds(activity, shown, payload, receiver);
                break;
            case MRGSAdvertisingCampaign.PLAYABLE:
                PlayableAdsController.showAds(activity, shown, payload, receiver);
                break;
            default:
                StaticAdsController.showAds(activity, shown, payload, receiver);
        }
    }

    /** The cross-promo check's answer. */
    void processContentCheck(MRGSMap response) {
        // A missing or non-map "campaign", or one that fromMRGSMap turns into null, ends as a
        // loading error.
        MRGSAdvertisingCampaign found = response.get("campaign") instanceof MRGSMap
                ? MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) response.get("campaign")) : null;
        if (found == null) {
            MRGSLog.d("MRGSAdvertising no campaign in the answer");
            onLoadingError();
            return;
        }
        Object answerPayload = response.get("payload");
        Context context = MRGService.getAppContext();
        File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
        List<FileLoader.Job> jobs = new ArrayList<>();
        for (String file : FILES) {
            File local = MRGSAdvertisingUtils.getLocalFile(cacheDir, found, file);
            if (local != null) {
                jobs.add(new FileLoader.Job(found.getFileUrl(file), local, found.getFileHash(file)));
            }
        }
        // The campaign is set before the task starts, so the completion callbacks, which compare
        // ids, accept its result.
        synchronized (this) {
            campaign = found;
            // A payload of any type is kept as its string form; a missing payload stays null.
            payload = answerPayload == null ? null : String.valueOf(answerPayload);
        }
        // A playable's files come as a zip, so its task also unpacks them.
        FileLoader.LoadingTask task = MRGSAdvertisingCampaign.PLAYABLE.equals(found.getType())
                ? new FileLoader.ZipLoadingTask(found.getId(), jobs, this)
                : new FileLoader.LoadingTask(found.getId(), jobs, this);
        // Runs on the shared thread pool, so loads of several adverts can overlap instead of
        // queueing on AsyncTask's serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the delegate hears of the error; nothing happens when none is set.
     */
    void onLoadingError() {
        if (delegate != null) {
            delegate.onAdvertisingLoadingError(this);
        }
    }

    @Override
    public void onContentLoaded(String campaignId) {
        synchronized (this) {
            // A result for another campaign id, from a load that a newer loadContent replaced, is
            // dropped.
            if (campaign == null || !campaign.getId().equals(campaignId)) {
                return;
            }
            loaded = true;
        }
        if (delegate != null) {
            delegate.onAdvertisingLoaded(this);
        }
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
        MRGSAdvertisingCampaign failed;
        synchronized (this) {
            if (campaign == null || !campaign.getId().equals(campaignId)) {
                return;
            }
            failed = campaign;
            // Dropping the campaign keeps canShowContent false for it.
            campaign = null;
        }
        if (failed != null) {
            // The failure is reported to the server, with the loading status in its string form.
            new MRGSAdvertisingLifeCycle(failed, games.my.mrgs.utils.optional.Optional.ofNullable(payload))
                    .sendCampaignFailed(String.valueOf(status));
        }
        onLoadingError();
    }

    private void finished(boolean skipped, boolean uncompleted) {
        if (delegate != null) {
            delegate.onAdvertisingFinished(this, skipped, uncompleted);
        }
    }
}
