/*
 * Stand-in for the Google Mobile Ads SDK (not served), its mediation side: loads a mediation
 * adapter by its class name, initializes it with the mediation configurations, asks it for an ad
 * of a format (by waterfall; with a bid response, through the adapter's bid-response overload),
 * puts the ad on screen and prints each event that the adapter reports (kept in events too).
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.rewarded.RewardItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MediationHost implements MediationBannerAdCallback, MediationInterstitialAdCallback,
        MediationRewardedAdCallback, MediationNativeAdCallback {
    public final List<String> events = new ArrayList<>();
    private final Activity activity;
    private final Adapter adapter;
    /** The loaded ad: a MediationBannerAd, MediationInterstitialAd, MediationRewardedAd or UnifiedNativeAdMapper. */
    public Object ad;
    /** The view of the banner or native ad on screen. */
    private View adView;

    public MediationHost(Activity activity, String adapterClassName) throws ReflectiveOperationException {
        this.activity = activity;
        adapter = (Adapter) Class.forName(adapterClassName).getDeclaredConstructor().newInstance();
        event("adapter " + adapterClassName + " " + adapter.getVersionInfo() + ", sdk " + adapter.getSDKVersionInfo());
    }

    public void initialize(Bundle... serverParameters) {
        List<MediationConfiguration> configurations = new ArrayList<>();
        for (Bundle parameters : serverParameters) {
            configurations.add(new MediationConfiguration(parameters));
        }
        adapter.initialize(activity, new InitializationCompleteCallback() {
            public void onInitializationSucceeded() {
                event("initialized");
            }

            public void onInitializationFailed(String error) {
                event("initialization failed: " + error);
            }
        }, configurations);
    }

    /** Asks for an ad of the format (banner, interstitial, rewarded, native); bidResponse null for the waterfall. */
    public void load(String format, Bundle serverParameters, boolean testRequest, String bidResponse)
            throws ReflectiveOperationException {
        ad = null;
        MediationAdLoadCallback callback = new MediationAdLoadCallback() {
            public Object onSuccess(Object loaded) {
                ad = loaded;
                event(format + " loaded");
                return MediationHost.this;
            }

            public void onFailure(AdError error) {
                event(format + " failed to load: " + error);
            }
        };
        Object configuration = switch (format) {
            case "banner" -> new MediationBannerAdConfiguration(activity, serverParameters, testRequest);
            case "interstitial" -> new MediationInterstitialAdConfiguration(activity, serverParameters, testRequest);
            case "rewarded" -> new MediationRewardedAdConfiguration(activity, serverParameters, testRequest);
            default -> new MediationNativeAdConfiguration(activity, serverParameters, testRequest);
        };
        String name = "load" + Character.toUpperCase(format.charAt(0)) + format.substring(1) + "Ad";
        // A bid response is passed here as a third String argument to a public method whose name
        // starts with the format's load name, found by reflection. The Google Mobile Ads SDK
        // instead carries it in the configuration's getBidResponse and loads through RtbAdapter's
        // loadRtb methods.
        for (Method method : adapter.getClass().getMethods()) {
            // the adapter's bid-response overload (an internal one carries a suffix in its name)
            if (bidResponse != null && method.getName().startsWith(name) && method.getParameterCount() == 3
                    && method.getParameterTypes()[2] == String.class) {
                method.invoke(adapter, configuration, callback, bidResponse);
                return;
            }
        }
        switch (format) {
            case "banner" -> adapter.loadBannerAd((MediationBannerAdConfiguration) configuration, callback);
            case "interstitial" -> adapter.loadInterstitialAd((MediationInterstitialAdConfiguration) configuration, callback);
            case "rewarded" -> adapter.loadRewardedAd((MediationRewardedAdConfiguration) configuration, callback);
            default -> adapter.loadNativeAd((MediationNativeAdConfiguration) configuration, callback);
        }
    }

    /** Shows the loaded ad: a banner's or native ad's view added to the screen, a fullscreen ad shown by the adapter. */
    public void show() {
        if (ad instanceof MediationBannerAd banner) {
            adView = banner.getView();
            ViewGroup.LayoutParams size = adView.getLayoutParams();
            event("banner view on screen: " + adView.getClass().getSimpleName() + " " + size.width + "x" + size.height
                    + " px: " + texts(adView));
            activity.addContentView(adView, size);
        } else if (ad instanceof UnifiedNativeAdMapper mapper) {
            // The native ad is drawn here as one text view of its assets. With the Google Mobile
            // Ads SDK, the app lays out the native ad's views itself.
            TextView view = new TextView(activity);
            view.setText(mapper.getHeadline() + "\n" + mapper.getBody() + "\n" + mapper.getAdvertiser() + " "
                    + mapper.getStarRating() + "\n[" + mapper.getCallToAction() + "]");
            adView = view;
            activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            event("native ad on screen: " + view.getText().toString().replace("\n", " | "));
            mapper.recordImpression();
        } else if (ad instanceof MediationInterstitialAd interstitial) {
            interstitial.showAd(activity);
        } else if (ad instanceof MediationRewardedAd rewarded) {
            rewarded.showAd(activity);
        }
    }

    /** The user's tap on the banner or native ad on screen. */
    public void click() {
        if (ad instanceof UnifiedNativeAdMapper mapper) {
            mapper.handleClick(adView);
        } else {
            View view = adView;
            while (!view.hasOnClickListeners() && view instanceof ViewGroup group && group.getChildCount() > 0) {
                view = group.getChildAt(0);
            }
            view.performClick();
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView text) {
            return text.getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }

    private void event(String event) {
        events.add(event);
        System.out.println("[admob] " + event);
    }

    public void reportAdImpression() {
        event("impression");
    }

    public void reportAdClicked() {
        event("click");
    }

    public void onAdOpened() {
        event("opened");
    }

    public void onAdClosed() {
        event("dismissed");
    }

    public void onAdFailedToShow(AdError error) {
        event("failed to show: " + error);
    }

    public void onUserEarnedReward(RewardItem reward) {
        event("reward: " + reward.getAmount() + " " + reward.getType());
    }

    public void onVideoStart() {
        event("video start");
    }

    public void onVideoComplete() {
        event("video complete");
    }
}
