/*
 * Item decoration that insets the carousel ends. The first adapter item gets `offset` on its left
 * and the last item gets it on its right. With a single item, only the first-item branch runs, so
 * that item gets the left inset only.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BoundsOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int offset;

    public BoundsOffsetDecoration(int boundsOffset) {
        super();
        offset = boundsOffset;
    }

    @Override
    public void getItemOffsets(Rect outRect,
                               View view,
                               RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = offset;
        } else if (position == state.getItemCount() - 1) {
            outRect.right = offset;
        }
    }
}
