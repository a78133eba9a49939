/*
 * Connects a RecyclerView to an MRGSScrollBarView. attachToPager registers a scroll listener and
 * pushes the current state at once; after that, every scroll calls update. detachFromPager removes
 * the listener and drops both references, and update returns early while either is null.
 */
package games.my.mrgs.showcase.internal.ui.view;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Follows a horizontal list's scrolling and moves the scroll bar: the item count and how far the
 * list is scrolled, from 0 (start) to 1 (end).
 */
public class RecyclerViewOffsetObservable {
    private RecyclerView recyclerView;
    private MRGSScrollBarView scrollBarView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            update();
        }
    };

    public void attachToPager(RecyclerView recyclerView, MRGSScrollBarView scrollBarView) {
        this.recyclerView = recyclerView;
        this.scrollBarView = scrollBarView;
        recyclerView.addOnScrollListener(scrollListener);
        update();
    }

    public void detachFromPager() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        recyclerView = null;
        scrollBarView = null;
    }

    private void update() {
        if (recyclerView == null || scrollBarView == null) {
            return;
        }
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        scrollBarView.setItemCount(count);
        // The scrollable distance is the full content width minus the visible width. Content that
        // fits gives 0 or less, which makes the offset 0.
        int range = recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent();
        // A range of 1000 with a scroll offset of 250 gives 0.25.
        float offset = range > 0 ? recyclerView.computeHorizontalScrollOffset() / (float) range : 0f;
        int page = 0;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            page = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        // The first visible position is used as the page only when it lies between 1 and count -
        // 1; otherwise, including NO_POSITION on an empty list, the page is 0. The offset is
        // clamped to 0..1.
        scrollBarView.onPageScrolled(page > 0 && page < count ? page : 0, Math.max(0f, Math.min(1f, offset)));
    }
}
