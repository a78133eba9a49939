package games.my.mrgs.billing.internal.huawei;

/** Huawei IAP's price types for the SDK's product types. */
public final class HuaweiHelper {

    private HuaweiHelper() {
    }

    /** "cons" is 0 (consumable), "noncons" 1 (non-consumable), "subs" 2 (subscription). */
    public static int productTypeFrom(String type) {
        if ("noncons".equals(type)) {
            return 1;
        }
        if ("subs".equals(type)) {
            return 2;
        }
        return 0;
    }
}
