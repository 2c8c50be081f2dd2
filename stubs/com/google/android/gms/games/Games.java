/*
 * Stand-in for com.google.android.gms.games.Games (Google Play Games): the entry points to the
 * player, achievements and leaderboards of the signed-in Play Games player.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {

    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {
    }
}
