/*
 * Binds campaign banners from a DataSource into RecyclerView holders and decides which of them
 * play video. The adapter registers as the source's delegate in the constructor and in onStart,
 * drops it in onStop, and turns each source callback into an item notification. Binding sizes the
 * image from the list's height, adds the video file only for high-quality images, and then seeds
 * or refreshes the tracked first completely visible position. A scroll listener reports new
 * positions through onVisibleItemPositionChanged, and updateVideoBanner stops the old playing
 * holder before starting the new one. When onViewAttachedToWindow finds at least three items fully
 * visible, stop and start also cover the holders near the end of the list.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.metrics.AdsEvents;
import games.my.mrgs.showcase.internal.ui.showcase.ImageViewHolder;
import games.my.mrgs.showcase.internal.ui.showcase.VideoViewHolder;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import java.io.File;

import kotlin.Unit;

/**
 * Adapter over a DataSource that registers itself as the source's delegate and plays video in the
 * first completely visible item. In grid mode every item binds as an image and no video plays.
 */
public class CampaignAdapter extends PlaceholderAdapter implements DataSource.SourceUpdateListener {
    /**
     * View types returned by getItemViewType; in grid mode every position gets the image type.
     */
    private static final int TYPE_VIEW_HOLDER_IMAGE = 0;
    private static final int TYPE_VIEW_HOLDER_VIDEO = 1;

    private final Context context;
    private final boolean isDebugMode;
    private final DataSource dataSource;
    /**
     * Position that the scroll listener or the first bind last reported; NO_POSITION until then
     * and after enableGridMode.
     */
    private int firstCompleteVisibleItemPosition = RecyclerView.NO_POSITION;
    /**
     * Adapter position of the holder last told to play, or NO_POSITION; only startVideos sets it
     * to a real position.
     */
    private int visibleVideoPosition = RecyclerView.NO_POSITION;
    /**
     * Set on attach and nulled on detach; binding and video switching do nothing while it is null.
     */
    private RecyclerView recyclerView;
    private boolean isGridMode = false;
    /**
     * True once at least three items are fully visible; it widens stop and start to every video
     * holder from the playing position to the end.
     */
    private boolean isBigScreen = false;

    /**
     * onVisibleItemPositionChanged returns Unit so its method reference fits the function type the
     * listener is built with.
     */
    private final OnBannerPositionChangedListener onBannerPositionChangedListener = new OnBannerPositionChangedListener(this::onVisibleItemPositionChanged);

    public CampaignAdapter(@NonNull Context context, @NonNull DataSource dataSource, boolean isDebugMode) {
        this.context = context;
        this.dataSource = dataSource;
        this.dataSource.setDelegate(this);
        this.isDebugMode = isDebugMode;
    }

    /**
     * Clears all tracking so the next bind picks a fresh visible item, and clears isBigScreen so
     * the next attach measures it again. The scroll listener is off in grid mode, so scrolling
     * never switches videos there.
     */
    public void enableGridMode(boolean isGridMode) {
        isBigScreen = false;
        this.isGridMode = isGridMode;
        visibleVideoPosition = RecyclerView.NO_POSITION;
        firstCompleteVisibleItemPosition = RecyclerView.NO_POSITION;
        onBannerPositionChangedListener.setEnabled(!isGridMode);
    }

    public void onStart() {
        // onStop cleared the delegate, so it is set again before the source restarts; rebinding
        // the last playing position lets onBindViewHolder start its video again when it is still
        // the tracked position.
        dataSource.setDelegate(this);
        dataSource.onStart();
        if (visibleVideoPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(visibleVideoPosition);
        }
    }

    public void onStop() {
        // The source is stopped first and only then loses its delegate.
        dataSource.onStop();
        dataSource.setDelegate(null);
    }

    @Override
    public int getItemCount() {
        return dataSource.getSize();
    }

