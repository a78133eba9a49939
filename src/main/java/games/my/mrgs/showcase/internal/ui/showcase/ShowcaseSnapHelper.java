/*
 * Extends LinearSnapHelper, which does the snapping once attached. Attaching also adds a scroll
 * listener: when scrolling stops, it asks findSnapView for the centred child and passes that
 * child's adapter position to the presenter. With a null presenter the list still snaps, but
 * nothing is reported.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the carousel to the banner nearest its middle and tells the presenter, when the list comes
 * to rest, which banner that is.
 */
public class ShowcaseSnapHelper extends LinearSnapHelper {
    @Nullable
    private final Contract.Presenter presenter;

    public ShowcaseSnapHelper(@Nullable Contract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        // Attaching null still runs the base call, but no listener is added.
        if (recyclerView == null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                // Only the change to idle counts, so positions are not reported during drags or
                // flings.
                if (newState != RecyclerView.SCROLL_STATE_IDLE || presenter == null || layoutManager == null) {
                    return;
                }
                View snapView = findSnapView(layoutManager);
                // A snap view with no adapter position gives NO_POSITION and is not reported.
                int position = snapView != null ? rv.getChildAdapterPosition(snapView) : RecyclerView.NO_POSITION;
                if (position != RecyclerView.NO_POSITION) {
                    presenter.onSnapToPosition(position);
                }
            }
        });
    }
}
