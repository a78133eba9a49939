/*
 * Stand-in for the Login with Amazon SDK's error (not served): a message and a type with its code.
 */
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

    public enum Type {
        ERROR_NETWORK(1),
        ERROR_INVALID_GRANT(2),
        ERROR_SERVER(3);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private final Type type;

    public AuthError(String message, Type type) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AuthError{" + type + ": " + getMessage() + "}";
    }
}
