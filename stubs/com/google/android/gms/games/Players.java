/*
 * Stand-in for com.google.android.gms.games.Players (Google Play Games). The signed-in player is
 * the device's local Play Games player: made on first sign-in (a "g" and 20 random digits, as
 * Play Games ids look, a display name and a plain round icon) and kept in SharedPreferences, so a
 * returning player is the same player.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public final class Players {

    private static final String PREFS = "PlayGamesStandIn";
    private static final String KEY_ID = "playerId";
    private static final String KEY_NAME = "displayName";
    private static final String ICON_FILE = "play_games_player_icon.png";
    private static final int ICON_SIZE = 96;

    public Players() {
    }

    public String getCurrentPlayerId(GoogleApiClient apiClient) {
        return localPlayerPrefs(connectedContext(apiClient)).getString(KEY_ID, null);
    }

    public Player getCurrentPlayer(GoogleApiClient apiClient) {
        Context ctx = connectedContext(apiClient);
        SharedPreferences prefs = localPlayerPrefs(ctx);
        File icon = new File(ctx.getFilesDir(), ICON_FILE);
        if (!icon.exists()) {
            writeIcon(icon, prefs.getString(KEY_ID, ""));
        }
        // The icon URI points at a PNG file in the app's files folder and can be read directly,
        // and it is null when writing that file failed; icon URIs of the real Player are meant to
        // be loaded through ImageManager.
        return new Player(prefs.getString(KEY_NAME, null), icon.exists() ? Uri.fromFile(icon) : null);
    }

    private static Context connectedContext(GoogleApiClient apiClient) {
        if (!apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return apiClient.getContext();
    }

    private static synchronized SharedPreferences localPlayerPrefs(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_ID)) {
            SecureRandom random = new SecureRandom();
            StringBuilder id = new StringBuilder("g");
            for (int i = 0; i < 20; i++) {
                id.append(random.nextInt(10));
            }
            prefs.edit()
                    .putString(KEY_ID, id.toString())
                    .putString(KEY_NAME, "Player " + id.substring(id.length() - 4))
                    .commit();
        }
        return prefs;
    }

    /**
     * One filled circle, its colour taken from the player id.
     */
    private static void writeIcon(File file, String playerId) {
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[] { (playerId.hashCode() & 0x7fffffff) % 360, 0.6f, 0.85f }));
        new Canvas(bitmap).drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            file.delete();
        }
    }
}
