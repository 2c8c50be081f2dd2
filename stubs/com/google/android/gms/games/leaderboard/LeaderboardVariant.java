/*
 * Stand-in for com.google.android.gms.games.leaderboard.LeaderboardVariant (Google Play Games):
 * the time spans and collections a leaderboard is read in.
 */
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {
    public static final int TIME_SPAN_DAILY = 0;
    public static final int TIME_SPAN_WEEKLY = 1;
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
}
