/*
 * Stand-in for the Login with Amazon SDK's cancellation of an authorization (not served).
 */
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }
}
