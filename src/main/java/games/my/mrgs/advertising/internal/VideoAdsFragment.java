/*
 * Builds a full-screen, frameless dialog for a video ad. Lifecycle steps, back press and taps on
 * the video, end card, mute and close buttons go to a VideoAdsController made from the fragment's
 * arguments. The views are stacked in a FrameLayout: the SurfaceView at the bottom, the end card
 * over it, the mute button at the top start, the close button at the top end and a countdown bar
 * at the bottom. All but the surface start hidden. showVideoAdFromPath creates the MediaPlayer and
 * sends its events to the controller; onPause pauses it and onDestroy releases it.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;

import java.io.IOException;

/**
 * The full-screen dialog of a video ad: the video (a MediaPlayer on a surface), the mute button,
 * the close button with its countdown, and the end card image shown when the video is over;
 * VideoAdsController drives it.
 */
public class VideoAdsFragment extends DialogFragment {
    private VideoAdsController controller;
    private SurfaceView videoView;
    private ImageView imageBanner;
    private Button muteButton;
    private Button closeButton;
    private ProgressBar closeProgress;
    /**
     * Null until showVideoAdFromPath runs, and again after onDestroy; the pause code and the
     * surface callback check for null.
     */
    private MediaPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // It is made before the dialog and the views because the back override and every click
        // listener call it.
        controller = new VideoAdsController(this, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(Color.BLACK);
        videoView = new SurfaceView(getActivity());
        videoView.setOnClickListener(v -> controller.onVideoTouch());
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageBanner = new ImageView(getActivity());
        imageBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageBanner.setVisibility(View.GONE);
        imageBanner.setOnClickListener(v -> controller.onImageClick());
        // It is added after the surface, so once showImageBanner makes it visible it covers the
        // video; hideVideoView also removes the surface.
        root.addView(imageBanner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        muteButton = new Button(getActivity());
        muteButton.setVisibility(View.GONE);
        muteButton.setOnClickListener(v -> controller.onMuteButtonClick());
        root.addView(muteButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        closeButton = new Button(getActivity());
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(v -> controller.onCloseButtonClick());
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        closeProgress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, setCloseButtonProgress takes a percentage: 75 fills three
        // quarters of the bar.
        closeProgress.setMax(100);
        closeProgress.setVisibility(View.GONE);
        root.addView(closeProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        controller.onViewCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    public void onPause() {
        controller.onPause();
        // Only a playing player is paused, and the controller is told first. Nothing here restarts
        // playback on resume, because onResume only calls the controller.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // release frees the player's native resources. Setting the field to null keeps the surface
        // callback from giving a display to a released player.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public Button getMuteButton() {
        return muteButton;
    }

    public ProgressBar getCloseProgress() {
        return closeProgress;
    }

    public SurfaceView getVideoView() {
        return videoView;
    }

    public ImageView getImageBanner() {
        return imageBanner;
    }

    /** Plays the file; the controller hears the player (prepared, completed, error). */
    public void showVideoAdFromPath(String path) {
        player = new MediaPlayer();
        // The listeners are set before prepareAsync, so the controller hears onVideoPrepared when
        // preparation ends, or onVideoError if it fails.
        player.setOnPreparedListener(controller::onVideoPrepared);
        player.setOnCompletionListener(controller::onVideoComplete);
        player.setOnErrorListener(controller::onVideoError);
        // The player gets its display only when surfaceCreated runs on this callback, which may
        // come after preparation has begun.
        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            MRGSLog.d("VideoAdsFragment can't play " + path + ": " + e);
            controller.onVideoError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The sound is off: the button turns it on. */
    public void showMutedButton() {
        muteButton.setText("Sound on");
    }

    /** The sound is on: the button turns it off. */
    public void showUnmutedButton() {
        muteButton.setText("Sound off");
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    public void hideMuteButton() {
        muteButton.setVisibility(View.GONE);
    }

    public void showImageAdDrawable(BitmapDrawable drawable) {
        // This only sets the picture; the end card stays hidden until showImageBanner.
        imageBanner.setImageDrawable(drawable);
    }

    /** The end card. */
    public void showImageBanner() {
        imageBanner.setVisibility(View.VISIBLE);
    }

    public void hideVideoView() {
        videoView.setVisibility(View.GONE);
    }

    public void showCloseButton() {
        // The button and its bar appear together; setCloseButtonBackground later hides only the
        // bar and sets the text to Close.
        closeButton.setVisibility(View.VISIBLE);
        closeProgress.setVisibility(View.VISIBLE);
    }

    /** The countdown is over: the button closes. */
    public void setCloseButtonBackground() {
        closeButton.setText("Close");
        closeProgress.setVisibility(View.GONE);
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }
}
