/*
 * Builds and runs Graph API calls authorised by a Token. The constructor stores the token, adds it
 * as the access_token query parameter, and splits the path into encoded segments. Subclasses may
 * add more path parts and parameters before calling execute. execute builds the full URL and makes
 * the HTTP call as a background task. It screens out transport, HTTP and in-body errors, then
 * parses the body as a JSON object or list and reports to the matching callback from that task.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GraphRequest {
    public static final String DEFAULT_URL = "https://graph.facebook.com";
    public static final String GAME_URL = "https://graph.fb.gg";
    public static final String GRAPH_API_VERSION = "v19.0";
    public static final int ERROR_API = 4;
    private final LinkedList<String> pathComponents = new LinkedList<>();
    private final LinkedList<MRGSPair<String, String>> params = new LinkedList<>();

    /**
     * The token also decides the host: its isGameLogin flag selects the gaming host when the URL
     * is put together.
     */
    protected final Token token;

    public GraphRequest(Token token, String path) {
        this.token = token;
        // access_token is always the first query parameter, because params keeps insertion order.
        addParam("access_token", token.getAccessToken());
        addPath(path);
    }

    /** The Graph API host; the property points it at a stand-in. */
    public static String getHost(boolean isGameLogin) {
        return System.getProperty("zbs.facebook.graph.url", isGameLogin ? GAME_URL : DEFAULT_URL);
    }

    protected void addPath(String path) {
        try {
            // Each '/'-separated segment is encoded as its own component. createGraphPath inserts
            // '/' between components.
            for (String segment : path.split("/")) {
                // For example, "me/apprequests" yields the components "me" and "apprequests". A
                // space inside a segment would be encoded as '+'.
                pathComponents.add(URLEncoder.encode(segment, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    protected void addParam(String key, String value) {
        try {
            // Both key and value are form-encoded, so an '&' or '=' inside them cannot split the
            // query string.
            params.add(new MRGSPair<>(URLEncoder.encode(key, "UTF-8"),
                    URLEncoder.encode(value, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    private String createGraphPath() {
        // Host and version are added in front when the URL is built. For example, with no host
        // override and a token that is not a game login, the path me/apprequests yields
        // DEFAULT_URL/v19.0/me/apprequests?access_token=<token>.
        List<String> parts = new ArrayList<>(pathComponents.size() + 1);
        parts.add(getHost(token.isGameLogin()));
        parts.add(GRAPH_API_VERSION);
        parts.addAll(pathComponents);
        return MRGSStringUtils.join(parts, "/") + joinParams();
    }

    private String joinParams() {
        if (params.isEmpty()) {
            return "";
        }
        // Pairs are joined as key=value with '&' between them and no trailing '&'. For example,
        // one parameter gives "?access_token=abc".
        StringBuilder sb = new StringBuilder("?");
        Iterator<MRGSPair<String, String>> it = params.iterator();
        while (it.hasNext()) {
            MRGSPair<String, String> pair = it.next();
            sb.append(String.format(Locale.US, "%s=%s", pair.first, pair.second));
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient client = new MRGSRestClient(createGraphPath());
        client.setConnectionTimeout(5000);
        client.setSocketTimeout(5000);
        return client;
    }

    public void execute(final RequestMapCallback callback, final MRGSRestClient.RequestMethod method) {
        // The callback is invoked from the background task. A successful HTTP exchange whose body
        // does not parse as a JSON object is reported as error code -1.
        ThreadUtils.invokeInBackground(() -> {
            MRGSPair<String, MRGSError> pair = executeRequest(method);
            if (pair.second != null) {
                callback.onError(pair.second);
            } else {
                Optional<MRGSMap> mapOptional = parseObjectResponse(pair.first);
                if (mapOptional.isPresent()) {
                    callback.onSuccess(mapOptional.get());
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    public void execute(final RequestListCallback callback, final MRGSRestClient.RequestMethod method) {
        // Same flow as the object variant, except the body must parse as a JSON list.
        ThreadUtils.invokeInBackground(() -> {
            MRGSPair<String, MRGSError> pair = executeRequest(method);
            if (pair.second != null) {
                callback.onError(pair.second);
            } else {
                Optional<MRGSList> listOptional = parseListResponse(pair.first);
                if (listOptional.isPresent()) {
                    callback.onSuccess(listOptional.get());
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod method) {
        // An offline device gets a no-connection error without any network call.
        if (MRGSDevice.getInstance().getReachability() > MRGSDevice.NOT_REACHABLE) {
            try {
                final MRGSRestClient client = createRequest();
                client.Execute(method);
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String data = client.getResponse();
                    // Even an HTTP 200 fails when the body is empty, or when it parses as a map
                    // holding an error key. Data is passed on only after both checks.
                    if (MRGSStringUtils.isEmpty(data)) {
                        return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                    } else {
                        Optional<MRGSError> errorOptional = tryParseAsError(data);
                        if (errorOptional.isPresent()) {
                            return new MRGSPair<>(null, errorOptional.get());
                        }
                        return new MRGSPair<>(data, null);
                    }
                } else {
                    // Timeouts are checked before the generic case, so they get their own error
                    // instead of the HTTP status code.
                    if (client.isTimeout()) {
                        return new MRGSPair<>(null, AuthErrors.timeoutError());
                    }
                    return new MRGSPair<>(null, new MRGSError(client.getResponseCode(),
                            "HTTP Response error."));
                }
            } catch (Throwable t) {
                // Any throwable becomes an API error, and an empty message is replaced with a
                // generic text.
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

    private Optional<MRGSError> tryParseAsError(String data) {
        // When the body does not parse as a map, this gives null and the data is treated as not
        // being an error.
        MRGSMap json = MRGSJson.mapWithString(data);
        if (json != null && json.containsKey("error")) {
            return Optional.of(AuthErrors.apiError((String) json.get("error")));
        }
        return Optional.empty();
    }

    private Optional<MRGSMap> parseObjectResponse(String data) {
        // Returns an empty Optional when the body does not parse as a map, and execute turns that
        // into a decode error.
        return Optional.ofNullable(MRGSJson.mapWithString(data));
    }

    private Optional<MRGSList> parseListResponse(String data) {
        return Optional.ofNullable(MRGSJson.listWithString(data));
    }

    public interface RequestMapCallback {
        void onSuccess(MRGSMap response);

        void onError(MRGSError error);
    }

    public interface RequestListCallback {
        void onSuccess(MRGSList response);

        void onError(MRGSError error);
    }
}
