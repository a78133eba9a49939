package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import games.my.mrgs.showcase.internal.utils.AdsUtils;

/**
 * A banner's bitmap and its quality; the default image has neither (the placeholder shows).
 */
public final class Image {
    @Nullable
    public final Bitmap bitmap;
    @Nullable
    public final AdsUtils.QUALITY quality;

    private Image(@Nullable Bitmap bitmap, @Nullable AdsUtils.QUALITY quality) {
        this.bitmap = bitmap;
        this.quality = quality;
    }

    public static Image defaultImage() {
        return new Image(null, null);
    }

    public static Image newImage(Bitmap bitmap, AdsUtils.QUALITY quality) {
        return new Image(bitmap, quality);
    }
}
