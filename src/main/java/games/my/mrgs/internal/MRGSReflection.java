package games.my.mrgs.internal;

import java.lang.reflect.Constructor;

/**
 * Classes looked up and made by name, for the parts of the SDK that the build may not hold.
 */
public final class MRGSReflection {
    private MRGSReflection() {
    }

    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** An instance made through the class's no-argument constructor, even a private one. */
    public static Instance createDeclaredInstance(String className) throws ReflectiveOperationException {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return new Instance(constructor.newInstance());
    }

    public static final class Instance {
        private final Object instance;

        Instance(Object instance) {
            this.instance = instance;
        }

        public Object getOriginalInstance() {
            return instance;
        }
    }
}
