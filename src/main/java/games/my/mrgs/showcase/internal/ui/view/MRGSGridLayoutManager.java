package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

/**
 * Grid layout manager that gives every item the same fixed size, computed from the display width
 * and the banner ratio.
 */
public final class MRGSGridLayoutManager extends GridLayoutManager {
    public static final int NUMBER_COLUMNS = 3;

    /**
     * These stay zero until onAttachedToWindow loads them from resources.
     */
    int boundsOffset;
    int spaceBetweenBanners;
    float ratio;

    /**
     * Kept only to reach the window service for display metrics.
     */
    private final Context context;
    private final DisplayMetrics dm = new DisplayMetrics();

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context     Current context, will be used to access resources.
     * @param spanCount   The number of columns in the grid
     */
    public MRGSGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.context = context;
    }

    /**
     * @param context      Current context, will be used to access resources.
     * @param spanCount    The number of columns or rows in the grid
     * @param orientation  Layout orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}
     * @param reverseLayout When set to true, layouts from end to start.
     */
    public MRGSGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        this.context = context;
    }

    /**
     * Constructor used when layout manager is set in XML by RecyclerView attribute
     * "layoutManager".
     */
    public MRGSGridLayoutManager(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    private void init(@NonNull Context context) {
        boundsOffset = context.getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_bounds_offset_min);
        spaceBetweenBanners = context.getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
        ratio = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
    }

    private RecyclerView.LayoutParams makeFixedWidthParams(@NonNull RecyclerView.LayoutParams lp) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Uses the full display width, not the RecyclerView width. Example: 1080 px wide, offset
        // 24, 3 spans, spacing 16 gives (1080 - 48) / 3 - 16 = 328.
        int columnWidth = (dm.widthPixels - boundsOffset * 2) / getSpanCount() - spaceBetweenBanners;

        // ratio is width over height, and the cast truncates: 328 / 1.5 gives 218.
        int columnHeight = (int) (columnWidth / ratio);

        lp.height = columnHeight;
        lp.width = columnWidth;
        return lp;
    }

    /**
     * All three generate paths go through makeFixedWidthParams, so every item gets the fixed size
     * whatever its own params say.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return makeFixedWidthParams(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context context, AttributeSet attrs) {
        return makeFixedWidthParams(super.generateLayoutParams(context, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return makeFixedWidthParams(super.generateLayoutParams(lp));
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        //initialize ratio, boundsOffset and spaceBetweenBanners from resources
        //here we have Context initialized
        init(view.getContext());

        //clear all views on recycler view, cause it is needed to update banner width if screen orientation was changed
        removeAllViews();
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        // Views are dropped and the recycler cleared before super, so views with old sizes are not
        // reused after reattaching.
        removeAllViews();
        recycler.clear();
        super.onDetachedFromWindow(view, recycler);
    }
}
