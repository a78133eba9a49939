/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api;

public interface RequestResponse {
    boolean isError();

    ErrorCode getError();
}
