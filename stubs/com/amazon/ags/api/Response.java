/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api;

/** A plain response: an error code, NONE when the request succeeded. */
public class Response implements RequestResponse {
    private final ErrorCode mError;

    public Response(ErrorCode error) {
        mError = error;
    }

    @Override
    public boolean isError() {
        return mError != ErrorCode.NONE;
    }

    @Override
    public ErrorCode getError() {
        return mError;
    }
}
