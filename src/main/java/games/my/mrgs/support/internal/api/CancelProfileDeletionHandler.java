/*
 * Receives the transfer manager's result for a cancel-deletion request and reports it to
 * SupportApiResultListener.onCancelAccountDeletion. The ticket id is read back from the request's
 * own POST params rather than from the answer. Every outcome is therefore reported for the id that
 * was sent. The answer is checked in this order: a missing or empty response, an error key, a
 * missing ticket map, and otherwise success.
 */
package games.my.mrgs.support.internal.api;

import static games.my.mrgs.support.MRGSMyGamesSupport.NETWORK_ERROR;
import static games.my.mrgs.support.MRGSMyGamesSupport.TICKET_NOT_FOUND;
import static games.my.mrgs.support.MRGSMyGamesSupport.UNKNOWN_ERROR;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Turns the server's answer to a cancelled deletion into one listener call for the ticket that
 * the request named: no error when the answer has the ticket, else an error.
 */
public final class CancelProfileDeletionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    public static final String ACTION_LOCALE = "cancelProfileDeletion";
    /**
     * This is the action name that MRGSSupportApiImpl sends the cancel request with.
     */
    public static final String ACTION_REMOTE = "support_cancelProfileDeletion";

    private final SupportApiResultListener resultListener;

    public CancelProfileDeletionHandler(SupportApiResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void uploadFinished(String answer, MRGSMap requestData) {
        // Read before the answer is parsed, so every branch below reports the same id.
        long ticketId = ticketId(requestData);
        MRGSMap json = MRGSJson.mapWithString(answer);
        Object response = json != null ? json.get("response") : null;
        // Text that is not JSON, a missing "response" key, a value that is not a map and an empty
        // map all end as UNKNOWN_ERROR.
        if (!(response instanceof MRGSMap) || ((MRGSMap) response).isEmpty()) {
            onFailure(ticketId, UNKNOWN_ERROR, "response is null");
        } else if (((MRGSMap) response).containsKey("error")) {
            // Any value under "error" is turned into text and becomes the failure reason. For
            // example, {"response":{"error":"denied"}} reports UNKNOWN_ERROR with "denied".
            String error = String.valueOf(((MRGSMap) response).get("error"));
            onFailure(ticketId, UNKNOWN_ERROR, MRGSStringUtils.isEmpty(error) ? "Unknown error." : error);
        } else if (!(((MRGSMap) response).get("ticket") instanceof MRGSMap)) {
            // Reached when the response has neither an error nor a ticket map. For example,
            // {"response":{"ok":1}} for ticket 42 reports TICKET_NOT_FOUND with "ticket 42 was not
            // found".
            onFailure(ticketId, TICKET_NOT_FOUND, "ticket " + ticketId + " was not found");
        } else {
            MRGSLog.d("MRGSMyGamesSupport#cancelProfileDeletion - ticket was cancelled: " + ticketId);
            resultListener.onCancelAccountDeletion(ticketId, null);
        }
    }

    @Override
    public void uploadFailed(MRGSMap requestData, String error, @Nullable MRGSMap sendingParams) {
        MRGSLog.d("MRGSMyGamesSupport#cancelProfileDeletion failed: " + error);
        // Transport failures map to NETWORK_ERROR with a fixed message, and the transfer error's
        // text goes only to the log.
        resultListener.onCancelAccountDeletion(ticketId(requestData), new MRGSError(NETWORK_ERROR, "Request error."));
    }

    private void onFailure(long ticketId, int errorCode, String failReason) {
        MRGSLog.d("MRGSMyGamesSupport#cancelProfileDeletion failed: " + failReason);
        resultListener.onCancelAccountDeletion(ticketId, new MRGSError(errorCode, failReason));
    }

    /** The ticket id that the request sent (its POST "ticketId"). */
    private static long ticketId(MRGSMap requestData) {
        // Walks params, then POST, then ticketId, and a null requestData gives null.
        Object id = requestData != null ? requestData.getFromPath("params", "POST", "ticketId") : null;
        // The id may come back as any Number or as text; the text "42" parses to 42.
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(String.valueOf(id));
    }
}
