/* Stand-in for the Google Play services app's image loader on the device (not served by any registry), which the served play-services-base ImageManager asks by broadcast: draws the Play Games service's player pictures. */
package com.google.android.gms.games.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;

import server.PlayGamesServer;

/**
 * A player's picture (content://com.google.android.gms.games.background/images/PLAYER) is a plain
 * placeholder: one solid colour per player, 96x96. Other pictures, or unknown players, get no
 * image.
 */
public class ImageService extends BroadcastReceiver {
    public static final String ACTION = "com.google.android.gms.common.images.LOAD_IMAGE";

    /** Installs the loader on the device. */
    public static void install(Context context) {
        context.getApplicationContext().registerReceiver(new ImageService(), new IntentFilter(ACTION), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getParcelableExtra("com.google.android.gms.extras.uri");
        ResultReceiver receiver = intent.getParcelableExtra("com.google.android.gms.extras.resultReceiver");
        // the Play services app draws it in its own process and answers later
        new Thread(() -> answer(uri, receiver), "play-services-images").start();
    }

    private static void answer(Uri uri, ResultReceiver receiver) {
        // the app's process may collect its garbage before the answer comes, as on a device
        System.gc();
        Bundle result = new Bundle();
        String player = uri == null || !"com.google.android.gms.games.background".equals(uri.getAuthority()) ? null : uri.getLastPathSegment();
        if (player != null && !PlayGamesServer.get().displayName(player).equals(player)) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.HSVToColor(new float[]{Math.abs(player.hashCode() % 360), 0.6f, 0.9f}));
                File file = File.createTempFile("avatar", ".png");
                file.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                result.putParcelable("com.google.android.gms.extra.fileDescriptor", ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (Exception e) {
                System.err.println("[play services] no image for " + uri + ": " + e);
            }
        }
        receiver.send(0, result);
    }
}
