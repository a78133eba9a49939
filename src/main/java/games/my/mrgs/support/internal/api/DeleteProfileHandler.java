/*
 * Parses the server answer to an account deletion request and reports to
 * SupportApiResultListener.onRequestAccountDeletion. Success is reported as a ticket with a null
 * error, and each failure as a null ticket with an MRGSError. The codes are UNKNOWN_ERROR for
 * server and parse problems and NETWORK_ERROR for transport failures.
 */
package games.my.mrgs.support.internal.api;

import static games.my.mrgs.support.MRGSMyGamesSupport.NETWORK_ERROR;
import static games.my.mrgs.support.MRGSMyGamesSupport.UNKNOWN_ERROR;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.internal.MyGamesSupportTicketImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteProfileHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    public static final String ACTION_LOCALE = "deleteProfile";
    public static final String ACTION_REMOTE = "support_deleteProfile";

    public final SupportApiResultListener resultListener;

    public DeleteProfileHandler(SupportApiResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void uploadFinished(String answer, MRGSMap result) {
        MRGSMap json = MRGSJson.mapWithString(answer);

        // If the answer does not parse into a map or has no "action" key, this method returns
        // without calling the listener at all.
        if (json != null && json.valueForKey("action") != null) {
            final MRGSMap response = (MRGSMap) json.get("response");
            if (response != null && !response.isEmpty()) {
                // An "error" key takes precedence over any ticket in the same response; a null or
                // empty error text is replaced by "Unknown error." before being reported.
                if (response.containsKey("error")) {
                    String errorString = (String) response.get("error");
                    errorString = MRGSStringUtils.isEmpty(errorString) ? "Unknown error." : errorString;
                    onFailure(UNKNOWN_ERROR, errorString);
                } else {
                    MRGSMap ticketJson = (MRGSMap) response.get("ticket");
                    if (ticketJson != null && !ticketJson.isEmpty()) {
                        try {
                            // The ticket map is wrapped in a JSONObject because
                            // MyGamesSupportTicketImpl.from takes JSON; a JSONException from that
                            // step becomes UNKNOWN_ERROR carrying the exception text.
                            JSONObject js = new JSONObject(ticketJson);
                            MRGSMyGamesSupportTicket ticket = MyGamesSupportTicketImpl.from(js);
                            MRGSLog.d("MRGSMyGamesSupport#deleteProfile - ticket was created: " + ticket);
                            resultListener.onRequestAccountDeletion(ticket, null);
                        } catch (JSONException e) {
                            onFailure(UNKNOWN_ERROR, "Could not parse json: " + e);
                        }
                    } else {
                        // Reached when the response has no error but its "ticket" entry is missing
                        // or empty.
                        onFailure(UNKNOWN_ERROR, "response is empty");
                    }
                }
            } else {
                onFailure(UNKNOWN_ERROR, "response is null");
            }
        }
    }

    /**
     * Shared failure path: logs the reason and reports a null ticket with an MRGSError built from
     * the given code and reason.
     */
    private void onFailure(int errorCode, @NonNull String failReason) {
        MRGSLog.d("MRGSMyGamesSupport#deleteProfile failed: " + failReason);
        resultListener.onRequestAccountDeletion(null, new MRGSError(errorCode, failReason));
    }

    @Override
    public void uploadFailed(MRGSMap result, String error, @Nullable MRGSMap sendingParams) {
        MRGSLog.d("MRGSMyGamesSupport#deleteProfile failed: " + error);
        // Transport failures always report NETWORK_ERROR with a fixed message. error appears
        // only in the log.
        resultListener.onRequestAccountDeletion(null, new MRGSError(NETWORK_ERROR, "Request error."));
    }
}
