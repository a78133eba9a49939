/* Stand-in for the Facebook SDK (com.facebook; one stand-in shared by all its callers, the served facebook artifacts are not used): a client of the Graph API stand-in on this machine. */
package com.facebook;

/** An error that the Graph API answered with. */
public class FacebookRequestError {
    private final int mErrorCode;
    private final String mErrorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + mErrorCode + ", errorMessage: " + mErrorMessage + "}";
    }
}
