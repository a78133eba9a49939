/*
 * Drives a full-screen playable ad in a WebView. showAds packs the campaign as JSON, a payload and
 * a ResultReceiver into a Bundle and starts PlayableAdsActivity, and the hosting fragment builds
 * this controller from that Bundle. onViewCreated sets up the WebView, loads the cached page and a
 * background image, and prepares two CountDownTimers. One counts the close button down over
 * skipSeconds; the other sends the show event after a share of that time. onPause cancels and
 * drops both timers, onResume rebuilds them from their remaining seconds, and closing reports
 * skipped and uncompleted flags through the receiver and finishes the activity.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.os.BundleCompat;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PlayableAdsController {

    private static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Assigned once from the arguments; close() sends through it only when it is non-null.
     */
    private final ResultReceiver resultReceiver;

    private CommonEventSender eventSender;
    private MRGSAdvertisingCampaign campaign;
    /**
     * Held weakly so the controller does not keep a dismissed fragment alive; each helper re-reads
     * it and returns early once it has been collected.
     */
    private WeakReference<PlayableAdsFragment> weakFragment;

    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;

    /**
     * closeButtonEnabled becomes true only in the close timer's onFinish and is reset on every
     * tick, so it gates onCloseButtonClick and back presses until the countdown ends.
     */
    private boolean closeButtonEnabled;
    /**
     * bannerClickEnabled is set in onResume and cleared after a store link opens successfully, so
     * each resume allows one click-through.
     */
    private boolean bannerClickEnabled;
    /**
     * Makes onPageFinished start the timers only for the first finished page, not for later loads.
     */
    private boolean pageLoaded;

    /**
     * secondsLeft is the whole seconds left on the close countdown, refreshed each tick, so
     * onResume can rebuild the timer from where onPause stopped it.
     */
    private int secondsLeft;
    private int skipSeconds;
    /**
     * Seconds until the show event is sent, or -1 once it has been sent.
     */
    private int sendingShowEventCountdown;
    private String url;

    public PlayableAdsController(PlayableAdsFragment fragment, Bundle arguments) {

        weakFragment = new WeakReference<>(fragment);

        // The constructor stops at the first missing or unparseable argument and calls
        // close(true), leaving campaign, eventSender and url unset.
        resultReceiver = BundleCompat.getParcelable(arguments, EXTRA_RESULT_RECEIVER, ResultReceiver.class);
        if (resultReceiver == null) {
            MRGSLog.vp("PlayableAdsController can not extract result receiver from intent");
            close(true);
            return;
        }

        String campaignAsJsonString = arguments.getString(CAMPAIGN_KEY);
        if (campaignAsJsonString == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        String payload = arguments.getString(PAYLOAD_KEY);

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignAsJsonString));
        if (campaign == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from json");
            close(true);
            return;
        }

        eventSender = new CommonEventSender(campaign, payload);

        skipSeconds = campaign.getSkipSeconds();
        // The show delay is a fraction of the skip time, truncated to whole seconds: skipSeconds
        // 10 and getSendTime 0.35 give (int) 3.5 = 3.
        sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());

        url = campaign.getLink();
    }

    /**
     * Cancelling and nulling lets onResume see that the timer has to be rebuilt.
     */
    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    /**
     * Reports the result and finishes the hosting activity. "skipped" is always false.
     * uncompleted is sent as "uncompleted", so true means the ad did not finish normally.
     */
    private void close(boolean uncompleted) {
        // If the fragment is already gone, no result is sent and no activity is finished.
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.dismiss();

        if (eventSender != null) {
            // The show event is also sent on close, with the hosting activity as context.
            eventSender.onShow(fragment.getActivity());
        }

        Bundle resultData = new Bundle();
        resultData.putBoolean("games.my.mrgs.advertising.callback.skipped", false);
        resultData.putBoolean("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
        if (resultReceiver != null) {
            resultReceiver.send(Activity.RESULT_OK, resultData);
        }
        // Finishes the whole hosting activity, not just the fragment.
        fragment.getActivity().finish();
    }

    private void createCloseButtonTimer(int skipSeconds) {
        // An existing timer is never replaced; the timer is only created here and is started by
        // onPageFinished or onResume.
        if (closeButtonTimer != null) {
            return;
        }

        long skipInMillis = TimeUnit.SECONDS.toMillis(skipSeconds);
        // 16 ms ticks give about 62 progress updates a second.
        long interval = 16;

        closeButtonTimer = new CountDownTimer(skipInMillis, interval) {
            public void onTick(long millisUntilFinished) {
                setCloseButtonCountdown(millisUntilFinished);
            }

            public void onFinish() {
                setCloseButtonBackground();
            }
        };
    }

    private Callable<BitmapDrawable> createLoadingImageTask(final String imagePath) {
        // Runs off the main thread. It returns null when the file has no readable size, or when
        // the fragment is gone or detached. Otherwise it decodes the image scaled against the
        // screen width and height.
        return () -> {
            PlayableAdsFragment fragment = weakFragment.get();
            Rect bitmapSize = MRGSImageUtils.getBitmapSize(imagePath);
            if (bitmapSize.isEmpty() || fragment == null || fragment.isDetached()) {
                return null;
            }

            int maxRequiredWidth = MRGSDevice.getInstance().getScreenWidth();
            int maxRequiredHeight = MRGSDevice.getInstance().getScreenHeight();
            Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(imagePath, bitmapSize.width(), bitmapSize.height(), maxRequiredWidth, maxRequiredHeight);

            if (bitmap == null) {
                return null;
            }

            Resources resources = fragment.getActivity().getResources();
            return new BitmapDrawable(resources, bitmap);
        };
    }

    private void createSendShowEventTimer(int ticks) {
        // Unlike the close timer, this one starts as soon as it is created; a duration of 0
        // reaches onFinish almost at once.
        long totalMillis = TimeUnit.SECONDS.toMillis(ticks);
        if (sendCampaignShowEventTimer != null) {
            return;
        }

        sendCampaignShowEventTimer = new CountDownTimer(totalMillis, TimeUnit.SECONDS.toMillis(1)) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Stores the remaining whole seconds once per second so that a timer rebuilt after
                // onPause resumes near where it stopped; for example, 3400 ms left stores 3.
                sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // -1 marks the show event as already sent, so onResume does not create the timer again.
                sendingShowEventCountdown = -1;
                if (eventSender == null) {
                    return;
                }

                // Uses the application context, so sending does not depend on the fragment still
                // being attached.
                Context context = MRGService.getAppContext();
                eventSender.onShow(context);
            }
        }.start();
    }

    private void hideBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.hideImageBackground();
    }

    private void hideCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.hideCloseButton();
    }

    private void hideProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.hideProgressBar();
    }

    private void loadBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        String backgroundFilePath = MRGSAdvertisingUtils.getPlayableAdsBackground(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), campaign);

        // A null path means no cached background; only the log line runs.
        if (backgroundFilePath != null) {
            loadImageBannerFromPath(backgroundFilePath);
        }

        MRGSLog.vp("PlayableAdsController show campaign id: " + campaign.getId() + " image path: " + backgroundFilePath);
    }

    private void loadData() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        // Hands the local path of the cached playable to the fragment to display.
        String indexFilePath = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), campaign);
        fragment.showAdsFromFilePath(indexFilePath);
    }

    private void loadImageBannerFromPath(final String imagePath) {
        // The decode runs in the background; the callback shows the drawable only when one was
        // produced and the fragment still exists.
        ThreadUtils.invokeInBackground(createLoadingImageTask(imagePath), result -> {
            if (result.isPresent()) {
                PlayableAdsFragment fragment = weakFragment.get();
                if (result.isPresent() && fragment != null) {
                    fragment.showImageBackground(result.get());
                }
            }
        });
    }

    private void openStoreLink(String link) {
        PlayableAdsFragment fragment = weakFragment.get();
        // Clicks are ignored until onResume has run, and again after a successful open until the
        // next resume.
        if (fragment == null || !bannerClickEnabled) {
            return;
        }

        try {
            MRGSLog.vp("MRGSAdvertising openStoreLink: " + link);
            // The click event is sent before startActivity, so it is counted even when no handler
            // is found.
            if (eventSender != null) {
                eventSender.onClick(fragment.getActivity());
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // The BROWSABLE category, with component and selector cleared, means the link is
            // resolved only by its action, data and category rather than by an explicit target.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            fragment.startActivity(intent);
            // Cleared only after a successful start; after ActivityNotFoundException the flag
            // stays set, so a later click can retry.
            bannerClickEnabled = false;
        } catch (ActivityNotFoundException _ignored) {
            MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
        }
    }

    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.setCloseButtonBackground();
    }

    private void setCloseButtonCountdown(long millisUntilFinished) {
        // With skipSeconds 5 and 2300 ms left, secondsLeft is 2, the label is 3 (seconds plus one,
        // so it never shows 0 while ticking), progressLeft is 0.46 and progress is 54. Progress is
        // measured against the full skipSeconds, so it stays continuous for a timer rebuilt with
        // fewer seconds.
        long secondsUntilFinished = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        secondsLeft = (int) secondsUntilFinished;

        float progressLeft = millisUntilFinished / (float) TimeUnit.SECONDS.toMillis(skipSeconds);
        final int progress = 100 - (int) (progressLeft * 100f);

        // Reset on every tick, so the button becomes usable only in onFinish.
        closeButtonEnabled = false;
        setCloseButtonText(String.valueOf(secondsUntilFinished + 1));
        setCloseButtonProgress(progress);
    }

    private void setCloseButtonProgress(int progress) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.setCloseButtonProgress(progress);
    }

    private void setCloseButtonText(String text) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.setCloseButtonText(text);
    }

    private void showCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.showCloseButton();
    }

    private void showProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        fragment.showProgressBar();
    }

    public static void showAds(final Activity activity, final MRGSAdvertisingCampaign campaign, final String payload, ResultReceiver resultReceiver) {
        // Returns without showing anything for a null or destroyed activity. Otherwise it writes
        // the campaign under the same keys the constructor reads.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        arguments.putString(PAYLOAD_KEY, payload);
        arguments.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);

        PlayableAdsActivity.start(activity, arguments);
    }

    public void onBackPressed() {
        // Back goes through the same gate, so it does nothing until the countdown ends.
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    public void onPause() {
        // Only the timers are dropped; secondsLeft and sendingShowEventCountdown keep the
        // remaining time for onResume.
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    public void onResume() {
        bannerClickEnabled = true;

        // After onViewCreated the close timer already exists, so the first resume leaves starting
        // it to onPageFinished. Only after onPause has dropped it is a new timer built from
        // secondsLeft and started. With secondsLeft 0, that timer finishes at once and enables the
        // button.
        if (closeButtonTimer == null) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }

        // A value of -1 means the show event was already sent, so no timer is rebuilt.
        if (sendCampaignShowEventTimer == null && sendingShowEventCountdown >= 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    public void onViewCreated() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        WebView webView = fragment.getWebView();
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebChromeClient(new ChromeClient());
        // The same bridge is exposed under two global names, so page script using either name
        // reaches it.
        webView.addJavascriptInterface(new JavaScriptInterface(), "FbPlayableAd");
        webView.addJavascriptInterface(new JavaScriptInterface(), "mraid");
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PlayableAdsWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // A new view starts the countdown from the full skip time.
        secondsLeft = skipSeconds;
        createCloseButtonTimer(secondsLeft);

        // The show-event timer begins counting here, before the page has loaded.
        createSendShowEventTimer(sendingShowEventCountdown);

        loadBackground();
        showProgressBar();
        loadData();
        // The close button stays hidden until onPageFinished shows it.
        hideCloseButton();
    }

    private static class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Copies WebView console output, with its level, into the log.
            String message = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
            MRGSLog.vp("PlayableAdsController WebView Console: " + message);
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class JavaScriptInterface {

        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void open(String url) {
            MRGSLog.d("JavaScriptInterface open with url" + url);
            // The parameter shadows the campaign url field, so the page-supplied link is opened;
            // an empty one is ignored.
            if (MRGSStringUtils.isNotEmpty(url)) {
                openStoreLink(url);
            }
        }

        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            openStoreLink(url);
        }
    }

    private class PlayableAdsWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The UI changes run on every finished load, but timers are started only on the first.
            // Calling start() on the already running show timer begins its countdown anew.
            hideProgressBar();
            hideBackground();
            showCloseButton();
            if (pageLoaded) {
                return;
            }
            pageLoaded = true;
            if (closeButtonTimer != null) {
                closeButtonTimer.start();
            }
            if (sendCampaignShowEventTimer != null) {
                sendCampaignShowEventTimer.start();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error records a content-loading metric and closes with uncompleted
            // set to true.
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            close(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
