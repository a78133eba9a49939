/*
 * Draws a single rounded-rectangle thumb whose left edge moves across the view as a scroll offset
 * goes from 0 to 1. Size, colours, corner radius and paddings are read once from styled
 * attributes. attachToRecyclerView binds a RecyclerViewOffsetObservable to a RecyclerView and this
 * view, and keeps a closure that reattach can rerun. Nothing is drawn until itemCount reaches
 * MIN_REQUIRED_ITEMS.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

public class MRGSScrollBarView extends View {

    /**
     * With fewer items, including the initial -1, onDraw returns without drawing.
     */
    private static final int MIN_REQUIRED_ITEMS = 2;
    private RecyclerViewOffsetObservable recyclerViewObservable;
    private Runnable attachRunnable;
    /**
     * -1 means unknown. The attach closure resets it to -1 so that the next setItemCount always
     * passes its equality check and triggers layout.
     */
    private int itemCount = -1;
    private int currentPosition = -1;
    /**
     * Kept within [0, 1] by onPageScrolled and mapped linearly to the thumb's left edge in
     * calculateLeft.
     */
    private float scrollOffset = 0;

    @ColorInt
    private final int scrollBarColour;

    @ColorInt
    private final int scrollBarShadowColour;
    private final int scrollBarHeight;
    private final int scrollBarWidth;
    private final int scrollBarCornerRadius;
    private final int scrollBarPaddingLeft;
    /**
     * Added to scrollBarWidth in calculateLeft so that at offset 1 the thumb's right edge stops
     * this far from the view's right edge.
     */
    private final int getScrollBarPaddingRight;

    private final Paint paint = new Paint();
    private final RectF scroll = new RectF();

    public MRGSScrollBarView(Context context) {
        this(context, null);
    }

    public MRGSScrollBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.mrgs_scrollBarViewStyle);
    }

    public MRGSScrollBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Values come from attrs, then the theme style, then R.style.MRGSScrollBarView; the
        // literal fallbacks below are raw pixels used only when none of these sets an attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MRGSScrollBarView, defStyleAttr, R.style.MRGSScrollBarView);

        scrollBarColour = a.getColor(R.styleable.MRGSScrollBarView_mrgs_scroll_colour, Color.TRANSPARENT);
        scrollBarShadowColour = a.getColor(R.styleable.MRGSScrollBarView_mrgs_scroll_shadow_colour, Color.TRANSPARENT);
        scrollBarHeight = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_height, 5);
        scrollBarWidth = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_width, 123);
        scrollBarCornerRadius = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_corner_radius, 28);
        scrollBarPaddingLeft = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_padding_left, 0);
        getScrollBarPaddingRight = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_padding_right, 0);

        a.recycle();

        paint.setAntiAlias(true);
        paint.setColor(scrollBarColour);
        // The shadow uses half the bar height as both blur radius and downward offset, plus a 1px
        // horizontal shift.
        paint.setShadowLayer((float) scrollBarHeight / 2, 1, ((float) scrollBarHeight / 2), scrollBarShadowColour);
        // The layout editor preview gets two fake items at offset 0, so the thumb is visible
        // there.
        if (isInEditMode()) {
            setItemCount(2);
            onPageScrolled(0, 0);
        }

    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (getItemCount() < MIN_REQUIRED_ITEMS) {
            return;
        }

        // draw currentPosition scroll
        float verticalMargins = calculateVerticalMargin();
        // Centres the thumb vertically. Example: with view height 20 and bar height 5, the margin
        // is 7.5 and the thumb spans 7.5 to 12.5.
        float scrollTop = verticalMargins;
        float scrollBottom = getMeasuredHeight() - verticalMargins;
        float left = calculateLeft(scrollOffset);
        float right = left + scrollBarWidth;
        scroll.set(left, scrollTop, right, scrollBottom);

        canvas.drawRoundRect(scroll, scrollBarCornerRadius, scrollBarCornerRadius, paint);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView, new RecyclerViewOffsetObservable());
    }

    /**
     * The closure is dropped along with the observable, so reattach after this call does nothing.
     */
    public void detachFromPager() {
        if (recyclerViewObservable != null) {
            recyclerViewObservable.detachFromPager();
            recyclerViewObservable = null;
            attachRunnable = null;
        }
    }

    /**
     * Reruns the stored attach: the current observable is detached and attached again to the same
     * RecyclerView, and itemCount resets to -1.
     */
    public void reattach() {
        if (attachRunnable != null) {
            attachRunnable.run();
            invalidate();
        }
    }

    public void onPageScrolled(int page, float offset) {
        // Page 0 passes the range check for any itemCount, including 0 and -1; any other page must
        // be below itemCount.
        if (offset < 0.f || offset > 1.f) {
            throw new IllegalArgumentException("Offset must be [0, 1]");
        }
        if (page < 0 || page != 0 && page >= itemCount) {
            throw new IndexOutOfBoundsException("page must be [0, adapter.getItemCount())");
        }
        currentPosition = page;
        scrollOffset = offset;
        invalidate();
    }

    public void setCurrentPosition(int position) {
        // Position 0 passes the range check, but when itemCount is 0 the method returns without
        // changing anything.
        if (position != 0 && (position < 0 || position >= itemCount)) {
            throw new IndexOutOfBoundsException("Position must be [0, adapter.getItemCount()]");
        } else if (itemCount == 0) {
            return;
        }
        currentPosition = position;
        invalidate();
    }

    public void setItemCount(int itemCount) {
        // A repeated count skips the relayout; a new count requests layout and a redraw.
        if (this.itemCount == itemCount) {
            return;
        }
        this.itemCount = itemCount;
        requestLayout();
        invalidate();
    }

    private float calculateLeft(float offset) {
        //here we need to receive a count of screens in the recyclerView, not a count of banners.
        //This count is not calculated, so for now width of one required screen
        //equals to scrollBarWidth.

        int pageCenterWidth = getMeasuredWidth();

        // Example: width 400, both paddings 10, bar width 123 gives paddingEnd 133 and
        // scrollableArea 257. Offset 0.5 gives left 138, and offset 1 gives left 267, so the right
        // edge lands at 390.
        int paddingStart = scrollBarPaddingLeft;
        int paddingEnd = getScrollBarPaddingRight + scrollBarWidth;
        int paddingHorizontal = paddingStart + paddingEnd;

        int scrollableArea = pageCenterWidth - paddingHorizontal;
        int scrollDiff = (int) (scrollableArea * offset);
        int extraOffset = paddingStart;

        return scrollDiff + extraOffset;
    }

    private float calculateVerticalMargin() {
        // When the view is shorter than the bar, the margin is clamped to 0 and the thumb fills
        // the full height.
        final float scrollMargins = (getMeasuredHeight() - scrollBarHeight) / 2f;
        return scrollMargins >= 0 ? scrollMargins : 0;
    }

    private int getItemCount() {
        return itemCount;
    }

    private void attachToRecyclerView(RecyclerView recyclerView, RecyclerViewOffsetObservable recyclerViewObservable) {
        // Any earlier binding is released first, so only one observable is attached at a time. The
        // closure captures this recyclerView and observable for reattach.
        detachFromPager();
        this.recyclerViewObservable = recyclerViewObservable;
        this.recyclerViewObservable.attachToPager(recyclerView, this);
        attachRunnable = new Runnable() {
            @Override
            public void run() {
                itemCount = -1;
                attachToRecyclerView(recyclerView, recyclerViewObservable);
            }
        };
    }
}
