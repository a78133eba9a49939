package games.my.mrgs.showcase.internal.utils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /** Deletes the folder with everything in it; true when it is gone. */
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
