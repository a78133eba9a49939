/*
 * Unpacks a playable's zip archive, entry by entry, into a target folder, creating subfolders as
 * needed. It refuses any entry whose path resolves outside that folder.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a playable's zip. */
final class ZipExtractor {
    private ZipExtractor() {
    }

    /** Unpacks the zip into the folder; false when it can't be read or an entry leaves the folder. */
    static boolean unpackZip(String dir, File zip) {
        File target = new File(dir);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // The trailing separator makes the prefix test exact: with root "/c/playable/", an
            // entry resolving to "/c/playable2/x" fails even though it starts with "/c/playable".
            String root = target.getCanonicalPath() + File.separator;
            boolean any = false;
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File out = new File(target, entry.getName());
                // Canonical paths resolve ".." and links, so an entry named "../../x" is caught
                // here.
                if (!out.getCanonicalPath().startsWith(root)) {
                    MRGSLog.d("ZipExtractor entry outside the folder: " + entry.getName());
                    return false;
                }
                any = true;
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    MRGSStreamUtils.copy(in, o);
                }
            }
            // An archive with no entries also yields false.
            return any;
        } catch (IOException e) {
            MRGSLog.d("ZipExtractor can't unpack " + zip + ": " + e);
            return false;
        }
    }
}
