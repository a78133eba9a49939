package games.my.mrgs.showcase.internal.ui.showcase;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.internal.config.ShowcaseConfig;

/**
 * The showcase screen (View) and what drives it (Presenter).
 */
public interface Contract {

    interface View {
        void dismiss();

        void onLoadFailedAds();

        void onNoAds();

        void setPresenter(Presenter presenter);

        void showContent(RecyclerView.Adapter<?> adapter);
    }

    interface Presenter {
        void enableGridMode(boolean isGridMode);

        void onClose();

        void loadContent();

        ShowcaseConfig getShowCaseConfig();

        Bitmap getTitleBitmap();

        void onDetach();

        void onResume();

        void onStart();

        void onStop();

        /** The list came to rest with the banner at the position in the middle. */
        void onSnapToPosition(int position);
    }
}
