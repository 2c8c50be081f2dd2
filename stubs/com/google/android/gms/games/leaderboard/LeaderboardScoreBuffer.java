/*
 * Stand-in for com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer (Google Play
 * Games): the scores a load returned, empty once closed.
 */
package com.google.android.gms.games.leaderboard;

import java.util.Collections;
import java.util.List;

public final class LeaderboardScoreBuffer {

    private List<LeaderboardScore> mScores;

    LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        mScores = scores;
    }

    public int getCount() {
        return mScores.size();
    }

    public LeaderboardScore get(int position) {
        return mScores.get(position);
    }

    /**
     * Only close() empties the list; this stub has no release(), which Play Games' buffers offer
     * beside close().
     */
    public void close() {
        mScores = Collections.emptyList();
    }
}
