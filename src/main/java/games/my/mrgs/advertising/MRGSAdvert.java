package games.my.mrgs.advertising;

/**
 * One advert of the SDK's own campaigns (static image, video or playable): the game loads it,
 * then shows it once loaded; the delegate hears how loading and showing went.
 */
public abstract class MRGSAdvert {

    public interface MRGSAdvertDelegate {
        /** The campaign and its files are ready: showContent can show it. */
        void onAdvertisingLoaded(MRGSAdvert advert);

        /** No campaign, or its files could not be had. */
        void onAdvertisingLoadingError(MRGSAdvert advert);

        /** The advert was shown and closed; uncompleted when it could not be shown through. */
        void onAdvertisingFinished(MRGSAdvert advert, boolean skipped, boolean uncompleted);
    }

    public abstract void setDelegate(MRGSAdvertDelegate delegate);

    /** Asks the server for a campaign (the cross-promo check), then loads its files. */
    public abstract void loadContent();

    public abstract boolean canShowContent();

    /** Shows the loaded campaign over the current activity. */
    public abstract void showContent();
}
