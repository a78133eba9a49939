package games.my.mrgs.internal.advertising;

/**
 * A module that hears of ads shown through other SDKs: an ad loaded with its price, an ad
 * opened.
 */
public interface MRGSAdvertisingProvider {
    void onAdLoaded(double price, String currency, String impressionUrl);

    void onAdOpen(String impressionUrl);
}
