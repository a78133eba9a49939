/*
 * Job "billing-mygames SKU...": MyGames web billing as the main billing (the SDK started with
 * the billing substitution "my-games"). Loads the products from the MyGames billing's server
 * stand-in, buys the first on its payment page (shown in the billing's web screen; the page takes
 * no money), and restores; prints what the billing reports.
 */
package device.jobs;

import android.app.Activity;
import android.webkit.WebView;

import device.Device;
import device.Job;
import device.WebEngine;
import games.my.mrgs.MRGServiceParams;
import server.MyGamesBillingServer;

public class BillingMygamesJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String[] skus = args.length > 0 ? args : new String[]{"gems_100", "gems_500"};
        try (MyGamesBillingServer shop = MyGamesBillingServer.start()) {
            System.setProperty("mygames.billing.url", shop.url());
            MRGServiceParams params = MRGServiceParams.init("1234", "app-secret");
            params.setBillingSubstitution("my-games");
            try (BillingSteps steps = BillingSteps.start(game, params)) {
                steps.loadProducts("cons", skus);
                int before = steps.count();
                steps.billing.buyItem(skus[0], "payload-1");
                Activity page = Device.follow(game);
                WebView view = BillingSteps.find(page.getWindow().getDecorView(), WebView.class);
                if (view != null) {
                    WebEngine.load(view);
                }
                steps.next(before);
                steps.restore();
            }
        }
    }
}
