/*
 * Rounded-bitmap drawable for API 21 and later that uses platform calls directly. Gravity goes
 * through Gravity.apply and mip-map state goes straight to the Bitmap. getOutline gives a rounded
 * outline matching the drawn area.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ShadowBitmapDrawable21 extends ShadowBitmapDrawable {

    protected ShadowBitmapDrawable21(@NonNull Resources res, @Nullable Bitmap bitmap) {
        super(res, bitmap);
    }

    protected ShadowBitmapDrawable21(@NonNull Resources res, @Nullable Bitmap bitmap, int radius) {
        super(res, bitmap, radius);
    }

    @Override
    public void getOutline(@NonNull Outline outline) {
        // The destination rect is recomputed first, so the outline follows the current bounds and
        // gravity rather than an old rect.
        updateDstRect();
        outline.setRoundRect(mDstRect, getCornerRadius());
    }

    @Override
    void gravityCompatApply(int gravity, int w, int h, Rect container, Rect outRect) {
        // The last argument 0 is the left-to-right layout direction.
        Gravity.apply(gravity, w, h, container, outRect, 0);
    }

    @Override
    public boolean hasMipMap() {
        // With no bitmap this reports false, and setMipMap does nothing and skips the redraw.
        return mBitmap != null && mBitmap.hasMipMap();
    }

    @Override
    public void setMipMap(boolean hasMipMap) {
        if (mBitmap != null) {
            mBitmap.setHasMipMap(hasMipMap);
            invalidateSelf();
        }
    }

}
