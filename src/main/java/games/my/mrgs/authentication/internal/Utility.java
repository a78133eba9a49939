/*
 * Turns a sign-in page's redirect URL into a Bundle of its parameters. It also wraps UTF-8 URL
 * encoding and decoding so that their checked exceptions never reach callers. parseResponseUri
 * reads the query first and the fragment second through parseInto. A plain key present in both
 * therefore ends with the fragment's value, while bracketed keys from both go into the same list.
 */
package games.my.mrgs.authentication.internal;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * URL helpers of the sign-in pages.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * The parameters of a redirect URL, from its query and its fragment. Keys of the form
     * {@code to[0]} are gathered into a string list under {@code to}.
     */
    public static Bundle parseResponseUri(String url) {
        Bundle bundle = new Bundle();
        Uri uri = Uri.parse(url);
        parseInto(uri.getEncodedQuery(), bundle);
        parseInto(uri.getEncodedFragment(), bundle);
        return bundle;
    }

    private static void parseInto(String query, Bundle bundle) {
        if (query == null || query.isEmpty()) {
            return;
        }
        // Each pair is split on its first '=' only: "a=b=c" gives key a and value "b=c", and a
        // bare "flag" gives an empty value.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = decodeUrl(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decodeUrl(pair.substring(eq + 1));
            // A bracket at index 0 leaves the key plain, so "[0]=x" is stored under "[0]".
            // "to[0]=a&to[1]=b" gives to = [a, b] in the order seen, whatever the indexes say.
            int bracket = key.indexOf('[');
            if (bracket > 0) {
                String name = key.substring(0, bracket);
                ArrayList<String> list = bundle.getStringArrayList(name);
                if (list == null) {
                    list = new ArrayList<>();
                    bundle.putStringArrayList(name, list);
                }
                list.add(value);
            } else {
                bundle.putString(key, value);
            }
        }
    }

    public static String encodeUrl(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this fallback to the raw value does not run
            // in practice.
            return value;
        }
    }

    public static String decodeUrl(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
