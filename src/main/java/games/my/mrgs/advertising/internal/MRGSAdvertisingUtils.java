package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.net.Uri;

import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

/**
 * Links and the places of the campaigns' files: cache/mrgs_advertising/<campaign id>/<file name>;
 * a playable's zip is unpacked in its own folder "playable", which holds index.html.
 */
public final class MRGSAdvertisingUtils {
    private static final String CACHE_DIR = "mrgs_advertising";
    /** Where an older SDK kept the ads bought on a DSP, which no longer exist. */
    private static final String DSP_DIR = "dsp";

    private MRGSAdvertisingUtils() {
    }

    /** A full http(s) link; anything else is a path on the SDK's server. */
    public static boolean validateLink(String link) {
        return link != null && (link.startsWith("http://") || link.startsWith("https://"))
                && Uri.parse(link).getHost() != null;
    }

    public static Optional<String> getUserAgent(Context context) {
        return DeviceUtils.getUserAgent(context);
    }

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    public static void removeAllDspAds(Context context) {
        delete(new File(getCacheDir(context), DSP_DIR));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The local file of one of the campaign's files ("image", "video", ...), or null. */
    public static File getLocalFile(File cacheDir, MRGSAdvertisingCampaign campaign, String file) {
        String url = campaign.getFileUrl(file);
        if (url == null) {
            return null;
        }
        File dir = new File(cacheDir, campaign.getId());
        if (MRGSAdvertisingCampaign.PLAYABLE.equals(file)) {
            dir = new File(dir, "playable");
        }
        String name = Uri.parse(url).getLastPathSegment();
        return new File(dir, name == null ? file : name);
    }

    public static String getImageLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return path(getLocalFile(cacheDir, campaign, "image"));
    }

    public static String getVideoLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return path(getLocalFile(cacheDir, campaign, "video"));
    }

    public static String getPlayableAdsBackground(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return path(getLocalFile(cacheDir, campaign, "background"));
    }

    /** The index.html unpacked from the playable's zip. */
    public static String getPlayableAdsLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        File zip = getLocalFile(cacheDir, campaign, MRGSAdvertisingCampaign.PLAYABLE);
        return zip == null ? null : new File(zip.getParentFile(), "index.html").getAbsolutePath();
    }

    private static String path(File file) {
        return file == null ? null : file.getAbsolutePath();
    }
}
