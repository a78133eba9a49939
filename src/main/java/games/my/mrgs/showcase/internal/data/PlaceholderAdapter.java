/*
 * Fills a recycler list with a fixed three items, each bound to a rounded banner placeholder
 * image; the count does not depend on any data, and every bind builds a fresh drawable after the
 * base adapter's own binding.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.res.Resources;
import android.view.ViewGroup;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.ImageViewHolder;

public class PlaceholderAdapter extends ClickableRecyclerAdapter<ImageViewHolder> {
    /**
     * Every position from 0 to 2 gets the same image, so position is never read.
     */
    private static final int MAX_PLACEHOLDERS = 3;

    @Override
    public int getItemCount() {
        return MAX_PLACEHOLDERS;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Resources resources = holder.itemView.getContext().getResources();
        // The dimension is read as whole pixels and then widened to float.
        float radius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius);
        ShadowBitmapDrawable drawable = ShadowBitmapDrawableFactory.create(resources, null, R.drawable.mrgs_banner_placeholder);
        drawable.setCornerRadius(radius);
        holder.imageView.setImageDrawable(drawable);
    }
}
