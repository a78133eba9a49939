/*
 * Downloads a Facebook profile picture and decodes it into a Bitmap. The URL is fixed at
 * construction from FacebookUtils. execute runs the download as a background task and reports to
 * the callback, and executeRequest folds every outcome into a pair holding either a bitmap or an
 * error.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

public final class AvatarRequest {
    private final String path;


    /**
     * Uses the unsized picture URL. The other constructor passes width and height, and 0 for both
     * also means unsized.
     */
    public AvatarRequest(String fbId, boolean isGameLogin) {
        this.path = FacebookUtils.getAvatarUrl(fbId, isGameLogin);
    }

    public AvatarRequest(String fbId, int width, int height, boolean isGameLogin) {
        this.path = FacebookUtils.getAvatarUrl(fbId, width, height, isGameLogin);
    }

    public String getAvatarUrl() {
        return path;
    }

    public void execute(final MRGSAvatarCallback callback) {
        // The callback is invoked from inside the background task, so callers that touch views
        // must switch threads themselves.
        ThreadUtils.invokeInBackground(() -> {
            MRGSPair<Bitmap, MRGSError> pair = executeRequest();
            if (pair.second != null) {
                callback.onError(pair.second);
            } else if (pair.first != null) {
                callback.onSuccess(pair.first);
            } else {
                callback.onError(AuthErrors.apiError("Can not decode response"));
            }
        });
    }

    private MRGSPair<Bitmap, MRGSError> executeRequest() {
        // Checks reachability first, so an offline device fails at once with a no-connection error
        // and no request is made.
        if (MRGSDevice.getInstance().getReachability() > MRGSDevice.NOT_REACHABLE) {
            try {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                final MRGSRestClient client = createRequest();
                // The response body is written into the in-memory stream and decoded only for HTTP
                // 200. A body that is not an image gives a decode error.
                client.setOutputStream(os);
                client.Execute(MRGSRestClient.RequestMethod.GET);
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] data = os.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        return new MRGSPair<>(bitmap, null);
                    }

                    return new MRGSPair<>(null, AuthErrors.apiError("Can not decode bitmap"));
                }
                // Any other status code becomes an error carrying the HTTP code and the client's
                // error message.
                return new MRGSPair<>(null, new MRGSError(client.getResponseCode(), client.getErrorMessage()));

            } catch (Throwable t) {
                // Any throwable is turned into an API error, and an empty message is replaced with
                // a generic text.
                String errorText = t.getMessage();
                if (MRGSStringUtils.isEmpty(errorText)) {
                    errorText = "Unknown error.";
                }
                return new MRGSPair<>(null, AuthErrors.apiError(errorText));
            }
        } else {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient client = new MRGSRestClient(path);
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);
        return client;
    }
}
