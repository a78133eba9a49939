/*
 * Makes one blocking HTTP request with HttpURLConnection. The URL is resolved through the
 * HostProvider when Execute runs. Execute stores the status code, the status message and the body,
 * either as UTF-8 text or streamed into a stream the caller supplies. The getters read those
 * results, so they mean something only after Execute returns.
 */
package games.my.mrgs.internal;

import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One blocking HTTP call to a URL: Execute, then read the code and the answer.
 */
public class MRGSRestClient {
    public enum RequestMethod {
        GET, POST
    }

    private final String url;
    private final HostProvider hostProvider;
    /**
     * Both timeouts are in milliseconds, default to 30 seconds and must be set before Execute.
     */
    private int connectionTimeout = 30000;
    private int socketTimeout = 30000;
    private OutputStream outputStream;
    private int responseCode;
    private String response;
    private String errorMessage;
    private boolean timeout;

    public MRGSRestClient(String url) {
        this(url, HostProvider.getInstance());
    }

    public MRGSRestClient(String url, HostProvider hostProvider) {
        this.url = url;
        this.hostProvider = hostProvider;
    }

    public void setConnectionTimeout(int ms) {
        connectionTimeout = ms;
    }

    public void setSocketTimeout(int ms) {
        socketTimeout = ms;
    }

    /** The answer's bytes go to this stream instead of getResponse(). */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /** Sends the request; a failure to connect leaves code 0 and the reason in getErrorMessage(). */
    public void Execute(RequestMethod method) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(hostProvider.resolve(url)).openConnection();
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestMethod(method.name());
            // setDoOutput makes the connection send a request body, and closing the output stream
            // at once makes that body empty.
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            // HttpURLConnection throws from getInputStream for codes of 400 and up, so the error
            // stream is read instead; it can be null when the server sent no body, which the null
            // check allows for.
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            OutputStream out = outputStream != null ? outputStream : new ByteArrayOutputStream();
            if (in != null) {
                MRGSStreamUtils.copy(in, out);
                in.close();
            }
            // When the caller gave a stream, the bytes exist only in that stream and getResponse
            // is not set from this call.
            if (outputStream == null) {
                response = new String(((ByteArrayOutputStream) out).toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (SocketTimeoutException e) {
            // A timeout also raises the timeout flag; both failure branches leave code 0 with the
            // exception's text as the error message.
            timeout = true;
            responseCode = 0;
            errorMessage = e.toString();
        } catch (IOException e) {
            responseCode = 0;
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
