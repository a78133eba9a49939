/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.player;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.Response;

public class RequestPlayerResponse extends Response {
    private final Player mPlayer;

    public RequestPlayerResponse(ErrorCode error, Player player) {
        super(error);
        mPlayer = player;
    }

    public Player getPlayer() {
        return mPlayer;
    }
}
