/*
 * Fetches a user's profile from the MRGS auth endpoint and hands it to an authentication callback.
 * The constructor builds the full request URL once. getUser runs executeRequest on a background
 * thread, and executeRequest POSTs to that URL through a client made by createRequest. Every
 * outcome is folded into a pair of response body or error, and tryParseAsError turns a successful
 * HTTP reply that carries an "error" key into a failure. getUser then extracts the "user" object
 * and passes it to ParseUtils.parseUser.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.net.HttpURLConnection;

public class UserRequest {

    private static final String J_USER = "user";

    /**
     * The MRGS host is the prefix, and mrgs_id and access_token fill the query. The sandbox and
     * host suffixes each bring their own leading "&". With isSandbox false and host "h", the tail
     * is "access_token=T&host=h".
     */
    private static final String BASE_PATH = "%spub/mygamesauth.php?mrgs_id=%s&access_token=%s%s%s";

    /**
     * Built once in the constructor and reused by every createRequest, so repeated getUser calls
     * hit the same URL.
     */
    private final String path;

    public UserRequest(String identifier,
                       String mruAccessToken,
                       String host,
                       boolean isSandbox) {

        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

        final String sandbox = isSandbox ? "&dev_env=1" : "";
        final String hostParam = "&host=" + host;

        path = String.format(BASE_PATH,

                service.getHost().getMRGSHost(),
                identifier,
                mruAccessToken,
                sandbox,
                hostParam
        );
    }

    /**
     * The callback runs on the background thread, not on the caller's thread. Success needs a
     * non-empty body that has a non-empty "user" object.
     */
    public void getUser(final MRGSAuthentication.UserCallback callback) {
        ThreadUtils.invokeInBackground(() -> {

            final MRGSPair<String, MRGSError> result = executeRequest();

            final String data = result.first;
            if (!MRGSStringUtils.isEmpty(data)) {

                // An unparseable body becomes an empty map, so it ends in the "Can not get user
                // info" error rather than a null dereference.
                MRGSMap json = MRGSJson.mapWithString(data);
                if (json == null) {
                    json = new MRGSMap();
                }

                // The empty default means a missing "user" key also reports an error.
                final MRGSMap userMap = (MRGSMap) json.get(J_USER, new MRGSMap());
                if (userMap == null || userMap.isEmpty()) {
                    callback.onError(AuthErrors.apiError("Can not get user info from request"));
                    return;
                }

                callback.onSuccess(ParseUtils.parseUser(userMap));
            } else {

                if (result.second != null) {
                    callback.onError(result.second);
                }
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest() {

        final int reachability = MRGSDevice.getInstance().getReachability();
        // A reachability of NOT_REACHABLE or less skips the network call and reports no internet
        // connection.
        if (reachability > MRGSDevice.NOT_REACHABLE) {
            try {

                final MRGSRestClient client = createRequest();
                client.Execute(MRGSRestClient.RequestMethod.POST);

                // Only HTTP 200 is read as a body. Other codes become a timeout error or an
                // MRGSError whose code is the HTTP status.
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    final String response = client.getResponse();
                    if (!MRGSStringUtils.isEmpty(response)) {

                        // Check if we get an error
                        final Optional<MRGSError> error = tryParseAsError(response);
                        if (error.isPresent()) {
                            return new MRGSPair<>(null, error.get());
                        }

                        return new MRGSPair<>(response, null);

                    } else {

                        return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                    }
                } else {

                    if (client.isTimeout()) {

                        return new MRGSPair<>(null, AuthErrors.timeoutError());

                    } else {

                        return new MRGSPair<>(null, new MRGSError(client.getResponseCode(), "HTTP Response error"));
                    }
                }
            } catch (Throwable t) {

                // Any throwable from building or executing the client becomes an API error with
                // the exception's message.
                return new MRGSPair<>(null, AuthErrors.apiError(t.getMessage()));
            }
        }

        return new MRGSPair<>(null, AuthErrors.noInternetConnection());
    }

    private MRGSRestClient createRequest() {

        final HostProvider hp = HostProvider.getInstance();

        final MRGSRestClient client = new MRGSRestClient(path, hp);

        // 30000 ms, which is 30 seconds, for both the connect and socket timeouts.
        client.setConnectionTimeout(30000);
        client.setSocketTimeout(30000);

        return client;
    }

    private Optional<MRGSError> tryParseAsError(String response) {

        final MRGSMap json = MRGSJson.mapWithString(response);
        final String error = "error";
        if (json != null && json.containsKey(error)) {
            // The value is cast to String. A non-string value would throw, and executeRequest's
            // catch turns that into an API error.
            final String serverError = (String) json.get(error);
            return Optional.of(AuthErrors.apiError(serverError));
        }

        return Optional.empty();
    }

}
