/*
 * Stand-in for com.google.android.gms.games.leaderboard.LeaderboardScore (Google Play Games): one
 * row of a leaderboard, as shown to the player.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScore {

    private final String mScoreHolderDisplayName;
    private final String mDisplayScore;
    private final String mDisplayRank;

    LeaderboardScore(String scoreHolderDisplayName, String displayScore, String displayRank) {
        mScoreHolderDisplayName = scoreHolderDisplayName;
        mDisplayScore = displayScore;
        mDisplayRank = displayRank;
    }

    public String getScoreHolderDisplayName() {
        return mScoreHolderDisplayName;
    }

    public String getDisplayScore() {
        return mDisplayScore;
    }

    public String getDisplayRank() {
        return mDisplayRank;
    }
}
