package games.my.mrgs.advertising.internal;

import android.content.Context;

/**
 * The events of a video campaign's show: the show (with how it was watched) and the clicks go to
 * the server once each; the player's events go to the campaign's tracking links ("start", "mute",
 * "first_quartile", "midpoint", "third_quartile", "complete", "error", "impression", "click"),
 * each event's links once.
 */
public class VideoEventSender extends CommonEventSender {

    public VideoEventSender(MRGSAdvertisingCampaign campaign, String payload) {
        super(campaign, payload);
    }

    public void onStartVideo(Context context) {
        lifeCycle.onStartVideo();
        track("start");
    }

    public void onPauseVideo() {
        lifeCycle.onPauseVideo();
    }

    public void onMuteVideo(Context context) {
        track("mute");
    }

    public void onVideoCompleted(Context context) {
        track("complete");
    }

    public void onVideoError(Context context, String cause) {
        lifeCycle.sendCampaignFailed(cause);
        track("error");
    }

    public void onClickVideo(Context context) {
        onClick(context);
    }

    public void onClickBanner(Context context) {
        onClick(context);
    }

    /** The show: watched till the player's position; fromTimer when the show timer sent it. */
    public void onShowCompleted(Context context, long watchedTill, boolean fromTimer) {
        lifeCycle.sendShowVideoCampaignEvent(context, watchedTill, fromTimer);
        track("impression");
    }

    /** The share of the video played (0..1). */
    public void onPlayerProgress(Context context, double progress) {
        if (progress >= 0.25) {
            track("first_quartile");
        }
        if (progress >= 0.5) {
            track("midpoint");
        }
        if (progress >= 0.75) {
            track("third_quartile");
        }
    }
}
