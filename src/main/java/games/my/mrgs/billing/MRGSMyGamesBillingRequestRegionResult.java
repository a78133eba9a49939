/*
 * Immutable answer of a region check, carrying the availability flag and the country that was
 * checked.
 */
package games.my.mrgs.billing;

/** Whether MyGames billing sells in the region. */
public final class MRGSMyGamesBillingRequestRegionResult {
    private final boolean available;
    private final String country;

    /**
     * The constructor is package-private, so only code in the billing package can create a result.
     */
    MRGSMyGamesBillingRequestRegionResult(boolean available, String country) {
        this.available = available;
        this.country = country;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "{available=" + available + ", country=" + country + "}";
    }
}
