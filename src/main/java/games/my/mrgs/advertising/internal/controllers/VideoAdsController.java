/*
 * Shows a full-screen video ad inside a VideoAdsFragment and drives it from the fragment's
 * lifecycle, player and touch callbacks. showAds packs the campaign, payload and ResultReceiver
 * into the fragment's arguments, and the constructor rebuilds them from those arguments. Playback
 * position, the close-button countdown and the show-event countdown live in fields: onPause
 * cancels the timers and saves the position, and onResume or onVideoPrepared rebuild the timers
 * from the seconds still left. Progress, clicks, mute and completion are reported through a
 * VideoEventSender. On closing, the fragment is dismissed and one result bundle goes to the
 * receiver. The fragment is held weakly, so each UI step first checks that it still exists.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.BundleCompat;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.advertising.internal.VideoEventSender;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {

    /**
     * Target of the bundle sent by close(); the constructor closes at once when the arguments lack
     * it.
     */
    @Nullable
    private final ResultReceiver resultReceiver;
    @NonNull
    private final WeakReference<VideoAdsFragment> weakFragment;
    @Nullable
    private MRGSAdvertisingCampaign campaign;
    @Nullable
    private VideoEventSender eventSender;
    /**
     * Wall-clock milliseconds before which onVideoTouch ignores taps; the constructor sets it to
     * construction time plus the campaign's click delay.
     */
    private long disableClicksUntil;
    @Nullable
    private String videoLink;
    @Nullable
    private String bannerLink;
    /**
     * Set when playback ends; stops countdown ticks from redrawing the close button and keeps
     * onVideoPrepared from starting a new countdown.
     */
    private boolean videoComplete;
    /**
     * Becomes true when the close countdown finishes or the video completes; until then
     * onCloseButtonClick and back presses only stop the progress timer.
     */
    private boolean closeButtonEnabled;
    /**
     * One-shot gate for video taps: the first accepted tap clears it and onResume sets it again.
     */
    private boolean bannerClickEnabled;
    @Nullable
    private CountDownTimer sendCampaignShowEventTimer;
    @Nullable
    private CountDownTimer closeButtonTimer;
    /**
     * Close-button countdown length in seconds; when the campaign gives 0, onVideoPrepared
     * replaces it with the video duration rounded up.
     */
    private int skipSeconds;
    /**
     * Countdown seconds remaining, computed by saveCurrentPosition on pause so the countdown
     * resumes rather than restarts.
     */
    private int secondsLeft;
    /**
     * Seconds until the show event fires; refreshed on each tick and set to 0 once sent, so no new
     * timer is built for it afterwards.
     */
    private int sendingShowEventCountdown;
    /**
     * Written from the background image-load callback and read when the video completes; true only
     * once a companion image was decoded and passed to the fragment.
     */
    private volatile boolean hasBanner = false;
    @Nullable
    private AudioManager audioManager;
    /**
     * Music-stream volume to restore on unmute; a value of 0 means unMuteAudio leaves the volume
     * as it is.
     */
    private int volume = 0;
    /**
     * Playback position in milliseconds, truncated to a whole second, that startVideo seeks to;
     * reset to 0 when the video completes.
     */
    private int stopPosition = 0;
    /**
     * Set in onVideoPrepared and cleared in onVideoCompleted, so after the end
     * currentVideoPositionSeconds reports 0.
     */
    @Nullable
    private MediaPlayer mediaPlayer;
    @Nullable
    private CountDownTimer videoProgressCheckTimer;

    private static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Attaches a new VideoAdsFragment that carries the campaign as a JSON string, the payload and
     * the receiver. When the activity is null or destroyed it only logs and returns, so nothing is
     * sent to resultReceiver.
     */
    public static void showAds(@Nullable Activity activity,
                               @NonNull MRGSAdvertisingCampaign campaign,
                               @Nullable String rawAdvertisingPayload,
                               @NonNull ResultReceiver resultReceiver) {

        if (activity == null) {
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: activity is null.");
            return;
        }

        if (activity.isDestroyed()) {
            final String cause = activity.getClass().getName()
                    + " is broken (isDestroyed). Impossible to attach video to destroyed activity.";
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: " + cause);
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        VideoAdsFragment fragment = new VideoAdsFragment();
        Bundle args = new Bundle();
        args.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        args.putString(PAYLOAD_KEY, rawAdvertisingPayload);
        args.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);
        fragment.setArguments(args);
        fragment.show(fragmentManager, "VideoAdsController");
    }

    /**
     * Rebuilds state from the arguments written by showAds. A missing receiver, a missing campaign
     * string or a campaign that fails to parse each lead to close(true) and an early return. That
     * leaves eventSender and the links null, which is why later callbacks check eventSender before
     * using it.
     */
    public VideoAdsController(@NonNull VideoAdsFragment fragment,
                              @NonNull Bundle args) {
        resultReceiver = BundleCompat.getParcelable(args, EXTRA_RESULT_RECEIVER, ResultReceiver.class);
        // Needed by close() on the early error paths below
        weakFragment = new WeakReference<>(fragment);
        if (resultReceiver == null) {
            MRGSLog.d("VideoAdsController can not extract result receiver from intent");
            close(true);
            return;
        }

        String rawCampaign = args.getString(CAMPAIGN_KEY);
        if (rawCampaign == null) {
            MRGSLog.d("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        String advertisingPayload = args.getString(PAYLOAD_KEY);

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(rawCampaign));

        if (campaign == null) {
            MRGSLog.d("VideoAdsController can not extract campaign from json");
            close(true);
            return;
        }
        eventSender = new VideoEventSender(campaign, advertisingPayload);

        skipSeconds = campaign.getSkipSeconds();
        // Fraction of the skip time after which the show event fires; for example skipSeconds 10
        // with send time 0.5 gives 5 s, and 10 × 0.25 = 2.5 truncates to 2 s.
        sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
        disableClicksUntil = System.currentTimeMillis()
                + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());

        videoLink = campaign.getLink();
        bannerLink = campaign.getCompanionClickThrough();
    }

    /**
     * Starts the show-event timer at once, picks the mute icon from the live music volume, then
     * hands the cached media to the fragment.
     */
    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        if (sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
        }

        initAudio();
        if (isMuted()) {
            fragment.showMutedButton();
        } else {
            fragment.showUnmutedButton();
        }

        loadData();
    }

    /**
     * Rebuilds the timers that onPause cancelled, using the saved remaining seconds, and sets the
     * tap gate again. On the first resume secondsLeft is still 0, so the close timer is created in
     * onVideoPrepared instead.
     */
    public void onResume() {
        bannerClickEnabled = true;
        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer == null && sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
        if (eventSender != null) {
            eventSender.onStartVideo(MRGService.getAppContext());
        }
    }

    /**
     * Timers are cancelled and nulled so onResume can recreate them; the position is saved here so
     * the next prepare seeks back to it and secondsLeft reflects it.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
        stopVideoPlayCheckTimer();
        if (eventSender != null) {
            eventSender.onPauseVideo();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Only muting is reported to the event sender; unmuting restores the volume saved by
     * muteAudio.
     */
    public void onMuteButtonClick() {
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
            if (eventSender != null) {
                eventSender.onMuteVideo(MRGService.getAppContext());
            }
        }
    }

    /**
     * Swaps the video for the banner when one was loaded and enables the close button right away.
     * Clearing the player and stopPosition makes a later prepare start from the beginning.
     */
    public void onVideoComplete(@NonNull final MediaPlayer mp) {
        videoComplete = true;
        if (hasBanner) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }
        showCloseButton();
        setCloseButtonBackground();
        if (eventSender != null) {
            eventSender.onVideoCompleted(MRGService.getAppContext());
        }
        stopVideoPlayCheckTimer();
        mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, which per the OnErrorListener
     * contract leads it to call the completion listener if one is set.
     */
    public boolean onVideoError(final MediaPlayer mp, final int what, final int extra) {
        if (eventSender != null) {
            eventSender.onVideoError(MRGService.getAppContext(), "MediaPlayer error with what: " + what + " and extra: " + extra);
        }
        return false;
    }

    /**
     * With a 3 s click delay, taps in the first 3 s after construction are ignored; after one
     * accepted tap, further taps are ignored until onResume runs.
     */
    public void onVideoTouch() {
        boolean clickTooEarly = System.currentTimeMillis() < disableClicksUntil;
        boolean alreadyClicked = !bannerClickEnabled;
        if (clickTooEarly || alreadyClicked) {
            return;
        }

        bannerClickEnabled = false;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            if (eventSender != null) {
                eventSender.onClickVideo(fragment.getActivity());
            }
            openStoreLink(fragment, videoLink);
        }
    }

    /**
     * Falls back to the video link when the banner link is empty or fails validation. Unlike video
     * taps, banner clicks have no one-shot gate.
     */
    public void onImageClick() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            if (eventSender != null) {
                eventSender.onClickBanner(fragment.getActivity());
            }
            String campaignBannerLink = bannerLink;
            if (MRGSStringUtils.isEmpty(campaignBannerLink)
                    || !MRGSAdvertisingUtils.validateLink(campaignBannerLink)) {
                campaignBannerLink = videoLink;
            }
            openStoreLink(fragment, campaignBannerLink);
        }
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
        stopVideoPlayCheckTimer();
    }

    /**
     * startVideo only seeks; playback starts here once the seek lands, so a resumed video
     * continues from stopPosition.
     */
    @Override
    public void onSeekComplete(@NonNull MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }

    /**
     * For skipSeconds 0 and a 12,300 ms video, 12.3 rounds up to 13 s. The countdown resumes from
     * secondsLeft when a pause saved one, and otherwise runs the full skipSeconds.
     */
    public void onVideoPrepared(@NonNull MediaPlayer mp) {
        mediaPlayer = mp;
        mp.setOnSeekCompleteListener(this);
        startVideo();
        showMuteButton();
        if (skipSeconds == 0) {
            float videoDurationSeconds = mp.getDuration() / 1000.0f;
            skipSeconds = (int) Math.ceil(videoDurationSeconds);
        }
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            int timeInSeconds = secondsLeft > 0 ? secondsLeft : skipSeconds;
            createCloseButtonTimer(timeInSeconds);
            showCloseButton();
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.start();
        }
        startVideoPlayCheckTimer();
    }

    /**
     * Restores the saved volume before anything else, so it runs even when the fragment is already
     * gone; in that case no result is sent. uncompleted is true only on the constructor's failure
     * paths.
     */
    private void close(boolean uncompleted) {
        unMuteAudio();
        VideoAdsFragment f = weakFragment.get();
        if (f == null) {
            return;
        }
        f.dismiss();
        if (eventSender != null) {
            eventSender.onShowCompleted(f.getActivity(), currentVideoPositionSeconds(), false);
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("games.my.mrgs.advertising.callback.skipped", false);
        bundle.putBoolean("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
        if (resultReceiver != null) {
            resultReceiver.send(Activity.RESULT_OK, bundle);
        }
    }

    /**
     * A failure to start the view intent is logged and swallowed, so a bad link never ends the ad.
     */
    private void openStoreLink(@NonNull VideoAdsFragment fragment, String link) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            fragment.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: browser not found");
        } catch (Exception e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: " + e);
        }
    }

    /**
     * The banner decodes in the background while the video is handed to the fragment; a null image
     * path means no banner is attempted. Relies on campaign having been set by the constructor.
     */
    private void loadData() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment == null) {
            return;
        }

        File fileDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
        String videoFilePath = MRGSAdvertisingUtils.getVideoLocalFilePath(fileDir, campaign);
        String imageFilePath = MRGSAdvertisingUtils.getImageLocalFilePath(fileDir, campaign);

        if (imageFilePath != null) {
            loadImageBannerFromPath(imageFilePath);
        }

        MRGSLog.d("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + videoFilePath);
        MRGSLog.d("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + imageFilePath);

        fragment.showVideoAdFromPath(videoFilePath);
    }

    /**
     * An empty outer result is reported as a content-loading error. A present but empty inner
     * result, from no decoded image or a cleared fragment, only leaves hasBanner false.
     */
    private void loadImageBannerFromPath(@NonNull String imageFilePath) {
        // try to load from path

        ThreadUtils.invokeInBackground(createLoadingImageTask(imageFilePath),
                result -> {
                    if (result.isPresent()) {
                        VideoAdsFragment fragment = weakFragment.get();
                        Optional<BitmapDrawable> drawable = result.get();
                        if (fragment != null && drawable.isPresent()) {
                            hasBanner = true;
                            fragment.showImageAdDrawable(drawable.get());
                        }
                    } else {
                        AdvertisingMetrics.contentLoadingError(campaign.getId());
                    }
                });
    }

    /**
     * Runs off the main thread; reads the image bounds first and scales against the screen size,
     * returning empty when the bounds are empty, the fragment is gone or decoding yields null.
     */
    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(@NonNull String imageFilePath) {
        return () -> {
            VideoAdsFragment fragment = weakFragment.get();

            Rect bitmapSize = MRGSImageUtils.getBitmapSize(imageFilePath);
            if (!bitmapSize.isEmpty() && fragment != null) {
                Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(
                        imageFilePath,
                        bitmapSize.width(),
                        bitmapSize.height(),
                        MRGSDevice.getInstance().getScreenWidth(),
                        MRGSDevice.getInstance().getScreenHeight());
                if (bitmap != null) {
                    return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmap));
                }
            }

            return Optional.empty();
        };
    }

    /**
     * Created only when none exists and started immediately. Ticks keep the remaining whole
     * seconds, so a 5 s countdown paused with 2,400 ms left resumes as a 2 s timer. On finish it
     * reports the show as completed with true.
     */
    private void createSendShowEventTimer(int countdown) {
        long interval = TimeUnit.SECONDS.toMillis(1);
        long total = TimeUnit.SECONDS.toMillis(countdown);

        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(total, interval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    if (eventSender != null) {
                        eventSender.onShowCompleted(MRGService.getAppContext(), currentVideoPositionSeconds(), true);
                    }
                }
            }.start();
        }
    }

    /**
     * Builds the timer without starting it; callers start it. Its finish is what first enables
     * closing before the video ends.
     */
    private void createCloseButtonTimer(int seconds) {
        if (closeButtonTimer == null) {
            long total = TimeUnit.SECONDS.toMillis(seconds);
            long interval = 16L;    // 60 fps
            closeButtonTimer = new CountDownTimer(total, interval) {
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    private void showMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    private void hideMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    private void showImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && hasBanner) {
            fragment.showImageBanner();
        }
    }

    private void hideVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    private void showCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void setCloseButtonText(String text) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    /**
     * For skipSeconds 5 with 3,200 ms left: whole seconds is 3, the label shows 4, and progress is
     * 3,200 / 5,000 × 100 = 64.
     */
    private void setCloseButtonCountdown(long millisUntilFinished) {
        if (videoComplete) {
            return;
        }
        long secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        int progress = (int) ((float) millisUntilFinished / (float) TimeUnit.SECONDS.toMillis(skipSeconds) * 100.0f);
        closeButtonEnabled = false;
        setCloseButtonText("" + (secondsLeft + 1));
        setCloseButtonProgress(progress);
    }

    /**
     * Saves the current music volume so a later unmute without a prior mute has a value to
     * restore.
     */
    private void initAudio() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            Context c = fragment.getActivity();
            audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * Reads the live stream volume, so a volume change made outside the ad also counts.
     */
    private boolean isMuted() {
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * Stores the volume before zeroing it; flag 0 sets the volume without showing the system
     * volume UI.
     */
    private void muteAudio() {
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        VideoAdsFragment f = weakFragment.get();
        if (f != null) {
            f.showMutedButton();
        }
    }

    private void unMuteAudio() {
        if (audioManager != null && volume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        VideoAdsFragment f = weakFragment.get();
        if (f != null) {
            f.showUnmutedButton();
        }
    }

    /**
     * For a position of 7,450 ms, stopPosition becomes 7,000 and secondsLeft = skipSeconds − 7,
     * tying the close countdown to the video position.
     */
    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                int stopMs = mediaPlayer.getCurrentPosition();
                stopPosition = stopMs - (stopMs % 1000);
                secondsLeft = skipSeconds - (int) (0.001 * stopPosition);
            } catch (Exception exception) {
                MRGSLog.vp("saveCurrentPosition: " + exception.getMessage());
            }
        }
    }

    private void startVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception exception) {
                MRGSLog.vp("seekTo: " + exception.getMessage());
            }
        }
    }

    /**
     * MediaPlayer reports -1 when the duration is unknown, which would make progress meaningless.
     * The Long.MAX_VALUE length makes the timer run until stopped. Each second it reports the
     * fraction played, for example 3,000 of 12,000 ms gives 0.25, and it stops itself if the
     * player is in an invalid state.
     */
    private void startVideoPlayCheckTimer() {
        if (mediaPlayer == null || mediaPlayer.getDuration() == -1) {
            MRGSLog.d("VideoAdsController can't start play check timer.");
            return;
        }
        final int videoDuration = mediaPlayer.getDuration();
        final long interval = TimeUnit.SECONDS.toMillis(1);

        if (videoProgressCheckTimer == null) {
            videoProgressCheckTimer = new CountDownTimer(Long.MAX_VALUE, interval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        int currentMs = mediaPlayer.getCurrentPosition();
                        double progress = (currentMs / (double) videoDuration);
                        eventSender.onPlayerProgress(MRGService.getAppContext(), progress);
                    } catch (IllegalStateException exception) {
                        stopVideoPlayCheckTimer();
                    }
                }

                @Override
                public void onFinish() {
                    stopVideoPlayCheckTimer();
                }
            }.start();
        }
    }

    /**
     * Nulling the field lets startVideoPlayCheckTimer build a fresh timer on the next prepare.
     */
    private void stopVideoPlayCheckTimer() {
        if (videoProgressCheckTimer != null) {
            videoProgressCheckTimer.cancel();
            videoProgressCheckTimer = null;
        }
    }

    /**
     * Returns the player's current position in whole seconds, stopPosition's if reading it fails,
     * and 0 when there is no player.
     */
    private long currentVideoPositionSeconds() {
        if (mediaPlayer == null) {
            return 0;
        }
        int currentMs;
        try {
            currentMs = mediaPlayer.getCurrentPosition();
        } catch (Throwable th) {
            return TimeUnit.MILLISECONDS.toSeconds(stopPosition);
        }
        return TimeUnit.MILLISECONDS.toSeconds(currentMs);
    }
}
