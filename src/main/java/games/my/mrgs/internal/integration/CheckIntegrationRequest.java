package games.my.mrgs.internal.integration;

import games.my.mrgs.internal.MRGSRequest;

/**
 * The integration check sent to the server (action "checkIntegration"); modules add their
 * values to it.
 */
public final class CheckIntegrationRequest extends MRGSRequest {

    CheckIntegrationRequest() {
        super("checkIntegration");
    }

    public void addPostParam(String key, Object value) {
        post.put(key, value);
    }
}
