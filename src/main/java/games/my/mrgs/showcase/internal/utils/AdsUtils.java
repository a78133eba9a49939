package games.my.mrgs.showcase.internal.utils;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.SuitableImage;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.Locale;

/**
 * Where the showcase keeps its files (a folder per campaign under the cache folder) and which of a
 * campaign's images each quality takes: LOW the 800 px one, else the original; HIGH the smallest
 * sized one (1200, 1920, 2400 px) at least as wide as the screen's longer side, else the largest
 * sized one, else the original.
 */
public final class AdsUtils {

    public enum QUALITY {
        LOW, HIGH
    }

    private AdsUtils() {
    }

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "mrgs_showcase");
    }

    public static boolean isValid(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        return getSuitableImage(campaign, quality) != null;
    }

    /** The image for the quality, null when the campaign has none. */
    @Nullable
    public static SuitableImage getSuitableImage(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        if (quality == QUALITY.HIGH) {
            int screen = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels,
                    Resources.getSystem().getDisplayMetrics().heightPixels);
            String[][] sized = {
                    {"1200", campaign.getImageUrl1200(), campaign.getImageFileHash1200()},
                    {"1920", campaign.getImageUrl1920(), campaign.getImageFileHash1920()},
                    {"2400", campaign.getImageUrl2400(), campaign.getImageFileHash2400()}};
            SuitableImage largest = null;
            for (String[] s : sized) {
                if (MRGSStringUtils.isNotEmpty(s[1])) {
                    largest = new SuitableImage(s[1], s[2]);
                    if (Integer.parseInt(s[0]) >= screen) {
                        return largest;
                    }
                }
            }
            if (largest != null) {
                return largest;
            }
        } else if (MRGSStringUtils.isNotEmpty(campaign.getImageUrl800())) {
            return new SuitableImage(campaign.getImageUrl800(), campaign.getImageFileHash800());
        }
        if (MRGSStringUtils.isNotEmpty(campaign.getImageUrl())) {
            return new SuitableImage(campaign.getImageUrl(), campaign.getImageHash());
        }
        return null;
    }

    /** The image file's name in the campaign's folder, null when the campaign has no image for it. */
    @Nullable
    public static String getImageName(@NonNull Campaign campaign, @NonNull QUALITY quality) {
        return isValid(campaign, quality) ? "banner_" + quality.name().toLowerCase(Locale.US) : null;
    }

    /** The video file's name, empty when the campaign has no video. */
    @NonNull
    public static String getVideoName(@NonNull Campaign campaign) {
        String url = campaign.getVideoUrl();
        if (MRGSStringUtils.isEmpty(url)) {
            return "";
        }
        String last = Uri.parse(url).getLastPathSegment();
        return "video_" + (last != null ? last : "");
    }

    public static String getCampaignFolder(@NonNull Campaign campaign, @NonNull File workingDir) {
        return new File(workingDir, campaign.getId()).getAbsolutePath();
    }

    @Nullable
    public static File getImageFile(@NonNull Campaign campaign, @NonNull File workingDir, @NonNull QUALITY quality) {
        String name = getImageName(campaign, quality);
        return name != null ? new File(getCampaignFolder(campaign, workingDir), name) : null;
    }

    @Nullable
    public static File getVideoFile(@NonNull Campaign campaign, @NonNull File workingDir) {
        String name = getVideoName(campaign);
        return name.isEmpty() ? null : new File(getCampaignFolder(campaign, workingDir), name);
    }

    /** The MD5 that the loader wrote beside the video ("<video>.md5"). */
    @Nullable
    public static File getVideoMd5File(@NonNull Campaign campaign, @NonNull File workingDir) {
        File video = getVideoFile(campaign, workingDir);
        return video != null ? new File(video.getParentFile(), video.getName() + ".md5") : null;
    }

    /** The header logo's width to ask for: the screen's width. */
    public static int getTitleImageWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
