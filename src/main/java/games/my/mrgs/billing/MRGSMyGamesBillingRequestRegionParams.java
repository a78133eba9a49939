package games.my.mrgs.billing;

/** The region to ask about: a country code, or none for the device's own. */
public final class MRGSMyGamesBillingRequestRegionParams {
    private final String country;

    private MRGSMyGamesBillingRequestRegionParams(String country) {
        this.country = country;
    }

    public static MRGSMyGamesBillingRequestRegionParams init(String country) {
        return new MRGSMyGamesBillingRequestRegionParams(country);
    }

    public String getCountry() {
        return country;
    }
}
