/*
 * Carries the outcome of the COPPA flow as a Bundle through a ResultReceiver, so the flow reports
 * the same way whether or not the dialog was shown. The static senders pack one of two shapes:
 * either a shown flag with a reason name, or an error code with a message. onReceiveResult runs on
 * the main looper's handler, unpacks the Bundle and calls every listener in the shared list. The
 * result code decides which of the two shapes is read.
 */
package games.my.mrgs.coppa.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

import java.util.List;

/**
 * Takes the flow's end (from the dialog, or at once when nothing is shown) on the main thread and
 * tells the listeners.
 */
public final class ResultHandler extends ResultReceiver {
    /**
     * Result codes for the Bundle's shape; any code other than ERROR is read as a result.
     */
    private static final int RESULT = 1;
    private static final int ERROR = 2;
    private static final String KEY_SHOWN = "shown";
    private static final String KEY_REASON = "reason";
    private static final String KEY_CODE = "code";
    private static final String KEY_MESSAGE = "message";

    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    ResultHandler(@NonNull List<MRGSCOPPA.OnShowResultListener> listeners) {
        // Binding to the main looper puts every listener call on the main thread, whichever thread
        // sent the result.
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            if (resultCode == ERROR) {
                listener.onShowError(new MRGSError(data.getInt(KEY_CODE), data.getString(KEY_MESSAGE)));
            } else {
                // The reason travels as its enum name and is rebuilt with valueOf, so the sender
                // and the receiver must use the same enum.
                listener.onShowResult(new MRGSCOPPAShowResult(data.getBoolean(KEY_SHOWN),
                        MRGSCOPPAShowResult.Reason.valueOf(data.getString(KEY_REASON))));
            }
        }
    }

    /**
     * Reports a failure: each listener gets an MRGSError built from the exception's code and
     * message.
     */
    static void sendError(@NonNull ResultHandler handler, @NonNull MRGSCOPPAException error) {
        Bundle data = new Bundle();
        data.putInt(KEY_CODE, error.getCode());
        data.putString(KEY_MESSAGE, error.getMessage());
        handler.send(ERROR, data);
    }

    /** The flow was not shown, for this reason. */
    static void sendResult(@NonNull ResultHandler handler, @NonNull MRGSCOPPAShowResult.Reason reason) {
        send(handler, false, reason);
    }

    /** The flow was shown and ended, for this reason (the dialog's receiver). */
    public static void sendShownResult(ResultReceiver receiver, @NonNull MRGSCOPPAShowResult.Reason reason) {
        send(receiver, true, reason);
    }

    private static void send(ResultReceiver receiver, boolean shown, MRGSCOPPAShowResult.Reason reason) {
        // A null receiver makes the send a no-op, so callers may pass an optional receiver as is.
        if (receiver == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putBoolean(KEY_SHOWN, shown);
        data.putString(KEY_REASON, reason.name());
        receiver.send(RESULT, data);
    }
}
