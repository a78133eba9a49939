/*
 * with creates a task for one file, target size and item index. load runs the decode on the given
 * executor and posts the result through a Handler on the main looper. cancel only sets a volatile
 * flag, which is checked before decoding and again before delivery. A task cancelled before
 * delivery therefore never reaches the listener, though a decode already under way still runs to
 * its end. This code never calls onLoadProgress.
 */
package games.my.mrgs.showcase.internal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Decodes an image file in the background, scaled down (by powers of two) to about the size it is
 * shown at, and hands the bitmap to the listener on the main thread.
 */
public final class BitmapLoaderUtils {

    public interface BitmapLoaderListener {
        /** The bitmap (null with an error when the file can't be decoded), for the item at index. */
        void onLoadComplete(Bitmap bitmap, String filePath, int index, String error);

        void onLoadProgress(int index, int progress);
    }

    private BitmapLoaderUtils() {
    }

    public static BitmapLoaderTask with(File file, int width, int height, int index) {
        return new BitmapLoaderTask(file, width, height, index);
    }

    public static final class BitmapLoaderTask {
        private final File file;
        private final int width;
        private final int height;
        private final int index;
        private volatile boolean cancelled;

        BitmapLoaderTask(File file, int width, int height, int index) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.index = index;
        }

        public void load(Executor executor, BitmapLoaderListener listener) {
            // The Handler is bound to the main looper, so the callback runs on the main thread
            // whichever thread calls load.
            final Handler main = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                if (cancelled) {
                    return;
                }
                final Bitmap bitmap = decode();
                // A null decode result is the only error case, and the message names the file's
                // path.
                final String error = bitmap == null ? "couldn't decode " + file.getAbsolutePath() : null;
                main.post(() -> {
                    if (!cancelled) {
                        listener.onLoadComplete(bitmap, file.getAbsolutePath(), index, error);
                    }
                });
            });
        }

        /**
         * mayInterruptIfRunning is ignored, and nothing interrupts the worker.
         */
        public void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
        }

        private Bitmap decode() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only reads the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int sample = 1;
            // Doubles the sample while the next halving would still be at least the target in both
            // dimensions. For a 2400x1200 file and a 500x300 target, 2 gives 1200x600 and 4 gives
            // 600x300; 8 would give 300x150, which is too small, so the sample is 4. A target of
            // zero or less keeps the sample at 1.
            while (width > 0 && height > 0
                    && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            // New options are needed so that inJustDecodeBounds is off for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
    }
}
