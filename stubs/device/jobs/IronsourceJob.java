/*
 * Job "ironsource [APP_SETTINGS [INSTALLER]]": the IronSource mediation starts its custom network
 * "MRGS". Its host stand-in (com.ironsource.mediationsdk.IronSourceHost) makes the adapter by class
 * name and starts it with the network's app settings (default {"mrgs":"1234:app-secret"}); the app
 * was installed by INSTALLER (default com.sec.android.app.samsungapps), which gives the SDK's
 * platform. Then the network's rewarded and interstitial ad units ask the adapter for adverts.
 */
package device.jobs;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSourceHost;
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;

import device.Job;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import server.MrgsServer;

import java.util.Collections;

import org.json.JSONObject;

public class IronsourceJob implements Job {
    @Override
    public void run(Activity game, String[] args) throws Exception {
        String settings = args.length > 0 ? args[0] : "{\"mrgs\":\"1234:app-secret\"}";
        String installer = args.length > 1 ? args[1] : "com.sec.android.app.samsungapps";
        game.getPackageManager().setInstallerPackageName(game.getPackageName(), installer);
        MrgsServer server = MrgsServer.start();
        System.setProperty(MRGSHost.PROPERTY, server.url());
        try {
            IronSourceHost host = new IronSourceHost(game, true);
            BaseAdapter adapter = host.loadAdapter("MRGS");
            System.out.println("[ironsource] adapter " + adapter.getClass().getName() + " " + adapter.getAdapterVersion()
                    + ", network SDK " + adapter.getNetworkSDKVersion());
            Object state = host.start(adapter, "MRGS", new JSONObject(settings), Collections.emptyMap(),
                    new NetworkInitializationListener() {
                        @Override
                        public void onInitSuccess() {
                            System.out.println("[ironsource] init success");
                        }

                        @Override
                        public void onInitFailed(int errorCode, String errorMessage) {
                            System.out.println("[ironsource] init failed: " + errorCode + " " + errorMessage);
                        }
                    });
            System.out.println("[ironsource] load while show: " + state);
            if (!MRGServiceImpl.getInstance().isInitialized()) {
                return;
            }
            System.out.println("[ironsource] SDK started: " + MRGServiceImpl.getInstance().getParams());
            MrgsJob.await(() -> MRGServiceImpl.getInstance().areModulesStarted());
            System.out.println("[ironsource] rewarded: " + name(host.rewardedAdvert(adapter))
                    + ", again: " + name(host.rewardedAdvert(adapter)));
            System.out.println("[ironsource] interstitial A: " + name(host.interstitialAdvert(adapter, "A"))
                    + ", again: " + name(host.interstitialAdvert(adapter, "A"))
                    + "; interstitial B: " + name(host.interstitialAdvert(adapter, "B")));
            System.out.println("[ironsource] load while show, with the config: "
                    + adapter.getLoadWhileShowSupportedState(new com.ironsource.mediationsdk.model.NetworkSettings("MRGS")));
        } finally {
            server.close();
        }
    }

    private static String name(Object advert) {
        return advert == null ? "null" : advert.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(advert));
    }
}
