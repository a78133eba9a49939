/*
 * Callback that receives whether billing can be used right now.
 */
package games.my.mrgs.billing;

public interface MRGSBillingAvailableCallback {
    void onAvailable(boolean available);
}
