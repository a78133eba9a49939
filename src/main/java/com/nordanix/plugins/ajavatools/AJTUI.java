/*
 * Puts player-facing UI over the activity the platform environment reports as current: toasts, a
 * delayed full-screen spinner, lookups of the app's string and string-array resources by name, and
 * modal dialogs. Every UI action goes through Common.runOnUIThread, so callers on any thread get
 * their work done on the main thread, and the spinner's two fields are touched only there. All
 * dialogs share a listener built by reporter, which forwards the clicked button id or list index
 * to the AlertCallback and, for the exit prompt alone, then runs the exit action given at
 * construction.
 */
package com.nordanix.plugins.ajavatools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nordanix.plugins.ajavatools.util.Common;

/**
 * Toasts, the spinner, string lookups and dialogs, shown over the current activity. Each dialog
 * reports the id of the chosen button (DialogInterface.BUTTON_*) to its callback.
 */
public class AJTUI {
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    /**
     * Run after the player accepts the exit prompt, once the callback has been told.
     */
    private final Runnable mExitApp;
    /**
     * Spinner edge in pixels: an eighth of the shorter screen side, e.g. 1080x1920 gives 1080 / 8
     * = 135.
     */
    private final int mSpinnerSize;
    /**
     * Handler on the main looper that holds the delayed spinner, so removeCallbacks can cancel it
     * before it shows.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Spinner runnable posted but not yet run; null when none is waiting.
     */
    private Runnable mPendingProgress;
    /**
     * Overlay currently added to the activity; null when no spinner is shown.
     */
    private FrameLayout mProgress;

    public AJTUI(AJavaToolsPlatformEnvironment platformEnvironment, Runnable exitApp, int screenWidth,
            int screenHeight) {
        mPlatformEnvironment = platformEnvironment;
        mExitApp = exitApp;
        mSpinnerSize = Math.min(screenWidth, screenHeight) / 8;
    }

