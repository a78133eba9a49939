/*
 * Paints the bitmap through a BitmapShader on an anti-aliased paint, so drawRoundRect fills the
 * rounded rectangle with the image's pixels. The destination rect is computed lazily: a bounds
 * change marks it dirty, and the next draw recomputes both the rect and the shader matrix.
 * Subclasses supply gravityCompatApply, which fills mDstRect from the bounds. Alpha and colour
 * filter go to the same paint.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A bitmap drawn to fill the bounds (cropped at the centre) with rounded corners; with no bitmap
 * it draws nothing. Subclasses place the destination rect and handle mip-maps.
 */
public abstract class ShadowBitmapDrawable extends Drawable {

    @Nullable
    protected final Bitmap mBitmap;
    protected final Rect mDstRect = new Rect();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF dstRectF = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private float cornerRadius;
    /**
     * Starts dirty so that the first draw computes the rect even if the bounds never change
     * afterwards.
     */
    private boolean dstRectDirty = true;

    ShadowBitmapDrawable(@NonNull Resources res, @Nullable Bitmap bitmap) {
        this(res, bitmap, 0);
    }

    ShadowBitmapDrawable(@NonNull Resources res, @Nullable Bitmap bitmap, int radius) {
        mBitmap = bitmap;
        cornerRadius = radius;
        if (bitmap != null) {
            // With a null bitmap no shader is set. For that reason draw returns early and
            // updateDstRect checks the bitmap before calling paint.getShader().
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    /**
     * Receives Gravity.FILL, the bounds' own width and height, the bounds as container, and
     * mDstRect as outRect.
     */
    abstract void gravityCompatApply(int gravity, int w, int h, Rect container, Rect outRect);

    public abstract boolean hasMipMap();

    public abstract void setMipMap(boolean hasMipMap);

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        // The rect is not marked dirty here because the radius is only used at drawRoundRect time.
        invalidateSelf();
    }

    public void setCornerRadius(int cornerRadius) {
        setCornerRadius((float) cornerRadius);
    }

    /** Places the destination rect in the bounds and fits the bitmap's shader to it. */
    protected void updateDstRect() {
        if (!dstRectDirty) {
            return;
        }
        Rect bounds = getBounds();
        gravityCompatApply(Gravity.FILL, bounds.width(), bounds.height(), bounds, mDstRect);
        dstRectF.set(mDstRect);
        if (mBitmap != null && mBitmap.getWidth() > 0 && mBitmap.getHeight() > 0) {
            // The larger of the two ratios makes the bitmap cover the whole rect and crops the
            // other axis. A 200x100 bitmap in a 100x100 rect gives max(0.5, 1) = 1, so it stays
            // 200 wide and 100 high.
            float scale = Math.max(dstRectF.width() / mBitmap.getWidth(), dstRectF.height() / mBitmap.getHeight());
            shaderMatrix.setScale(scale, scale);
            // Centres the scaled bitmap. In the same example the left offset is (100 - 200) / 2 =
            // -50, which cuts 50 px from each side.
            shaderMatrix.postTranslate(dstRectF.left + (dstRectF.width() - mBitmap.getWidth() * scale) / 2f,
                    dstRectF.top + (dstRectF.height() - mBitmap.getHeight() * scale) / 2f);
            // This is the BitmapShader set in the constructor; it exists because the bitmap is
            // non-null here.
            paint.getShader().setLocalMatrix(shaderMatrix);
        }
        // The flag is cleared even for a zero-sized bitmap, so the rect is not recomputed until
        // the bounds change.
        dstRectDirty = false;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // This only marks the rect dirty; the recomputation waits for the next draw.
        dstRectDirty = true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        updateDstRect();
        canvas.drawRoundRect(dstRectF, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // With no bitmap, -1 reports that the drawable has no intrinsic size.
        return mBitmap != null ? mBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reports translucent whatever the alpha, since the rounded corners leave pixels
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
