/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.Response;

public class SubmitScoreResponse extends Response {
    public SubmitScoreResponse(ErrorCode error) {
        super(error);
    }
}
