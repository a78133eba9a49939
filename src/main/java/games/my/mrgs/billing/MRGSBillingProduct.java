package games.my.mrgs.billing;

/** A product of the store as the game sees it. */
public interface MRGSBillingProduct {
    String getSku();

    String getType();

    String getTitle();

    String getDescription();

    String getPrice();

    String getCurrency();
}
