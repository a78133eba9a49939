/*
 * Builds a full-screen, frameless dialog that shows a static ad image with a close button.
 * Creation, resume, back press, image taps and close taps go to a StaticAdsController made from
 * the fragment's arguments. The controller sizes the image with positionImageView, fills it with
 * showImageAdDrawable and reveals the close button. None of these may run before onCreateView has
 * built the views.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import games.my.mrgs.advertising.internal.controllers.StaticAdsController;

/** The full-screen dialog of a static ad: the image and its close button; StaticAdsController drives it. */
public class StaticAdsFragment extends DialogFragment {
    private StaticAdsController controller;
    private ImageView imageView;
    private Button closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // It is made before the views because their click listeners and the dialog's back override
        // call it.
        controller = new StaticAdsController(this, getArguments());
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
        imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> controller.onImageClick());
        // The image starts with zero width and height, so it takes no space until
        // positionImageView gives it a size, such as 720 by 1280, centred.
        root.addView(imageView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        closeButton = new Button(getActivity());
        closeButton.setText("Close");
        // It stays hidden until the controller calls showCloseButton; nothing here hides it again.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(v -> controller.onCloseButtonClick());
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        controller.onViewCreated();
    }

    /**
     * Unlike the playable and video dialogs, this one passes no onPause to its controller.
     */
    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void positionImageView(int width, int height) {
        imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    public void showImageAdDrawable(BitmapDrawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }
}
