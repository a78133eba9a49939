/*
 * Builds ShadowBitmapDrawable instances, and both create methods return the API 21 subclass. One
 * uses the default corner radius and the other the given pixel radius. A private nested subclass
 * implements the same three hooks through AndroidX compat helpers, GravityCompat and BitmapCompat,
 * instead of platform calls.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.BitmapCompat;
import androidx.core.view.GravityCompat;

public final class ShadowBitmapDrawableFactory {

    private ShadowBitmapDrawableFactory() {
    }

    public static ShadowBitmapDrawable create(Resources res, Bitmap bitmap) {
        return new ShadowBitmapDrawable21(res, bitmap);
    }

    public static ShadowBitmapDrawable create(Resources res, Bitmap bitmap, int cornerRadiusPx) {
        return new ShadowBitmapDrawable21(res, bitmap, cornerRadiusPx);
    }


    private static class DefaultShadowBitmapDrawable extends ShadowBitmapDrawable {

        DefaultShadowBitmapDrawable(@NonNull Resources res, @Nullable Bitmap bitmap) {
            super(res, bitmap);
        }

        DefaultShadowBitmapDrawable(@NonNull Resources res, @Nullable Bitmap bitmap, int radius) {
            super(res, bitmap, radius);
        }

        @Override
        void gravityCompatApply(int gravity, int w, int h, Rect container, Rect outRect) {
            // Gravity is resolved with layout direction 0, left to right, as in the API 21
            // subclass.
            GravityCompat.apply(gravity, w, h, container, outRect, 0);
        }

        @Override
        public boolean hasMipMap() {
            return mBitmap != null && BitmapCompat.hasMipMap(mBitmap);
        }

        @Override
        public void setMipMap(boolean hasMipMap) {
            // A redraw is requested only when a bitmap exists whose mip-map flag was changed.
            if (mBitmap != null) {
                BitmapCompat.setHasMipMap(mBitmap, hasMipMap);
                invalidateSelf();
            }
        }

    }

}