    @Override
    public int getItemViewType(int position) {
        if (!isGridMode) {
            DataSource.ContentType contentType = dataSource.getContentType(position);
            switch (contentType) {
                case VIDEO: {
                    return TYPE_VIEW_HOLDER_VIDEO;
                }
                default: {
                    return TYPE_VIEW_HOLDER_IMAGE;
                }
            }
        }
        return TYPE_VIEW_HOLDER_IMAGE;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // VideoViewHolder is returned through the ImageViewHolder type, so bind code must check
        // instanceof before any video call.
        switch (viewType) {
            case TYPE_VIEW_HOLDER_IMAGE: {
                return new ImageViewHolder(parent);
            }
            case TYPE_VIEW_HOLDER_VIDEO: {
                return new VideoViewHolder(parent);
            }
            default: {
                throw new IllegalStateException("Unknown view type: " + viewType);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
        // Paired with the removal in onDetachedFromRecyclerView, so one attach adds the listener
        // once.
        this.recyclerView.addOnScrollListener(onBannerPositionChangedListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }

        final float maxWidthRatio =
                ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
        // Width is capped relative to the list height: a height of 600 px with a ratio of 1.5 asks
        // the source for images up to 900 by 600.
        final int maxWidth = (int) (recyclerView.getHeight() * maxWidthRatio);
        final int maxHeight = recyclerView.getHeight();

        Image image = dataSource.getImage(maxWidth, maxHeight, position);
        holder.setImage(image);
        if (isDebugMode) {
            holder.setResolution(resolutionText(image));
        }

        // Low-quality or default images leave a video holder without a video file.
        if (holder instanceof VideoViewHolder && image.quality == AdsUtils.QUALITY.HIGH) {
            File video = dataSource.getVideo(position);
            ((VideoViewHolder) holder).setVideoFile(video);
        }

        if (!isGridMode) {
            // The first bind in list mode seeds the tracking, so video starts before any scroll
            // happens; rebinding the tracked position restarts its video on the refreshed holder.
            if (firstCompleteVisibleItemPosition == RecyclerView.NO_POSITION) {
                onVisibleItemPositionChanged(position);
            } else if (firstCompleteVisibleItemPosition == position) {
                updateVideoBanner(position);
            }
        }
    }

    /**
     * Debug label: a null quality means the image came from neither cache.
     */
    private String resolutionText(Image image) {
        if (image.quality == null) {
            return "Default";
        } else if (image.quality == AdsUtils.QUALITY.LOW) {
            return "lq cache";
        } else {
            return "hq cache";
        }
    }

    private Unit onVisibleItemPositionChanged(int position) {
        firstCompleteVisibleItemPosition = position;
        updateVideoBanner(position);
        return Unit.INSTANCE;
    }

    private void updateVideoBanner(int position) {
        // Stopping runs first so the previous holder is silenced before startVideos overwrites
        // visibleVideoPosition.
        stopVideos(position);
        startVideos(position);
    }

    private void stopVideos(int position) {
        // Nothing to stop when no video plays, when the same position is asked for again, or when
        // detached.
        if (visibleVideoPosition == RecyclerView.NO_POSITION ||
                visibleVideoPosition == position ||
                recyclerView == null) {
            return;
        }
        final RecyclerView.ViewHolder holder =
                recyclerView.findViewHolderForAdapterPosition(visibleVideoPosition);
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).stopVideo();
        }

        if (isBigScreen) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                final int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                // Example: playing at 7 with items 5 to 7 fully visible gives a count of 3 and
                // lastVideo 10; with 10 items, 10 >= 10 stops holders 7 to 9, while with 12 items
                // only position 7 is stopped.
                final int completeVisibleItemCount = lastVisible - firstVisible + 1;
                final int lastVideo = visibleVideoPosition + completeVisibleItemCount;

                if (lastVideo >= dataSource.getSize()) {
                    for (int i = visibleVideoPosition; i < dataSource.getSize(); i++) {
                        final RecyclerView.ViewHolder viewHolder =
                                recyclerView.findViewHolderForAdapterPosition(i);
                        if (viewHolder instanceof VideoViewHolder) {
                            ((VideoViewHolder) viewHolder).stopVideo();
                        }
                    }
                }
            }
        }
    }

    private void startVideos(int position) {
        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }

        final RecyclerView.ViewHolder holder =
                recyclerView.findViewHolderForAdapterPosition(position);

        if (!(holder instanceof VideoViewHolder)) {
            // A non-video item clears the tracking, so the next stopVideos has nothing to stop.
            visibleVideoPosition = RecyclerView.NO_POSITION;
            return;
        }

        ((VideoViewHolder) holder).playVideo();
        visibleVideoPosition = position;

        if (isBigScreen) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                final int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                final int completeVisibleItemCount = lastVisible - firstVisible + 1;
                final int lastVideo = visibleVideoPosition + completeVisibleItemCount;

                // Same tail rule as stopVideos: when lastVideo reaches the item count, every video
                // holder from the playing position to the end plays together.
                if (lastVideo >= dataSource.getSize()) {
                    for (int i = visibleVideoPosition; i < dataSource.getSize(); i++) {
                        final RecyclerView.ViewHolder viewHolder =
                                recyclerView.findViewHolderForAdapterPosition(i);
                        if (viewHolder instanceof VideoViewHolder) {
                            ((VideoViewHolder) viewHolder).playVideo();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemChanged(int position) {
        notifyItemChanged(position);
    }

    @Override
    public void onItemFailed(@Nullable Campaign campaign, @Nullable String message) {
        if (campaign != null) {
            AdsEvents adsEvents = new AdsEvents(campaign);
            adsEvents.sendCampaignFailed(message);
        }
        // A failure sends the campaign metric only when the campaign is known, then rebinds every
        // item.
        notifyDataSetChanged();
    }

    @Override
    public void onProgress(int position, int progress) {
        notifyItemChanged(position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // A holder entering the window starts stopped; only startVideos makes it play.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).stopVideo();
        }

        // Once set, isBigScreen stays true until enableGridMode resets it.
        if (isBigScreen) return;
        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) return;
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
        // Example: items 2 to 4 fully visible gives 4 - 2 = 2, so it is big; items 2 to 3 gives 1,
        // so it is not.
        isBigScreen = (lastVisible - firstVisible) > 1; // at least three items fully visible
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The listener and reference go before super, so later scrolls and binds cannot touch the
        // old list.
        recyclerView.removeOnScrollListener(onBannerPositionChangedListener);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
