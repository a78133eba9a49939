/*
 * Part of the device stand-in: job "admob FORMAT AD_UNIT [waterfall|bid] [APP_KEY|-]". Plays the
 * AdMob SDK (MediationHost) with the Moloco adapter, loaded by its class name: initializes it with
 * the app key in the server parameters ("-" for none), loads an ad of the format (banner,
 * interstitial, rewarded, native) for the ad unit by waterfall or by a bid response from the
 * Moloco ad service's auction, shows it, taps it and closes it, then shows it once more (fails).
 * The publisher's Moloco account (app key zbs-moloco, ad units zbs-FORMAT) is published on the
 * ad service stand-in first.
 */
package device.jobs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.ads.MediationHost;
import com.moloco.sdk.internal.AdServer;
import com.moloco.sdk.publisher.AdFormatType;

import device.Device;
import device.Job;

public class AdmobJob implements Job {
    public static final String APP_KEY = "zbs-moloco";

    /** The publisher's ad units on the ad service: zbs-banner, zbs-interstitial, zbs-rewarded, zbs-native. */
    public static void publish() {
        AdServer.Creative creative = new AdServer.Creative("Zbs Arena", "Build your base, beat the league", "Install",
                "Zbs Games", 4.5, 1000);
        AdServer.INSTANCE.publish(APP_KEY, "zbs-banner", AdFormatType.BANNER, creative);
        AdServer.INSTANCE.publish(APP_KEY, "zbs-interstitial", AdFormatType.INTERSTITIAL, creative);
        AdServer.INSTANCE.publish(APP_KEY, "zbs-rewarded", AdFormatType.REWARDED, creative);
        AdServer.INSTANCE.publish(APP_KEY, "zbs-native", AdFormatType.NATIVE_MEDIUM_IMAGE, creative);
    }

    public static AdFormatType formatType(String format) {
        return format.equals("native") ? AdFormatType.NATIVE_MEDIUM_IMAGE : AdFormatType.valueOf(format.toUpperCase());
    }

    @Override
    public void run(Activity game, String[] args) throws Exception {
        String format = args[0];
        boolean bid = args.length > 2 && args[2].equals("bid");
        String appKey = args.length > 3 ? args[3] : APP_KEY;
        publish();
        Bundle parameters = new Bundle();
        parameters.putString("parameter", appKey.equals("-") ? "" : appKey);
        parameters.putString("label", args[1]);

        MediationHost host = new MediationHost(game, "com.google.ads.mediation.moloco.AdmobAdapter");
        host.initialize(parameters);
        Device.settle(2000);
        String bidResponse = null;
        if (bid) {
            // the AdMob server's auction: the Moloco bidder's answer for this ad unit
            bidResponse = AdServer.INSTANCE.bid(appKey, args[1], formatType(format), java.util.Set.of());
            System.out.println("[admob] auction: " + (bidResponse == null ? "no bid from Moloco" : "Moloco bid " + bidResponse));
            if (bidResponse == null) {
                return;
            }
        }
        host.load(format, parameters, false, bidResponse);
        Device.settle(2000);
        if (host.ad == null) {
            return;
        }
        host.show();
        Device.settle(2000);
        if (format.equals("banner") || format.equals("native")) {
            Device.print(game);
            host.click();
            Device.settle(1000);
            return;
        }
        Activity ad = Device.follow(game);
        tap(ad, "Install");
        for (int i = 0; i < 40 && format.equals("rewarded") && !host.events.contains("reward: 1 "); i++) {
            Device.settle(100);
        }
        tap(ad, "Close");
        Device.settle(1000);
        System.out.println("[admob] showing the same ad again");
        host.show();
        Device.settle(1000);
    }

    private static void tap(Activity activity, String text) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button button && button.getText().toString().equals(text)) {
                System.out.println("[device] tap " + text);
                button.performClick();
            }
        }
    }
}
