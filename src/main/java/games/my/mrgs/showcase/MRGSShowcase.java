package games.my.mrgs.showcase;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

/**
 * The showcase: a screen of cross-promotion banners over the game. The module loads its content
 * when the app starts; the game hears of new content, asks whether it can show it, and shows it.
 */
public abstract class MRGSShowcase {
    public static final String TAG = "MRGSShowcase";

    private static MRGSShowcase instance;

    /** The one showcase (made on first use with the app's context). */
    public static synchronized MRGSShowcase getInstance() {
        if (instance == null) {
            instance = new MRGSShowcaseImpl(MRGService.getAppContext());
        }
        return instance;
    }

    /** Forgets the showcase (for tests). */
    static synchronized void reset() {
        instance = null;
    }

    /** Opens the showcase screen over the current activity. */
    public abstract void showContent();

    /** True when the loaded content and its images are ready to show. */
    public abstract boolean canShowContent();

    /** Forgets the loaded content, its stored copies and its files. */
    public abstract void clearLoadedData();

    /** Deletes the downloaded files. */
    public abstract void clearCache();

    public abstract void setNewContentListener(OnNewContentListener listener);

    public abstract void setShowListener(OnShowListener listener);

    /** Told how many campaigns are new since the showcase was last shown. */
    public interface OnNewContentListener {
        void onNewContent(int count);
    }

    /** Told when the showcase screen closes. */
    public interface OnShowListener {
        void onShowFinished();
    }
}
