/*
 * Stand-in for the Login with Amazon SDK's scope (not served): a scope by its name.
 */
package com.amazon.identity.auth.device.api.authorization;

public class Scope {
    private final String name;

    public Scope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
