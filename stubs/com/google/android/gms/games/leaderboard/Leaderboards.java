/*
 * Stand-in for com.google.android.gms.games.leaderboard.Leaderboards (Google Play Games).
 * Submitted scores are kept in SharedPreferences (player, name, score, time) and the load reads
 * them back: each player's best in the time span, highest first. Submissions older than eight
 * days are dropped, except each player's best of all time.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards {

    public static final class LoadScoresResult {
        private final Status mStatus;
        private final LeaderboardScoreBuffer mScores;

        LoadScoresResult(Status status, LeaderboardScoreBuffer scores) {
            mStatus = status;
            mScores = scores;
        }

        public Status getStatus() {
            return mStatus;
        }

        public LeaderboardScoreBuffer getScores() {
            return mScores;
        }
    }

    private static final String PREFS = "PlayGamesStandIn";
    private static final String KEY_SCORES = "leaderboard_";
    private static final long KEEP_MILLIS = 8L * 24 * 60 * 60 * 1000;

    public Leaderboards() {
    }

    public synchronized void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        String player = Games.Players.getCurrentPlayerId(apiClient);
        String name = Games.Players.getCurrentPlayer(apiClient).getDisplayName();
        long now = System.currentTimeMillis();
        JSONArray kept = new JSONArray();
        try {
            JSONArray all = read(apiClient, leaderboardId);
            Map<String, JSONObject> best = bestByPlayer(all, Long.MIN_VALUE);
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.getJSONObject(i);
                if (now - s.getLong("time") < KEEP_MILLIS || best.get(s.getString("player")) == s) {
                    kept.put(s);
                }
            }
            kept.put(new JSONObject().put("player", player).put("name", name).put("score", score).put("time", now));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Any leaderboard id is taken and gets its own stored list; Play Games accepts scores only
        // for the ids of leaderboards set up for the game.
        prefs(apiClient).edit().putString(KEY_SCORES + leaderboardId, kept.toString()).commit();
    }

    /**
     * Up to maxResults scores around the signed-in player's, or the top ones when the player has
     * no score in the span. The stand-in has one collection, so every collection reads it.
     */
    public synchronized PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient apiClient,
            String leaderboardId, int timeSpan, int collection, int maxResults) {
        String player = Games.Players.getCurrentPlayerId(apiClient);
        long since = spanStart(timeSpan);
        Map<String, JSONObject> best;
        try {
            best = bestByPlayer(read(apiClient, leaderboardId), since);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        List<JSONObject> ranked = new ArrayList<JSONObject>(best.values());
        Collections.sort(ranked, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Always highest first, a tie going to the earlier submission; a Play Games
                // leaderboard can be set to rank lower scores first, which this stub never does.
                int c = Long.compare(b.optLong("score"), a.optLong("score"));
                return c != 0 ? c : Long.compare(a.optLong("time"), b.optLong("time"));
            }
        });
        int start = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).optString("player").equals(player)) {
                start = Math.max(0, Math.min(i - maxResults / 2, ranked.size() - maxResults));
            }
        }
        NumberFormat format = NumberFormat.getInstance();
        List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
        for (int i = start; i < ranked.size() && i < start + maxResults; i++) {
            JSONObject s = ranked.get(i);
            // Scores are shown as locale-formatted plain numbers; Play Games formats them by the
            // leaderboard's own setting, which can also be a time or a currency.
            scores.add(new LeaderboardScore(s.optString("name"), format.format(s.optLong("score")), format.format(i + 1)));
        }
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(new Status(GamesStatusCodes.STATUS_OK), new LeaderboardScoreBuffer(scores)));
    }

    /**
     * Each player's highest score submitted since the given time.
     */
    private static Map<String, JSONObject> bestByPlayer(JSONArray all, long since) throws JSONException {
        Map<String, JSONObject> best = new HashMap<String, JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            JSONObject b = best.get(s.getString("player"));
            if (s.getLong("time") >= since && (b == null || s.getLong("score") > b.getLong("score"))) {
                best.put(s.getString("player"), s);
            }
        }
        return best;
    }

    /**
     * A day starts at midnight, a week on the locale's first day of the week.
     */
    private static long spanStart(int timeSpan) {
        if (timeSpan == LeaderboardVariant.TIME_SPAN_ALL_TIME) {
            return Long.MIN_VALUE;
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (timeSpan == LeaderboardVariant.TIME_SPAN_WEEKLY) {
            while (c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        return c.getTimeInMillis();
    }

    private static JSONArray read(GoogleApiClient apiClient, String leaderboardId) throws JSONException {
        return new JSONArray(prefs(apiClient).getString(KEY_SCORES + leaderboardId, "[]"));
    }

    private static SharedPreferences prefs(GoogleApiClient apiClient) {
        return apiClient.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
