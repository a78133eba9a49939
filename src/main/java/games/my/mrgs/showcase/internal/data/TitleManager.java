/*
 * Downloads a localized title logo into a fixed file under the showcase cache and decodes it on
 * request. loadTitleImageFile builds a URL with the app id, locale and width. It hands FileLoader
 * a job carrying the current file's MD5, run on a single-thread executor, and results are only
 * logged. getTitleImage decodes whatever file is on disk, so it gives the new logo only after a
 * load has finished.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TitleManager {

    /**
     * Also used as the name of the cache subdirectory that holds the logo.
     */
    private static final String LOGO_CAMPAIGN_ID = "0";
    private static final String LOGO_FILE_NAME = "logo_title";

    private final String titleUrl;

    private final FileLoader.OnLoadingCallback titleFileLoadingDelegate = new FileLoader.OnLoadingCallback() {
        @Override
        public void onContentLoaded(String id) {
            MRGSLog.d("Showcase title image file loading successful");
        }

        @Override
        public void onContentLoadingFailed(String id, FileLoader.LoadingStatus cause) {
            MRGSLog.d("Showcase title image file loading failed with status: " + cause);
        }

        @Override
        public void onContentLoadingCanceled(String id) {
            MRGSLog.d("Showcase title image file loading canceled");
        }
    };

    private final Executor executor;

    public TitleManager(String logoUrl) {
        this.titleUrl = logoUrl;
        this.executor = Executors.newSingleThreadExecutor();
    }

    public Bitmap getTitleImage() {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(getTitleFile().getAbsolutePath());
    }

    public void loadTitleImageFile() {
        String url = titleUrl + "?appId=" + MRGSApplication.getInstance().getAppId() +
                "&locale=" + getLanguage() +
                "&size=" + AdsUtils.getTitleImageWidth();
        MRGSLog.d("Title Load by url: " + url);
        FileLoader.loadFile(LOGO_CAMPAIGN_ID,
                new FileLoader.Job(url, getTitleFile(), getTitleHash()),
                titleFileLoadingDelegate
        ).executeOnExecutor(executor);
    }

    @NonNull
    private File getTitleFile() {
        final File titleDir = new File(AdsUtils.getCacheDir(MRGService.getAppContext()), LOGO_CAMPAIGN_ID);
        // Called on every lookup so the directory exists before the file is used; the result is
        // ignored.
        titleDir.mkdirs();
        return new File(titleDir, LOGO_FILE_NAME);
    }

    private String getTitleHash() {
        String filePath = getTitleFile().getAbsolutePath();
        if (!MRGSFileManager.existFile(filePath)) {
            // An empty hash stands for no file downloaded yet.
            return "";
        }
        return MRGS.md5File(filePath);
    }

    private String getLanguage() {
        // Only Russian is kept; every other device language maps to "en".
        return MRGSDevice.getInstance().getLanguage().equals("ru")
                ? MRGSDevice.getInstance().getLanguage()
                : "en";
    }
}
