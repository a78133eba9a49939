/*
 * Hosts the showcase screen in full-screen mode. onCreate inflates the layout and places a new
 * ShowcaseFragment in the content frame, paired with a presenter over the shared MRGSShowcase
 * instance. A main-thread handler reapplies full-screen window mode after creation and after every
 * focus change. On a configuration change, a new fragment and presenter pair is built and
 * committed in place of the old one.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.utils.UiUtils;

public class ShowcaseActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private void settingWindow() {
        // The call runs on the main looper 250 ms later, and each call posts its own task, so
        // rapid focus changes queue several runs.
        handler.postDelayed(() -> UiUtils.applyFullScreenMode(getWindow()), 250L);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, ShowcaseActivity.class);
        // NEW_TASK lets a non-Activity context, such as an application context, start this screen.
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    private void updateFragment() {
        ShowcaseFragment showcaseFragment = ShowcaseFragment.newInstance();
        // The cast needs MRGSShowcase.getInstance() to be an MRGSShowcaseImpl, or it throws
        // ClassCastException.
        ShowcasePresenter.newInstance(showcaseFragment, (MRGSShowcaseImpl) MRGSShowcase.getInstance());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, showcaseFragment, ShowcaseFragment.TAG)
                .commit();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BEHIND takes the orientation of the activity beneath this one in the stack.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);

        settingWindow();

        // The layout is set before the transaction because it supplies R.id.content_frame, the
        // container the fragment is placed in.
        setContentView(R.layout.mrgs_activity_showcase);

        ShowcaseFragment showcaseFragment = ShowcaseFragment.newInstance();
        ShowcasePresenter.newInstance(showcaseFragment, (MRGSShowcaseImpl) MRGSShowcase.getInstance());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, showcaseFragment, ShowcaseFragment.TAG)
                .commit();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        settingWindow();
    }

}
