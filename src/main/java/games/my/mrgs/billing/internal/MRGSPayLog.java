/*
 * Keeps a rolling log of the payment flow. Each line is also written to MRGSLog at once.
 * sendToServer hands the lines to the transfer manager and empties the buffer.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment flow's log: each line is logged and kept (the last 50); sendToServer sends them
 * with the error that ended a purchase (action "BankPayLog").
 */
public final class MRGSPayLog {
    private static final int MAX_LINES = 50;
    private static final MRGSPayLog instance = new MRGSPayLog();

    private final List<String> lines = new ArrayList<>();

    public static MRGSPayLog instance() {
        return instance;
    }

    public static void log(String tag, String message) {
        instance.add(tag + ": " + message);
    }

    public static void log(String tag, String message, MRGSBillingProduct product) {
        instance.add(tag + ": " + message + (product != null ? " [" + product.getSku() + "]" : ""));
    }

    private synchronized void add(String line) {
        MRGSLog.d("MRGSPayLog " + line);
        lines.add(line);
        // Drops the oldest line once the cap is exceeded. For example, adding a 51st line removes
        // the first, so at most 50 lines remain.
        if (lines.size() > MAX_LINES) {
            lines.remove(0);
        }
    }

    public void sendToServer(String error) {
        final String log;
        // The lines are joined and cleared under the lock. Lines added while the request is queued
        // therefore land in the next batch, neither lost nor sent twice.
        synchronized (this) {
            log = String.join("\n", lines);
            lines.clear();
        }
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest("BankPayLog") {
            {
                // A null error is sent as an empty string, so the "error" field is always present.
                post.put("error", error != null ? error : "");
                post.put("log", log);
            }
        });
    }
}
