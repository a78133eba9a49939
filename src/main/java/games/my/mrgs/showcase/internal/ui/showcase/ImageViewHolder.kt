/*
 * Shows a banner image: setImage wraps the image's bitmap in a drawable from
 * ShadowBitmapDrawableFactory, with a placeholder resource and rounded corners, and puts it in the
 * banner ImageView, while setResolution reveals optional resolution text.
 */
package games.my.mrgs.showcase.internal.ui.showcase

import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import games.my.mrgs.showcase.R
import games.my.mrgs.showcase.internal.common.ItemViewHolder
import games.my.mrgs.showcase.internal.data.Image
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory

/**
 * Any layout passed in must still contain R.id.banner, because imageView is looked up when the
 * holder is built.
 */
internal open class ImageViewHolder @JvmOverloads constructor(
    parent: ViewGroup,
    @LayoutRes layoutId: Int = R.layout.mrgs_showcase_banner_image
) : ItemViewHolder(parent, layoutId) {

    @JvmField
    val imageView: ImageView = itemView.findViewById(R.id.banner)

    fun setImage(image: Image) {
        val resources = itemView.resources
        val colorRadius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius)
        val drawable = ShadowBitmapDrawableFactory.create(
            resources, image.bitmap, R.drawable.mrgs_banner_placeholder
        )
        drawable.setCornerRadius(colorRadius)

        with(imageView) {
            setImageDrawable(drawable)
        }
    }

    @Suppress("SameParameterValue")
    fun setResolution(resolution: String?) {
        // Once inflated, the stub leaves the hierarchy, so later lookups return null and only the
        // text updates.
        itemView.findViewById<ViewStub>(R.id.resolution_stub)?.inflate()
        itemView.findViewById<TextView>(R.id.resolution_text)?.text = resolution
    }
}
