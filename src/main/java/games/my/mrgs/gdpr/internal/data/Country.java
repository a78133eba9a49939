/*
 * Wraps the country code taken from a parsed server answer; fromMap reads the country key and uses
 * an empty string when the key is missing.
 */
package games.my.mrgs.gdpr.internal.data;

import games.my.mrgs.MRGSMap;

/**
 * The country that the GEO server answered: {"country":"FR"}.
 */
public class Country {
    public final String country;

    Country(String country) {
        this.country = country;
    }

    public static Country fromMap(MRGSMap map) {
        return new Country((String) map.get("country", ""));
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        return "Country{" + country + "}";
    }
}
