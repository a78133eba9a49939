/*
 * Builds a full-screen, frameless dialog for a playable ad and passes each lifecycle step, back
 * press and close tap to a PlayableAdsController made from the fragment's arguments. The views are
 * built in code and stacked in a FrameLayout: the WebView at the bottom, the background image over
 * it, then a centred spinner, the close button at the top end and a horizontal countdown bar along
 * the bottom. The controller calls the public show, hide and set methods to move between states.
 * The views exist only after onCreateView, so those calls belong after onViewCreated.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;

/**
 * The full-screen dialog of a playable ad in PlayableAdsActivity: the page in a WebView, its
 * background image while it loads, a progress bar, and the close button with its countdown;
 * PlayableAdsController drives it.
 */
public class PlayableAdsFragment extends DialogFragment {
    private PlayableAdsController controller;
    private WebView webView;
    private ImageView background;
    private ProgressBar progressBar;
    private Button closeButton;
    private ProgressBar closeProgress;

    public static PlayableAdsFragment newFragmentInstance() {
        return new PlayableAdsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The controller is made here, before onCreateDialog and onCreateView, because the
        // back-press override and the close button's listener both call it.
        controller = new PlayableAdsController(this, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed without calling super gives the back key to the controller, so
        // the dialog no longer cancels itself on back.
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
        webView = new WebView(getActivity());
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // It is added after the WebView, so while visible it covers the page; hideImageBackground
        // reveals the page.
        background = new ImageView(getActivity());
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(getActivity());
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        closeButton = new Button(getActivity());
        closeButton.setOnClickListener(v -> controller.onCloseButtonClick());
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        closeProgress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, setCloseButtonProgress takes a percentage: 40 fills two fifths of
        // the bar.
        closeProgress.setMax(100);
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
        // The controller hears the pause before the fragment's own onPause runs, the reverse of
        // the order in onResume.
        controller.onPause();
        super.onPause();
    }

    public WebView getWebView() {
        return webView;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public ProgressBar getCloseProgress() {
        return closeProgress;
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void showCloseButton() {
        // The button and its countdown bar appear and disappear together; setCloseButtonBackground
        // later hides only the bar.
        closeButton.setVisibility(View.VISIBLE);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
        closeProgress.setVisibility(View.GONE);
    }

    public void showImageBackground(BitmapDrawable drawable) {
        background.setImageDrawable(drawable);
        background.setVisibility(View.VISIBLE);
    }

    public void hideImageBackground() {
        background.setVisibility(View.GONE);
    }

    public void showAdsFromFilePath(String path) {
        webView.loadUrl("file://" + path);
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
