/*
 * Stand-in for com.google.android.gms.games.achievement.Achievement (Google Play Games): one
 * achievement of the signed-in player.
 */
package com.google.android.gms.games.achievement;

public final class Achievement {

    public static final int STATE_UNLOCKED = 0;
    static final int STATE_REVEALED = 1;

    private final String mDescription;
    private final int mState;
    private final long mLastUpdatedTimestamp;

    Achievement(String description, int state, long lastUpdatedTimestamp) {
        mDescription = description;
        mState = state;
        mLastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getState() {
        return mState;
    }

    /**
     * When it was unlocked; 0 for one not unlocked.
     */
    public long getLastUpdatedTimestamp() {
        return mLastUpdatedTimestamp;
    }
}
