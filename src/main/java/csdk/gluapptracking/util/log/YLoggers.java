package csdk.gluapptracking.util.log;

import java.util.Arrays;

/**
 * Trace lines: a constructor or method called with its arguments, and a module's version.
 */
public class YLoggers {

    private YLoggers() {
    }

    public static void ctor(YLogger log, Object... args) {
        log.debug("ctor(" + join(args) + ")");
    }

    public static void method(YLogger log, Object... args) {
        // The caller's frame: [0] getStackTrace, [1] this method, [2] the caller.
        final String name = Thread.currentThread().getStackTrace()[2].getMethodName();
        log.debug(name + "(" + join(args) + ")");
    }

    public static void sdkVersion(YLogger log, String module, String version) {
        log.info(module + " version " + version);
    }

    private static String join(Object[] args) {
        final String s = Arrays.deepToString(args);
        return s.substring(1, s.length() - 1);
    }
}
