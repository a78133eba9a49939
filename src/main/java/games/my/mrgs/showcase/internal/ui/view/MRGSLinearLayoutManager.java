package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

/**
 * Linear layout manager that sizes each banner from the RecyclerView's measured height and the
 * banner ratio. It lowers that height when a banner would not fit the width.
 */
public final class MRGSLinearLayoutManager extends LinearLayoutManager {

    int boundsOffset;
    int spaceBetweenBanners;
    float ratio;

    /**
     * These record the last values passed to setMeasuredDimension. measureChild reads them, so
     * before the first onMeasure they are 0 and banners get width 0.
     */
    private int recyclerWidth;
    private int recyclerHeight;

    private final Rect tempRect = new Rect();

    /**
     * Creates a vertical MRGSLinearLayoutManager
     *
     * @param context Current context, will be used to access resources.
     */
    public MRGSLinearLayoutManager(Context context) {
        super(context);
        init(context);
    }

    /**
     * Constructor that create a LinearLayoutManager
     *
     * @param context       Current context, will be used to access resources.
     * @param orientation   Layout orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}
     * @param reverseLayout When set to true, layouts from end to start.
     */
    public MRGSLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        init(context);
    }

    /**
     * Constructor used when layout manager is set in XML by RecyclerView attribute
     * "layoutManager".
     */
    public MRGSLinearLayoutManager(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        boundsOffset = context.getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_bounds_offset_min);
        spaceBetweenBanners = context.getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
        ratio = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
    }

    /**
     * Disabling auto-measure makes RecyclerView call this manager's onMeasure, which the custom
     * height logic depends on.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void measureChild(@NonNull View view, int widthUsed, int heightUsed) {
        int childWidth;

        // Equal width and height counts as portrait. Example: height 400 and ratio 1.5 give 600 in
        // landscape, 266 in portrait.
        if (recyclerWidth > recyclerHeight) { //landscape
            childWidth = (int) (recyclerHeight * ratio);
        } else { //portrait
            childWidth = (int) (recyclerHeight / ratio);
        }

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

        final Rect decorRect = tempRect;
        // Decoration insets count as used space. Since childWidth is exact, they only change the
        // height spec, when lp.height is MATCH_PARENT or WRAP_CONTENT.
        calculateItemDecorationsForChild(view, decorRect);
        widthUsed += decorRect.left + decorRect.right;
        heightUsed += decorRect.top + decorRect.bottom;

        final int widthSpec = getChildMeasureSpec(
                getWidth(),
                getWidthMode(),
                getPaddingLeft() + getPaddingRight() + widthUsed,
                childWidth,
                canScrollHorizontally());

        final int heightSpec = getChildMeasureSpec(
                getHeight(),
                getHeightMode(),
                getPaddingTop() + getPaddingBottom() + heightUsed,
                lp.height,
                canScrollVertically());
        view.measure(widthSpec, heightSpec);
    }

    @Override
    public void measureChildWithMargins(@NonNull View view, int widthUsed, int heightUsed) {
        // Routes through measureChild, so margins never change the banner size.
        measureChild(view, widthUsed, heightUsed);
    }

    @Override
    public void onMeasure(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state, int widthSpec, int heightSpec) {
        int width, height;
        width = View.MeasureSpec.getSize(widthSpec);
        height = View.MeasureSpec.getSize(heightSpec);

        //if the width of the banner, calculated by the height of the scroll, will be satisfied, then we don't need to recalculate the
        //height for exact proportions

        if (width > height) { //landscape

            //height spec value, for that case when the list of banners is scrolled -
            //it will match a screen width and heightSpec won't be quite what we want

            if ((int) (height * ratio) + boundsOffset * 2 < width) {
                setMeasuredDimension(widthSpec, heightSpec);
                super.onMeasure(recycler, state, widthSpec, heightSpec);
                return;
            }

            // Otherwise the height shrinks so one banner plus both bounds offsets fills the width.
            // Example: width 1000, offset 20, ratio 1.5 gives h = 960 / 1.5 = 640.
            int mode = View.MeasureSpec.getMode(heightSpec);
            int h = (int) ((width - boundsOffset * 2) / ratio);
            // The original mode is kept, so super lays out against the reduced height.
            heightSpec = View.MeasureSpec.makeMeasureSpec(h, mode);
            setMeasuredDimension(width, h);
        } else { //portrait

            // The portrait banner width is height / ratio. It fits when that plus both offsets and
            // two spacings is under the width.
            float ratioPort = height / ratio;

            //height spec value, for that case when the list of banners is scrolled -
            //it will match a screen width and heightSpec won't be quite what we want

            if ((int) ratioPort + boundsOffset * 2 + spaceBetweenBanners * 2 < width) {
                setMeasuredDimension(widthSpec, heightSpec);
                super.onMeasure(recycler, state, widthSpec, heightSpec);
                return;
            }

            int mode = View.MeasureSpec.getMode(heightSpec);
            // The inverse of height / ratio, so a banner takes exactly the remaining width.
            // Example: width 720, offset 20, spacing 10, ratio 1.5 gives 660 * 1.5 = 990.
            int h = (int) ((width - boundsOffset * 2 - spaceBetweenBanners * 2) * ratio);
            heightSpec = View.MeasureSpec.makeMeasureSpec(h, mode);
            setMeasuredDimension(width, h);
        }

        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }

    @Override
    public void setMeasuredDimension(int widthSize, int heightSize) {
        super.setMeasuredDimension(widthSize, heightSize);
        // getSize strips any mode bits, so both specs and plain pixel sizes record correctly.
        recyclerWidth = View.MeasureSpec.getSize(widthSize);
        recyclerHeight = View.MeasureSpec.getSize(heightSize);
    }
}
