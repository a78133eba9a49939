/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.Response;

import java.util.List;

public class GetScoresResponse extends Response {
    private final List<Score> mScores;

    public GetScoresResponse(ErrorCode error, List<Score> scores) {
        super(error);
        mScores = scores;
    }

    public int getNumScores() {
        return mScores == null ? 0 : mScores.size();
    }

    public List<Score> getScores() {
        return mScores;
    }
}
