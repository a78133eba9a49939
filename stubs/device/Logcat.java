/*
 * Part of the device stand-in: the device's log. start() sends what the app writes with
 * android.util.Log to target/logcat.txt, which the stand-in logcat command (stubs/bin/logcat)
 * prints, and with print also to the screen.
 */
package device;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.robolectric.shadows.ShadowLog;

public class Logcat {
    public static void start(boolean print) throws IOException {
        OutputStream file = new FileOutputStream("target/logcat.txt");
        ShadowLog.stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                file.write(b, off, len);
                if (print) {
                    System.out.write(b, off, len);
                }
            }
        }, true);
    }
}
