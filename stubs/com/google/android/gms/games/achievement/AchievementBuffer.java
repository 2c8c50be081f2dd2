/*
 * Stand-in for com.google.android.gms.games.achievement.AchievementBuffer (Google Play Games): the
 * achievements a load returned, empty once closed or released.
 */
package com.google.android.gms.games.achievement;

import java.util.Collections;
import java.util.List;

public final class AchievementBuffer {

    private List<Achievement> mAchievements;

    AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    public int getCount() {
        return mAchievements.size();
    }

    public Achievement get(int position) {
        return mAchievements.get(position);
    }

    public void close() {
        release();
    }

    public void release() {
        mAchievements = Collections.emptyList();
    }
}
