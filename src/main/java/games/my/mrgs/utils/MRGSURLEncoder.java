/*
 * Form-encodes text as UTF-8, so a space becomes "+"; null encodes as the empty string.
 */
package games.my.mrgs.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class MRGSURLEncoder {
    private MRGSURLEncoder() {
    }

    public static String encodeUTF8(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
