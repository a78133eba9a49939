package csdk.gluapptracking.util.log;

/**
 * Makes the logger of a class.
 */
public class YLoggerFactory {

    private YLoggerFactory() {
    }

    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(cls.getSimpleName());
    }
}
