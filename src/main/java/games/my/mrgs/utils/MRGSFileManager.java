/*
 * Reads and writes whole files as byte arrays and provides folders under the app's files folder,
 * creating them on demand. Read and write failures are logged and returned as null or false
 * instead of exceptions. Each stream is closed in a finally block.
 */
package games.my.mrgs.utils;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MRGSFileManager {
    private MRGSFileManager() {
    }

    /** The SDK's folder under the app's files folder, made when missing, ending in a separator. */
    private static String folder(String name) {
        // Calls getFilesDir on MRGService.getAppContext() with no null check. Every path call runs
        // mkdirs again, which does nothing when the folder already exists.
        File dir = new File(MRGService.getAppContext().getFilesDir(), "mrgs/" + name);
        dir.mkdirs();
        // The trailing separator lets a caller append a file name directly to the returned path.
        return dir.getAbsolutePath() + File.separator;
    }

    public static String getPastboardPath() {
        return folder("pasteboard");
    }

    public static String getAuthPath() {
        return folder("auth");
    }

    public static boolean existFile(String path) {
        return path != null && new File(path).exists();
    }

    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    /** The file's bytes, or null when it can't be read. */
    public static byte[] readFile(File file) {
        // A missing file returns null without logging; only an IOException during the read is
        // logged.
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return MRGSStreamUtils.toBytes(in);
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager readFile " + file + " failed", e);
            return null;
        } finally {
            MRGSStreamUtils.closeSilently(in);
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        return writeFile(data, new File(path));
    }

    public static boolean writeFile(byte[] data, File file) {
        OutputStream out = null;
        try {
            // A bare file name has no parent, so the folder step is skipped and the file is
            // written relative to the working directory.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // FileOutputStream truncates an existing file, so the new data replaces the old
            // content.
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager writeFile " + file + " failed", e);
            return false;
        } finally {
            MRGSStreamUtils.closeSilently(out);
        }
    }

    public static void deleteFileSilently(File file) {
        // delete() runs first. The log line appears only when deletion failed and the file still
        // exists, so a file that was already missing counts as deleted.
        if (file != null && !file.delete() && file.exists()) {
            MRGSLog.d("MRGSFileManager could not delete " + file);
        }
    }
}
