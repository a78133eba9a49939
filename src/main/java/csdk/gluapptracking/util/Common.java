/*
 * Static helpers for argument checks, rethrowing exceptions as unchecked, creating maps and
 * handling empty strings; the private constructor prevents instances.
 */
package csdk.gluapptracking.util;

import java.util.HashMap;
import java.util.Map;

public class Common {

    private Common() {
    }

    public static void require(boolean requirement) {
        if (!requirement) throw new IllegalArgumentException();
    }

    public static void require(boolean requirement, String message) {
        if (!requirement) {
            throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
        }
    }

    /**
     * Always throws and never returns. The RuntimeException return type lets callers write "throw
     * Common.propagate(e)". Errors and unchecked exceptions are rethrown unchanged; checked
     * exceptions are wrapped.
     */
    public static RuntimeException propagate(Throwable throwable) {
        if (throwable instanceof Error) throw (Error) throwable;
        if (throwable instanceof RuntimeException) throw (RuntimeException) throwable;
        throw new RuntimeException(throwable);
    }

    public static void throwIfFatal(Throwable throwable) {
        if (throwable instanceof Error) throw (Error) throwable;
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<>();
    }

    /**
     * Turns "" into null and returns every other value, including null, unchanged.
     */
    public static String emptyToNull(String s) {
        if (s == null || s.length() > 0) return s;
        return null;
    }

}
