/*
 * Shows a static image ad in a dialog fragment. showAds packs the campaign JSON, payload and
 * ResultReceiver into the fragment's arguments and shows it through the activity's
 * FragmentManager; the fragment then builds this controller from them. onViewCreated resolves the
 * cached image and decodes it in the background. On success the image is positioned and shown, the
 * close button appears and the show event is sent; on failure a content-loading error is recorded.
 * Image taps open the campaign link only after a click delay counted from construction, and once
 * per resume, while closing only dismisses the dialog and reports the result flags.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.os.BundleCompat;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.StaticAdsFragment;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class StaticAdsController {

    private static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Holds the last decoded drawable; it stays empty until a background decode succeeds.
     */
    private Optional<BitmapDrawable> imageBanner = Optional.empty();
    private final ResultReceiver resultReceiver;

    private CommonEventSender eventSender;
    private MRGSAdvertisingCampaign campaign;
    private WeakReference<StaticAdsFragment> weakFragment;

    /**
     * Wall-clock time in milliseconds before which image taps are ignored.
     */
    private long disableClicksUntil;
    private boolean bannerClickEnabled;
    private String url;

    public StaticAdsController(StaticAdsFragment fragment, Bundle arguments) {

        weakFragment = new WeakReference<>(fragment);

        resultReceiver = BundleCompat.getParcelable(arguments, EXTRA_RESULT_RECEIVER, ResultReceiver.class);
        // Construction stops at the first missing argument, leaving campaign, eventSender and url
        // null.
        if (resultReceiver == null) {
            MRGSLog.d("StaticAdsController can not extract result receiver from intent");
            close(true);
            return;
        }

        String campaignAsJsonString = arguments.getString(CAMPAIGN_KEY);
        if (campaignAsJsonString == null) {
            MRGSLog.d("StaticAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        String payload = arguments.getString(PAYLOAD_KEY);

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignAsJsonString));
        if (campaign == null) {
            MRGSLog.d("StaticAdsController can not extract campaign from json");
            close(true);
            return;
        }

        eventSender = new CommonEventSender(campaign, payload);

        long clickDelay = TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
        long nowMillis = System.currentTimeMillis();

        // getClickInSeconds 3 with now at 1,000,000 ms gives 1,003,000, so taps before then are
        // ignored; the delay runs from controller creation, not from when the image appears.
        disableClicksUntil = nowMillis + clickDelay;

        url = campaign.getLink();
    }

    /**
     * Only dismisses the dialog and reports the result. "skipped" is always false, and
     * uncompleted is sent as "uncompleted".
     */
    private void close(boolean uncompleted) {
        StaticAdsFragment fragment = weakFragment.get();
        // If the fragment is already gone, no result is reported.
        if (fragment == null) {
            return;
        }

        // Unlike the playable flow, the hosting activity is not finished here.
        fragment.dismiss();

        Bundle resultData = new Bundle();
        resultData.putBoolean("games.my.mrgs.advertising.callback.skipped", false);
        resultData.putBoolean("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
        if (resultReceiver != null) {
            resultReceiver.send(Activity.RESULT_OK, resultData);
        }
    }

    private Callable<BitmapDrawable> createLoadingImageTask(final String imagePath) {
        return () -> {
            StaticAdsFragment fragment = weakFragment.get();
            Rect bitmapSize = MRGSImageUtils.getBitmapSize(imagePath);
            // Returns null when the file has no readable size, or when the fragment is gone or
            // detached.
            if (bitmapSize.isEmpty() || fragment == null || fragment.isDetached()) {
                return null;
            }

            int maxRequiredWidth = MRGSDevice.getInstance().getScreenWidth();
            int maxRequiredHeight = MRGSDevice.getInstance().getScreenHeight();
            Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(imagePath,
                    bitmapSize.width(),
                    bitmapSize.height(),
                    maxRequiredWidth,
                    maxRequiredHeight);

            if (bitmap == null) {
                return null;
            }

            Thread.sleep(100);

            Resources resources = fragment.getActivity().getResources();
            return new BitmapDrawable(resources, bitmap);
        };
    }

    private void loadData() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        // A null path skips loading entirely: no image, close button, show event or error metric
        // follows, only the log line.
        String imageFilePath = MRGSAdvertisingUtils.getImageLocalFilePath(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), campaign);

        if (imageFilePath != null) {
            loadImageBannerFromPath(imageFilePath);
        }

        MRGSLog.d("StaticAdsController show campaign id: " + campaign.getId() + " image path: " + imageFilePath);
    }

    private void loadImageBannerFromPath(final String imagePath) {
        ThreadUtils.invokeInBackground(createLoadingImageTask(imagePath), result -> {
            if (result.isPresent()) {
                imageBanner = result;
                StaticAdsFragment fragment = weakFragment.get();
                if (imageBanner.isPresent() && fragment != null) {
                    // The image view is sized from the decoded bitmap's own width and height
                    // before the drawable is set.
                    fragment.positionImageView(imageBanner.get().getBitmap().getWidth(), imageBanner.get().getBitmap().getHeight());
                    fragment.showImageAdDrawable(imageBanner.get());
                    fragment.showCloseButton();
                    // The show event is sent only after the image has been handed to the fragment.
                    if (eventSender != null) {
                        eventSender.onShow(fragment.getActivity());
                    }
                }
            } else {
                // A failed decode is recorded, but the dialog stays open.
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        });
    }

    private void openStoreLink() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        try {
            MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
            if (eventSender != null) {
                eventSender.onClick(fragment.getActivity());
            }

            // A plain ACTION_VIEW for the campaign link; a missing handler is only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException _ignored) {
            MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
        }
    }

    public static void showAds(final Activity activity, final MRGSAdvertisingCampaign campaign, final String payload, ResultReceiver resultReceiver) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();

        StaticAdsFragment fragment = new StaticAdsFragment();

        Bundle arguments = new Bundle();
        arguments.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        arguments.putString(PAYLOAD_KEY, payload);
        arguments.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);

        fragment.setArguments(arguments);

        // The fragment is shown as a dialog under a fixed tag through the activity's
        // FragmentManager.
        fragment.show(fragmentManager, "StaticAdsController");
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        // There is no countdown here, so closing is always allowed.
        close(false);
    }

    public void onImageClick() {
        long time = System.currentTimeMillis();
        // Taps are ignored before the click delay has passed and after a click until the next
        // onResume.
        if (time < disableClicksUntil || !bannerClickEnabled) {
            return;
        }

        openStoreLink();
        // Cleared even when openStoreLink caught ActivityNotFoundException, so a failed open still
        // uses up the click until the next resume.
        bannerClickEnabled = false;
    }


    public void onResume() {
        bannerClickEnabled = true;
    }

    public void onViewCreated() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        loadData();
    }
}
