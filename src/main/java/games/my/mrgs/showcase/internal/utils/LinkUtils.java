package games.my.mrgs.showcase.internal.utils;

import android.net.Uri;

import games.my.mrgs.utils.MRGSStringUtils;

public final class LinkUtils {

    private LinkUtils() {
    }

    /** True for an absolute http or https link with a host. */
    public static boolean validateLink(String link) {
        if (MRGSStringUtils.isEmpty(link)) {
            return false;
        }
        Uri uri = Uri.parse(link);
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                && MRGSStringUtils.isNotEmpty(uri.getHost());
    }
}
