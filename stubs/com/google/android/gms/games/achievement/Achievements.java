/*
 * Stand-in for com.google.android.gms.games.achievement.Achievements (Google Play Games).
 * Unlocks are kept per player in SharedPreferences with the time they were made, and load()
 * reads them back. The game's achievements are the ones it lists as achievement_* string
 * resources (the ids Play Games gives a game); an unlocked id missing from them is listed too.
 */
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {

    public static final class LoadAchievementsResult {
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            mAchievements = achievements;
        }

        public AchievementBuffer getAchievements() {
            return mAchievements;
        }
    }

    private static final String PREFS = "PlayGamesStandIn";
    private static final String KEY_UNLOCKED = "unlockedAchievements_";
    private static final String RESOURCE_PREFIX = "achievement_";

    public Achievements() {
    }

    /**
     * An achievement already unlocked keeps the time of its first unlock.
     */
    public synchronized void unlock(GoogleApiClient apiClient, String id) {
        JSONObject unlocked = readUnlocked(apiClient);
        // Any id is taken here, even one the game does not list; Play Games answers an unlock of
        // an id not set up for the game with an unknown-achievement status.
        if (unlocked.has(id)) {
            return;
        }
        try {
            unlocked.put(id, System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs(apiClient).edit().putString(key(apiClient), unlocked.toString()).commit();
    }

    /**
     * The Play Games achievements screen for the signed-in player.
     */
    public Intent getAchievementsIntent(GoogleApiClient apiClient) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                .putExtra("com.google.android.gms.games.PLAYER_ID", Games.Players.getCurrentPlayerId(apiClient));
    }

    /**
     * The stand-in keeps no cache, so forceReload changes nothing.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload) {
        JSONObject unlocked = readUnlocked(apiClient);
        Map<String, String> all = gameAchievements(apiClient.getContext());
        for (Iterator<String> ids = unlocked.keys(); ids.hasNext();) {
            String id = ids.next();
            if (!all.containsKey(id)) {
                all.put(id, id);
            }
        }
        List<Achievement> list = new ArrayList<Achievement>();
        for (Map.Entry<String, String> e : all.entrySet()) {
            long time = unlocked.optLong(e.getKey(), 0);
            // No achievement comes back hidden, as this stub has no STATE_HIDDEN, while Play Games
            // lists a hidden achievement in that state until it is revealed or unlocked.
            list.add(new Achievement(e.getValue(), time > 0 ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, time));
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(list)));
    }

    private JSONObject readUnlocked(GoogleApiClient apiClient) {
        try {
            return new JSONObject(prefs(apiClient).getString(key(apiClient), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs(GoogleApiClient apiClient) {
        return apiClient.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(GoogleApiClient apiClient) {
        return KEY_UNLOCKED + Games.Players.getCurrentPlayerId(apiClient);
    }

    /**
     * id to description, from the game's achievement_* strings; the description is the
     * resource name in words.
     */
    private static Map<String, String> gameAchievements(Context ctx) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        try {
            Field[] fields = Class.forName(ctx.getPackageName() + ".R$string", true, ctx.getClassLoader()).getFields();
            Arrays.sort(fields, new Comparator<Field>() {
                @Override
                public int compare(Field a, Field b) {
                    return a.getName().compareTo(b.getName());
                }
            });
            for (Field f : fields) {
                if (f.getName().startsWith(RESOURCE_PREFIX)) {
                    result.put(ctx.getString(f.getInt(null)), f.getName().substring(RESOURCE_PREFIX.length()).replace('_', ' '));
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            // a game without string resources has no listed achievements
        }
        return result;
    }
}
