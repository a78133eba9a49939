/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.Response;

public class GetPlayerScoreResponse extends Response {
    private final long mScoreValue;
    private final int mRank;

    public GetPlayerScoreResponse(ErrorCode error, long scoreValue, int rank) {
        super(error);
        mScoreValue = scoreValue;
        mRank = rank;
    }

    public long getScoreValue() {
        return mScoreValue;
    }

    public int getRank() {
        return mRank;
    }
}
