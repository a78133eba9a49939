/*
 * Fetches the current user's app requests from the Graph API edge me/apprequests with a GET. The
 * request list is handed to a social callback on the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public final class GameRequests extends GraphRequest {

    public GameRequests(Token token) {
        super(token, "me/apprequests");
    }

    public void execute(final MRGSSocial.GameRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(final MRGSMap response) {
                final MRGSList requests = getRequestsFromResponse(response);
                // GraphRequest calls back from its background task, so both the success and the
                // error outcome are posted again to the UI thread.
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(requests));
            }

            @Override
            public void onError(final MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    private MRGSList getRequestsFromResponse(MRGSMap response) {
        // A null response, or one without a data entry, yields an empty list rather than null.
        if (response != null) {
            MRGSList data = (MRGSList) response.get("data");
            return data != null ? data : new MRGSList();
        } else {
            return new MRGSList();
        }
    }
}
