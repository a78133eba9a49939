/*
 * Job "billing-huawei SKU...": the SDK started on the Huawei platform, whose billing is Huawei
 * IAP (its stand-in: the store on this device). Loads the products (consumables), buys the first
 * through the store's screen (it takes no money), and restores; prints what the billing reports.
 */
package device.jobs;

import android.app.Activity;

import device.Job;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;

public class BillingHuaweiJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String[] skus = args.length > 0 ? args : new String[]{"gems_100", "gems_500"};
        try (BillingSteps steps = BillingSteps.start(game, MRGServiceParams.init("1234", "app-secret", MRGSPlatform.HUAWEI))) {
            steps.loadProducts("cons", skus);
            int before = steps.count();
            steps.billing.buyItem(skus[0], "payload-1");
            BillingSteps.screenForResult();
            steps.next(before);
            steps.restore();
        }
    }
}
