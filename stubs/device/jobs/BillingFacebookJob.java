/*
 * Job "billing-facebook SKU...": the SDK started on the Facebook Cloud platform, whose billing is
 * the cloud player's in-app purchases (its stand-in: the player's daemon on this device). Loads
 * the products (consumables), buys the first through the player's payment dialog (it takes no
 * money), and restores; prints what the billing reports.
 */
package device.jobs;

import android.app.Activity;

import device.Job;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;

public class BillingFacebookJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String[] skus = args.length > 0 ? args : new String[]{"gems_100", "gems_500"};
        try (BillingSteps steps = BillingSteps.start(game, MRGServiceParams.init("1234", "app-secret", MRGSPlatform.FACEBOOK_CLOUD))) {
            steps.loadProducts("cons", skus);
            int before = steps.count();
            steps.billing.buyItem(skus[0], "payload-1");
            BillingSteps.startNext();
            BillingSteps.pressDialogButton();
            steps.next(before);
            steps.restore();
        }
    }
}
