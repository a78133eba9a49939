/*
 * Stand-in for the Login with Amazon SDK's authorization result (not served): the access token.
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthorizeResult {
    private final String accessToken;

    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
