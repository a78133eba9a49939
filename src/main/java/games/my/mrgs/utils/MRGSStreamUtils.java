/*
 * Stream helpers built on copy, which moves bytes in 8 KB chunks until end of stream and returns
 * the total count. toBytes and streamToString read the whole stream into memory through copy, and
 * streamToString decodes the bytes as UTF-8. None of them closes the streams it is given;
 * closeSilently does that for a non-null stream and ignores any IOException.
 */
package games.my.mrgs.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class MRGSStreamUtils {
    private MRGSStreamUtils() {
    }

    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    public static byte[] toBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static String streamToString(InputStream in) throws IOException {
        return new String(toBytes(in), StandardCharsets.UTF_8);
    }

    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
