/*
 * Factories that build MRGSError values, each stamping a fixed domain string that identifies the
 * billing backend reporting the error, with the caller's code and text.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/** Billing errors, each with the domain of the part that reports it. */
public final class MRGSBillingError {

    private MRGSBillingError() {
    }

    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError("MRGSBilling", code, text);
    }

    public static MRGSError facebookError(int code, String text) {
        return new MRGSError("FacebookCloudBilling", code, text);
    }

    public static MRGSError HuaweiError(int code, String text) {
        return new MRGSError("HuaweiBilling", code, text);
    }

    /**
     * Code 2 in the MRGSBilling domain, returned when a purchase is attempted while no current
     * user is known.
     */
    public static MRGSError unknownUser() {
        return MRGSBillingError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available!");
    }
}
