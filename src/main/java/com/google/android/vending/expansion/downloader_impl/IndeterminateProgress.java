/*
 * Shows a centred indeterminate spinner over an activity's window and removes it again. start and
 * stop both post their work to the UI thread, so callers may use any thread. The work then runs in
 * the order it was posted.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicReference;

class IndeterminateProgress {

    private final Activity mActivity;
    /**
     * Holds the overlay currently shown, or null when none is.
     */
    private final AtomicReference<View> mView;

    public IndeterminateProgress(final Activity a) {
        mActivity = a;
        mView = new AtomicReference<View>();
    }

    public void start() {
        mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // A second start while the spinner is showing does nothing, so only one overlay is
                // ever added.
                if (mView.get() == null) {

                    ProgressBar pb = new ProgressBar(mActivity);
                    pb.setIndeterminate(true);
                    LinearLayout ll = new LinearLayout(mActivity);
                    ll.setGravity(Gravity.CENTER);
                    ll.addView(pb);

                    mActivity.getWindow().addContentView(ll, mActivity.getWindow().getAttributes());
                    mView.set(ll);
                }
            }
		});
    }

    public void stop() {
        mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
                // Clearing the reference as it is read makes a repeated stop a no-op and lets a
                // later start add a fresh overlay.
                View view = mView.getAndSet(null);

                if (view != null) {
                    ViewParent parent = view.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                }
            }
		});
    }
}
