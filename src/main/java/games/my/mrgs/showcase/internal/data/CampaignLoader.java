/*
 * Downloads campaign banner images and videos into per-campaign folders under a working directory,
 * on a pool of three threads. _tasks holds one pending download per campaign id, and FileLoader
 * callbacks remove the entry before forwarding the result to the CampaignLoaderListener.
 * preLoadContent requests low-quality images for at most the first three campaigns, and exists
 * checks those same files on disk. isContentAvailable needs a success since the last load request
 * and no download pending. removeContent deletes a campaign's files and folder.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

public class CampaignLoader implements FileLoader.OnLoadingCallback {
    /**
     * Caps both how many campaigns are preloaded and how many downloads run at once.
     */
    private static final int MAX_PRELOAD_CAMPAIGNS = 3;

    private final Executor executor = Executors.newFixedThreadPool(MAX_PRELOAD_CAMPAIGNS);
    /**
     * Keyed by campaign id; a present key means a download for that campaign is still running.
     */
    private final TreeMap<String, FileLoader.LoadingTask> _tasks;
    @NonNull
    private final CampaignLoaderListener _delegate;
    private boolean _contentLoaded;

    public CampaignLoader(@NonNull CampaignLoaderListener delegate) {
        _tasks = new TreeMap<>();
        _delegate = delegate;
    }

    public void preLoadContent(@NonNull RollerAds ads, @NonNull File workingDir) {
        List<Campaign> campaigns = ads.getCampaigns();
        // An empty campaign list counts as loaded at once and reports an empty id.
        if (!campaigns.isEmpty()) {
            List<Campaign> campaignSublist = campaigns.subList(0, Math.min(campaigns.size(), MAX_PRELOAD_CAMPAIGNS));
            for (Campaign campaign : campaignSublist) {
                loadImage(campaign, workingDir, AdsUtils.QUALITY.LOW);
            }
        } else {
            _contentLoaded = true;
            _delegate.onContentLoaded("");
        }
    }

    public void loadImage(@NonNull Campaign campaign, @NonNull File workingDir, @NonNull AdsUtils.QUALITY quality) {
        // Each new request marks content unavailable until the next successful download.
        _contentLoaded = false;
        if (!AdsUtils.isValid(campaign, quality)) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }
        // Image and video share the campaign-id key, so a second request for the same campaign is
        // ignored while the first runs.
        if (_tasks.containsKey(campaign.getId())) {
            return;
        }

        String fileName = AdsUtils.getImageName(campaign, quality);
        File campaignFolder = new File(workingDir, campaign.getId());
        // Folder name is the campaign id; creation failure is reported as a broken file.
        if (!campaignFolder.exists() && !campaignFolder.mkdirs()) {
            MRGSLog.d("MRGSShowcase load image failed cause: couldn't create dir " + campaignFolder.getAbsolutePath());
            _delegate.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.BROKEN_FILE);
            return;
        }

        SuitableImage suitableImage = AdsUtils.getSuitableImage(campaign, quality);
        FileLoader.Job job = new FileLoader.Job(suitableImage.url, new File(campaignFolder, fileName), suitableImage.hash);
        FileLoader.LoadingTask loadTask = FileLoader.loadFile(campaign.getId(), job, this);
        // Registered before execution so a repeated request made meanwhile sees it as pending.
        _tasks.put(campaign.getId(), loadTask);

        //noinspection unchecked
        loadTask.executeOnExecutor(executor, new Unit[0]);
    }

    /**
     * Returns null when nothing new started: already pending, no file name, or no folder.
     */
    @Nullable
    public FileLoader.LoadingTask loadVideo(@NonNull Campaign campaign, @NonNull File workingDir) {
        if (_tasks.containsKey(campaign.getId())) {
            return null;
        }

        String fileName = AdsUtils.getVideoName(campaign);
        // An empty name is only logged; the delegate is not told, unlike the folder failure below.
        if (MRGSStringUtils.isEmpty(fileName)) {
            MRGSLog.d("MRGSShowcase load video failed cause: couldn't create file name for: " + campaign.getVideoUrl());
            return null;
        }

        File campaignFolder = new File(workingDir, campaign.getId());
        if (!campaignFolder.exists() && !campaignFolder.mkdirs()) {
            MRGSLog.d("MRGSShowcase load video failed cause: couldn't create dir " + campaignFolder.getAbsolutePath());
            _delegate.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.BROKEN_FILE);
            return null;
        }

        String videoUrl = campaign.getVideoUrl();
        String videoHash = campaign.getVideoFileHash();
        FileLoader.Job job = new FileLoader.Job(videoUrl, new File(campaignFolder, fileName), videoHash);
        FileLoader.LoadingTask loadTask = FileLoader.loadFile(campaign.getId(), job, this);
        _tasks.put(campaign.getId(), loadTask);

        //noinspection unchecked
        loadTask.executeOnExecutor(executor, new Unit[0]);
        return loadTask;
    }

    @Override
    public void onContentLoaded(@NonNull String contentId) {
        // Any success sets the flag, but isContentAvailable still waits for every other pending
        // task.
        _contentLoaded = true;
        _tasks.remove(contentId);
        _delegate.onContentLoaded(contentId);
    }

    @Override
    public void onContentLoadingCanceled(@NonNull String contentId) {
        // Cancellation only frees the id; the delegate hears nothing.
        _tasks.remove(contentId);
    }

    @Override
    public void onContentLoadingFailed(@NonNull String contentId, FileLoader.LoadingStatus error) {
        _tasks.remove(contentId);
        _delegate.onContentLoadingFailed(contentId, error);
    }

    public boolean isContentAvailable() {
        // Example: one of three preloads finishes, so the flag is true but two tasks remain and
        // the result is false.
        return _contentLoaded && _tasks.isEmpty();
    }

    public boolean exists(@Nullable RollerAds ads, @Nullable File workingDir) {
        // Null arguments give false; a non-null empty campaign list gives true.
        boolean result = ads != null && workingDir != null;
        if (result) {
            List<Campaign> campaigns = ads.getCampaigns();
            List<Campaign> campaignSublist = campaigns.subList(0, Math.min(campaigns.size(), MAX_PRELOAD_CAMPAIGNS));
            for (Campaign campaign : campaignSublist) {
                result &= exists(campaign, workingDir);
            }
        }
        return result;
    }

    private boolean exists(@NonNull Campaign campaign, @NonNull File workingDir) {
        File campaignFolder = new File(workingDir, campaign.getId());
        if (campaignFolder.exists()) {
            final String defaultImage = AdsUtils.getImageName(campaign, AdsUtils.QUALITY.LOW);
            // No low-quality image name means the campaign counts as missing.
            if (defaultImage != null) {
                File defaultBanner = new File(campaignFolder, defaultImage);
                return defaultBanner.exists();
            }
        }
        return false;
    }

    public void removeContent(@NonNull Campaign campaign, @NonNull File workingDir) {
        // The folder path comes from AdsUtils.getCampaignFolder, not the new File(workingDir, id)
        // form the load methods build.
        File campaignFolder = new File(AdsUtils.getCampaignFolder(campaign, workingDir));
        if (campaignFolder.exists() && campaignFolder.isDirectory()) {
            final File[] files = campaignFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists() && file.delete()) {
                        _contentLoaded = false;
                        MRGSLog.vp("CampaignLoader content deleted at path " + file.getAbsolutePath());
                    } else {
                        MRGSLog.vp("CampaignLoader wasn't deleted at path " + file.getAbsolutePath());
                    }
                }
            }
            // Files are deleted first because File.delete fails on a non-empty directory.
            boolean isSuccessful = campaignFolder.delete();
            MRGSLog.vp("CampaignLoader delete content(id: " + campaign.getId() + ") success: " + isSuccessful);
        } else {
            MRGSLog.error("CampaignLoader Couldn't delete content. No file at path " + workingDir.getAbsolutePath());
        }
    }

    /**
     * The string parameters carry the campaign id, or an empty string when preLoadContent has no
     * campaigns.
     */
    public interface CampaignLoaderListener {
        void onContentLoaded(@NonNull String resourcePath);

        void onContentLoadingFailed(@NonNull String resourcePath, FileLoader.LoadingStatus error);
    }
}
