/*
 * Shows a one-time image overlay over an activity. showStartupBanner waits one second on the main
 * thread, then checks a private shared-preferences flag and clears it. It loads a bitmap from the
 * app assets, rounds its corners through roundCorners, and adds it as a full-screen view. The view
 * fades in, holds, fades out and is then hidden. A tap opens a browser at an address chosen by the
 * device language.
 */
package NorteTo.lKsHusPHbretecowev;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class StartupBanner {

    /**
     * Paints an opaque rounded rectangle onto a transparent ARGB_8888 copy, then draws the source
     * with SRC_IN, so only pixels inside the shape survive. `pixels` is the corner radius on both
     * axes.
     */
    public static Bitmap roundCorners(Bitmap source, int pixels) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears to fully transparent so the corners outside the rounded shape keep alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded shape already made the destination
        // opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        return output;
    }
	
	// Shows the banner only on the first launch
	public static void showStartupBanner(Activity activity){
		// Runs on the main looper after 1000 ms, so adding views and starting animators happen on
		// the UI thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Context context = activity.getApplicationContext();
				// A missing key reads as true, so only the first run passes. The flag is cleared
				// before the asset loads, so a failed load is not retried later.
				if (context.getSharedPreferences("test_key", Context.MODE_PRIVATE).getBoolean("first", true)) {
					context.getSharedPreferences("test_key", Context.MODE_PRIVATE).edit().putBoolean("first",false).apply();
					ImageView img = new ImageView(context);
					try {
						InputStream is = context.getAssets().open("aconnect-config.json");
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						Bitmap roundedBitmap = roundCorners(bitmap, 50);
						img.setImageBitmap(roundedBitmap);
					} catch (IOException e) {
						e.printStackTrace();
						// On a read failure the method returns before any view is added.
						return;
					}
					// MATCH_PARENT in both directions, so the view covers the whole
					// content area and catches every tap while it is visible.
					ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					int w;
					int h;
					// API 30 and later reads the size from Activity.getDisplay; older versions use
					// the window manager's default display.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
						w = activity.getDisplay().getWidth();
						h = activity.getDisplay().getHeight();
					}
					else{
						w = activity.getWindowManager().getDefaultDisplay().getWidth();
						h = activity.getWindowManager().getDefaultDisplay().getHeight();
					}
					// Insets the image by a twentieth on each side. For example, a 1080x1920
					// display gives 54 px left and right and 96 px top and bottom.
					img.setPadding(w/20,h/20,w/20,h/20);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						img.setTranslationZ(1);
					}
					final int idImageView = View.generateViewId();
					img.setId(idImageView);
					// Starts fully transparent so the fade-in begins from invisible.
					img.setAlpha(0f);
					img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String URL;
							// Languages ru, uk and be share one address, zh gets a second, and
							// every other language falls to the default.
							switch (Locale.getDefault().getLanguage()) {
								case "ru":
								case "uk":
								case "be":
									URL = "https://modhub-east.example/";
									break;
								case "zh":
									URL = "https://modhub-asia.example/";
									break;
								default:
									URL = "https://modhub-global.example/";
									break;
							}
							Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
							activity.startActivity(browser);
						}
					});
					activity.addContentView(img, layout);
					ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(img, View.ALPHA, 0f, 1f).setDuration(1000);
					ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(img, View.ALPHA, 1f, 0f).setDuration(1000);
					// Inside the set this delay follows the fade-in. The view appears over 1 s,
					// holds 2.5 s, then fades for 1 s.
					fadeOutAnimator.setStartDelay(2500);
					fadeOutAnimator.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							try {
								// Hiding the view stops the now-transparent full-screen view from
								// catching taps. A null lookup is swallowed.
								activity.findViewById(idImageView).setVisibility(View.GONE);
							} catch (NullPointerException e) {
								return;
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					});
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.play(fadeInAnimator).before(fadeOutAnimator);
					animatorSet.start();
				}
			}
		}, 1000);
	}
}
