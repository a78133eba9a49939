/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.ErrorCode;

public class PlayerClient {
    private final AmazonGamesClient mClient;

    public PlayerClient(AmazonGamesClient client) {
        mClient = client;
    }

    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer(Object... userData) {
        if (!mClient.isReady()) {
            return new AGResponseHandle<>(new RequestPlayerResponse(ErrorCode.SERVICE_NOT_READY, null));
        }
        return new AGResponseHandle<>(new RequestPlayerResponse(ErrorCode.NONE, mClient.localPlayer()));
    }
}
