/*
 * Emptiness checks that accept null, plus join. isEmpty treats only null and length 0 as empty, so
 * whitespace counts as content.
 */
package games.my.mrgs.utils;

import java.util.Collection;

public final class MRGSStringUtils {
    private MRGSStringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The separator is keyed on the output length, so leading items that print as empty
            // get no separator: ["", "a"] joins to "a".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
