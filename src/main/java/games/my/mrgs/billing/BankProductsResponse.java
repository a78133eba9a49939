/*
 * Holds the result of a products request in one of two shapes, fixed by which factory builds it:
 * an error with two empty lists, or copied product and invalid-id lists with a null error.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    private final List<MRGSBillingProduct> products;
    private final List<String> invalidProductIds;
    private final MRGSError error;

    private BankProductsResponse(List<MRGSBillingProduct> products, List<String> invalidProductIds, MRGSError error) {
        this.products = products;
        this.invalidProductIds = invalidProductIds;
        this.error = error;
    }

    public static BankProductsResponse newInstance(MRGSError error) {
        // The empty lists are immutable, so adding to them throws, while the success lists are
        // modifiable copies.
        return new BankProductsResponse(Collections.<MRGSBillingProduct>emptyList(), Collections.<String>emptyList(), error);
    }

    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> products, List<String> invalidProductIds) {
        // The copy widens List<? extends MRGSBillingProduct> to List<MRGSBillingProduct> and
        // detaches the response from the caller's lists; a null argument throws
        // NullPointerException.
        return new BankProductsResponse(new ArrayList<MRGSBillingProduct>(products), new ArrayList<>(invalidProductIds), null);
    }

    @Override
    public List<MRGSBillingProduct> getProducts() {
        return products;
    }

    @Override
    public List<String> getInvalidProductIds() {
        return invalidProductIds;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String toString() {
        // An error response prints only its error, without the empty lists.
        return error != null ? "{error=" + error + "}" : "{products=" + products + ", invalid=" + invalidProductIds + "}";
    }
}
