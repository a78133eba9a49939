/*
 * Supplies a campaign carousel with images and video files. It returns whatever is already cached
 * at once and starts background loads for anything missing. getImage checks an in-memory bitmap
 * first. If there is none, it decodes cache-directory files on a three-thread pool, and failing
 * that it asks CampaignLoader to download the low-quality image before the high-quality one.
 * getVideo returns a cached file only when its MD5 matches the saved hash; otherwise it starts a
 * download, with the number of video tasks capped. Loader callbacks update the caches and task
 * maps and notify the SourceUpdateListener by position, and onStop cancels pending tasks.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.collection.SparseArrayCompat;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.showcase.internal.utils.BitmapLoaderUtils;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DataSource implements BitmapLoaderUtils.BitmapLoaderListener, CampaignLoader.CampaignLoaderListener {

    @SuppressWarnings("unused")
    public enum ContentType {
        IMAGE, VIDEO
    }

    private static final String TAG = DataSource.class.getSimpleName();
    /**
     * Once this many video downloads are tracked, a request for a new position first tries to
     * cancel one at the far end of the tracked range.
     */
    private static final int MAX_LOADING_VIDEOS = 5;
    /**
     * Percent threshold at or above which a download on its last job is spared from cancellation.
     */
    private static final int MAX_DOWNLOAD_PERCENT = 80;

    private final Executor executor = Executors.newFixedThreadPool(3);
    private final RollerAds slider;
    private final File cacheDir;
    /**
     * Keyed by absolute file path, so a file is decoded only once at a time; onLoadComplete and
     * onStop remove the entries.
     */
    private final HashMap<String, BitmapLoaderUtils.BitmapLoaderTask> bitmapTasks = new HashMap<>();
    /**
     * Keyed by carousel position rather than campaign id, so removals and lookups in the callbacks
     * first map an id back to a position.
     */
    private final HashMap<Integer, FileLoader.LoadingTask> videoTasks = new HashMap<>();
    /**
     * With maxSize 10 and the default sizeOf counting entries, at most ten decoded bitmaps are
     * kept, keyed by the absolute path of a high- or low-quality file.
     */
    private final LruCache<String, Bitmap> images = new LruCache<>(10);
    /**
     * Video files whose MD5 has already been verified, keyed by campaign id, so a repeated request
     * skips rehashing.
     */
    private final Map<String, File> videos = new HashMap<>();
    /**
     * Last progress value per position, written by onLoadProgress; the initial capacity is the
     * campaign count at construction.
     */
    private final SparseArrayCompat<Integer> loadProgress;

    @Nullable
    private SourceUpdateListener sourceListener;
    private final CampaignLoader campaignLoader = new CampaignLoader(this);

    public DataSource(RollerAds slider, File cacheDir) {
        this.slider = slider;
        this.cacheDir = cacheDir;
        loadProgress = new SparseArrayCompat<>(slider.getCampaignsSize());
    }

    public int getSize() {
        return slider.getCampaignsSize();
    }

    public ContentType getContentType(int position) {
        Campaign c = slider.getCampaigns().get(position);
        // Any non-empty video URL makes the item a video, even if it also has images.
        if (MRGSStringUtils.isNotEmpty(c.getVideoUrl())) {
            return ContentType.VIDEO;
        }
        return ContentType.IMAGE;
    }

    @SuppressWarnings("unused")
    public void onStart() {

    }

    public void setDelegate(SourceUpdateListener sourceListener) {
        this.sourceListener = sourceListener;
    }

    /**
     * Returns at once with the best image available now and may start a load; onItemChanged later
     * tells the caller to ask again. Order: cached high bitmap; high file on disk but not decoded
     * means decode it and show the cached low bitmap or the placeholder meanwhile; cached low
     * bitmap means show it and download high; low file on disk means decode it; nothing at all
     * means download low.
     */
    public Image getImage(int width, int height, int position) {
        List<Campaign> items = slider.getCampaigns();
        // A position at or past the end gets the placeholder instead of an exception.
        if (position >= items.size()) {
            MRGSLog.vp(TAG + " trying to get bitmap at position: " + position + " but has only: " + items.size());
            return Image.defaultImage();
        }
        Campaign c = items.get(position);
        final File fileHigh = AdsUtils.getImageFile(c, cacheDir, AdsUtils.QUALITY.HIGH);
        if (fileHigh != null && fileHigh.exists()) {
            final Bitmap bitmap = images.get(fileHigh.getAbsolutePath());
            if (null != bitmap) {
                return Image.newImage(bitmap, AdsUtils.QUALITY.HIGH);
            }
            loadImageFromStorage(fileHigh, width, height, position);
            return lowQualityImage(c);
        }
        final File fileLow = AdsUtils.getImageFile(c, cacheDir, AdsUtils.QUALITY.LOW);
        if (fileLow != null && fileLow.exists()) {
            final Bitmap bitmap = images.get(fileLow.getAbsolutePath());
            if (bitmap != null) {
                // The high-quality download is requested on every call that reaches here until the
                // high file exists on disk.
                loadImageFromNetwork(c, AdsUtils.QUALITY.HIGH);
                return Image.newImage(bitmap, AdsUtils.QUALITY.LOW);
            }
            loadImageFromStorage(fileLow, width, height, position);
            return Image.defaultImage();
        }
        loadImageFromNetwork(c, AdsUtils.QUALITY.LOW);
        return Image.defaultImage();
    }

    private Image lowQualityImage(Campaign c) {
        final File fileLow = AdsUtils.getImageFile(c, cacheDir, AdsUtils.QUALITY.LOW);
        if (fileLow != null && fileLow.exists()) {
            final Bitmap bitmap = images.get(fileLow.getAbsolutePath());
            if (bitmap != null) {
                return Image.newImage(bitmap, AdsUtils.QUALITY.LOW);
            }
        }
        return Image.defaultImage();
    }

    private void loadImageFromStorage(File file, int width, int height, int position) {
        // Skips the decode if one for this path is already pending.
        if (bitmapTasks.get(file.getAbsolutePath()) == null) {
            BitmapLoaderUtils.BitmapLoaderTask task = BitmapLoaderUtils.with(file, width, height, position);
            bitmapTasks.put(file.getAbsolutePath(), task);
            task.load(executor, this);
        }
    }

    public void loadImageFromNetwork(Campaign c, AdsUtils.QUALITY quality) {
        campaignLoader.loadImage(c, cacheDir, quality);
    }

    @Override
    public void onLoadComplete(Bitmap bitmap, String filePath, int index, String error) {
        bitmapTasks.remove(filePath);
        if (null != bitmap) {
            images.put(filePath, bitmap);
        }
        if (sourceListener != null) {
            if (bitmap != null) {
                sourceListener.onItemChanged(index);
            } else if (index < slider.getCampaignsSize()) {
                Campaign campaign = slider.removeCampaign(index);
                sourceListener.onItemFailed(campaign, error);
            }
        }
    }

    /**
     * @param position banner position
     * @return {@link File} for video or null
     */
    @Nullable
    public File getVideo(int position) {
        List<Campaign> items = slider.getCampaigns();
        if (position >= items.size()) {
            MRGSLog.d(TAG + " trying to get video at position: " + position + " but has only: " + items.size());
            return null;
        }
        Campaign c = items.get(position);

        // The file is checked again for existence, in case the cache file was deleted after it was
        // memoized.
        File video = videos.get(c.getId());
        if (null != video && video.exists()) {
            return video;
        }

        File videoFile = AdsUtils.getVideoFile(c, cacheDir);
        if (videoFile == null) {
            return null;
        }
        File videoMd5 = AdsUtils.getVideoMd5File(c, cacheDir);

        // The downloaded file is reused only when both files exist and the computed MD5 equals the
        // saved text exactly. An empty hash, a mismatch or a read error falls through to a new
        // download.
        if (videoFile.exists()
                && videoMd5 != null && videoMd5.exists()) {
            try {
                String md5 = MRGS.md5File(videoFile.getAbsolutePath());
                String savedMd5 = MRGSStreamUtils.streamToString(new FileInputStream(videoMd5));
                if (MRGSStringUtils.isNotEmpty(md5) && MRGSStringUtils.isNotEmpty(savedMd5) && md5.equals(savedMd5)) {
                    videos.put(c.getId(), videoFile);
                    return videoFile;
                }
            } catch (IOException e) {
                MRGSLog.d(TAG + " Couldn't read hash sum for video file: " + c.getId());
            }
        }

        // Null for now; when the download finishes, onContentLoaded fires onItemChanged and the
        // caller can retry.
        loadVideoFromNetwork(position, c);
        return null;
    }

    private void loadVideoFromNetwork(int position, Campaign c) {
        cancelLoadingVideo(position);

        // A position that is already tracked does not start a second download, and a null task is
        // not recorded.
        if (!videoTasks.containsKey(position)) {
            FileLoader.LoadingTask task = campaignLoader.loadVideo(c, cacheDir);
            if (task != null) {
                videoTasks.put(position, task);
            }
        }
    }

    /**
     * Let's cancel only one video task
     * In case when previously loading video is nearly loaded let's wait for finishing loading
     *
     * @param position current position
     */
    private void cancelLoadingVideo(int position) {
        // Acts only when at least five tasks are tracked and the requested position is not among
        // them. The victim is the tracked position farthest from the request: the lowest if the
        // request lies beyond the highest, otherwise the highest. For example, with 2..6 tracked,
        // a request for 9 targets 2 and a request for 0 targets 6.
        if (videoTasks.size() >= MAX_LOADING_VIDEOS && !videoTasks.containsKey(position)) {
            int minPos = Integer.MAX_VALUE;
            int maxPos = 0;
            for (Integer p : videoTasks.keySet()) {
                if (p < minPos) {
                    minPos = p;
                }
                if (p > maxPos) {
                    maxPos = p;
                }
            }
            int sourcePos = position > maxPos ? minPos : maxPos;
            FileLoader.LoadingTask loadingTask = videoTasks.get(sourcePos);
            if (loadingTask != null) {
                // More than one job remaining (for example jobSize 3, jobIndex 1) means the task
                // is cancelled outright.
                if (loadingTask.getJobSize() - loadingTask.getJobIndex() > 1) {
                    loadingTask.cancel(false);
                    videoTasks.remove(sourcePos);
                    return;
                }
                long currentLoaded = loadingTask.getContentLoadedLength();
                long contentLength = loadingTask.getContentLength();
                // On the last job, the task is cancelled unless both lengths are known and
                // progress is at least 80 percent. For example, 40 of 50 bytes is 80 and is kept,
                // while 39 gives 78 and is cancelled. A spared task means no slot is freed, so the
                // map can grow past five.
                if (contentLength <= 0 || (currentLoaded <= 0) || (currentLoaded * 100 / contentLength) < MAX_DOWNLOAD_PERCENT) {
                    loadingTask.cancel(false);
                    videoTasks.remove(sourcePos);
                }
            }
        }
    }

    @Override
    public void onLoadProgress(int position, int value) {
        // Progress is recorded even when no listener is set.
        loadProgress.put(position, value);
        if (sourceListener != null) {
            sourceListener.onProgress(position, value);
        }
    }

    @Override
    public void onContentLoaded(String id) {
        // Nothing happens without a listener, not even clearing the task. The first campaign with
        // this id gives the position; if none matches, -1 is still passed to onItemChanged.
        if (sourceListener != null) {
            List<Campaign> items = slider.getCampaigns();
            int pos = -1;
            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                Campaign c = items.get(i);
                if (id.equals(c.getId())) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                videoTasks.remove(pos);
            }
            sourceListener.onItemChanged(pos);
        }
    }

    @Override
    public void onContentLoadingFailed(String id, FileLoader.LoadingStatus cause) {
        MRGSLog.d(TAG + " onContentLoadingFailed campaignId: " + id + ", cause: " + cause.name());
        // Only BROKEN_FILE with a listener is handled; other causes are just logged.
        if (sourceListener != null && cause == FileLoader.LoadingStatus.BROKEN_FILE) {
            List<Campaign> items = slider.getCampaigns();
            int pos = -1;
            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                Campaign c = items.get(i);
                if (id.equals(c.getId())) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                FileLoader.LoadingTask task = videoTasks.remove(pos);
                // The campaign is removed only when no video task was tracked at its position. A
                // tracked task is just dropped from the map.
                if (task == null) {
                    Campaign campaign = slider.removeCampaign(pos);
                    sourceListener.onItemFailed(campaign, "couldn't load file");
                }
            }
        }
    }

    public void onStop() {
        // Only the in-flight tasks are cleared; decoded bitmaps and verified videos stay cached
        // for a later restart.
        for (BitmapLoaderUtils.BitmapLoaderTask task : bitmapTasks.values()) {
            task.cancel(false);
        }
        bitmapTasks.clear();

        for (FileLoader.LoadingTask task : videoTasks.values()) {
            task.cancel(false);
        }
        videoTasks.clear();
    }

    /**
     * Positions passed here are indexes into the slider's campaign list at the time of the call.
     */
    interface SourceUpdateListener {
        void onItemChanged(int position);

        void onItemFailed(Campaign campaign, String error);

        void onProgress(int position, int progress);
    }
}