    public void showToast(final String text) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Shows a centred spinner over the activity after delay ms, unless stopped before. */
    public void startIndeterminateProgress(final int delay) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Cancels any waiting or visible spinner first, so repeated calls restart the
                // delay and never stack two overlays.
                stopProgress();
                mPendingProgress = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the view is built, so a later stop only has the view left
                        // to remove.
                        mPendingProgress = null;
                        Activity activity = activity();
                        // A full-size FrameLayout holds the bar centred at mSpinnerSize square and
                        // covers the whole content area.
                        mProgress = new FrameLayout(activity);
                        mProgress.addView(new ProgressBar(activity),
                                new FrameLayout.LayoutParams(mSpinnerSize, mSpinnerSize, Gravity.CENTER));
                        activity.addContentView(mProgress, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                };
                // Even a delay of 0 goes through the handler, so the spinner appears on a later
                // pass of the main loop, never inside this call.
                mHandler.postDelayed(mPendingProgress, delay);
            }
        });
    }

    public void stopIndeterminateProgress() {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                stopProgress();
            }
        });
    }

    /** The app's string of that name formatted with the parameters; null when there is none. */
    public String getString(String name, String[] parameters) {
        Resources res = activity().getResources();
        // getIdentifier gives 0 when the app's package has no resource of that name and type; that
        // is the null case.
        int id = res.getIdentifier(name, "string", activity().getPackageName());
        if (id == 0) {
            return null;
        }
        // Parameters fill the string's format placeholders, e.g. "Level %1$s" with {"3"} gives
        // "Level 3"; null parameters return the text as stored.
        return parameters != null ? res.getString(id, (Object[]) parameters) : res.getString(id);
    }

    /** The app's string array of that name, each item formatted with the parameters. */
    public String[] getStringArray(String name, String[] parameters) {
        Resources res = activity().getResources();
        int id = res.getIdentifier(name, "array", activity().getPackageName());
        if (id == 0) {
            return null;
        }
        String[] ret = res.getStringArray(id);
        if (parameters != null) {
            for (int i = 0; i < ret.length; i++) {
                // Each item is formatted with the same full parameter list, so each may use any of
                // them.
                ret[i] = String.format(ret[i], (Object[]) parameters);
            }
        }
        return ret;
    }

    /** An alert with the buttons whose labels are not null. */
    public void showAlert(final AlertCallback callback, final String title, final String message,
            final String yesLabel, final String noLabel, final String neutralLabel) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // One listener serves every button; the id it receives tells the callback which
                // was pressed.
                DialogInterface.OnClickListener report = reporter(callback, false);
                AlertDialog.Builder b = new AlertDialog.Builder(activity())
                        .setTitle(title).setMessage(message).setCancelable(false);
                if (yesLabel != null) {
                    b.setPositiveButton(yesLabel, report);
                }
                if (noLabel != null) {
                    b.setNegativeButton(noLabel, report);
                }
                if (neutralLabel != null) {
                    b.setNeutralButton(neutralLabel, report);
                }
                b.show();
            }
        });
    }

    /** Asks the player to turn on local notifications. */
    public void showNotificationPrompt(AlertCallback callback) {
        // All four texts come from app resources; a missing one is null, and a null yes or no
        // label leaves that button out.
        showAlert(callback, getString("ajt_notification_prompt_title", null),
                getString("ajt_notification_prompt_message", null),
                getString("ajt_notification_prompt_yes", null), getString("ajt_notification_prompt_no", null), null);
    }

    /** Asks the player whether to exit; "yes" exits the app after the callback. */
    public void showExitPrompt(final AlertCallback callback) {
        // Strings are looked up on the caller's thread before posting, against the activity
        // current at call time.
        final String title = getString("ajt_exit_prompt_title", null);
        final String message = getString("ajt_exit_prompt_message", null);
        final String yes = getString("ajt_exit_prompt_yes", null);
        final String no = getString("ajt_exit_prompt_no", null);
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // true makes the positive button run the exit action after the callback returns.
                DialogInterface.OnClickListener report = reporter(callback, true);
                new AlertDialog.Builder(activity()).setTitle(title).setMessage(message).setCancelable(false)
                        .setPositiveButton(yes, report).setNegativeButton(no, report).show();
            }
        });
    }

    /** Lists the cast devices; reports the index chosen, or BUTTON_NEGATIVE. */
    public void showCastChooserDialog(final AlertCallback callback, final String caption,
            final String noDevicesMessage, final String[] deviceNames) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener report = reporter(callback, false);
                AlertDialog.Builder b = new AlertDialog.Builder(activity()).setTitle(caption)
                        .setCancelable(false).setNegativeButton(android.R.string.cancel, report);
                // With no names the dialog shows the message and only Cancel; otherwise tapping a
                // row reports its index, 0 for the first, which cannot clash with BUTTON_NEGATIVE,
                // -2.
                if (deviceNames == null || deviceNames.length == 0) {
                    b.setMessage(noDevicesMessage);
                } else {
                    b.setItems(deviceNames, report);
                }
                b.show();
            }
        });
    }

    /** The controller of the device being cast to; reports BUTTON_POSITIVE for stop. */
    public void showCastControllerDialog(final AlertCallback callback, final String caption,
            final String stopText) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener report = reporter(callback, false);
                // Stop reports BUTTON_POSITIVE, -1, and Cancel BUTTON_NEGATIVE, -2.
                new AlertDialog.Builder(activity()).setTitle(caption).setCancelable(false)
                        .setPositiveButton(stopText, report)
                        .setNegativeButton(android.R.string.cancel, report).show();
            }
        });
    }

    private DialogInterface.OnClickListener reporter(final AlertCallback callback, final boolean exitOnYes) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback is told first, so it runs even when the app exits right after.
                callback.onAlertButtonClicked(which);
                if (exitOnYes && which == DialogInterface.BUTTON_POSITIVE) {
                    mExitApp.run();
                }
            }
        };
    }

    private void stopProgress() {
        if (mPendingProgress != null) {
            // Removing the callback stops a spinner that has not yet appeared.
            mHandler.removeCallbacks(mPendingProgress);
            mPendingProgress = null;
        }
        // The overlay is detached from the parent addContentView gave it, then forgotten, so a
        // second stop does nothing.
        if (mProgress != null) {
            ((ViewGroup) mProgress.getParent()).removeView(mProgress);
            mProgress = null;
        }
    }

    private Activity activity() {
        // Read on each use rather than kept, so every call targets the activity in front at that
        // moment.
        return mPlatformEnvironment.getCurrentActivity();
    }
}
