/*
 * Acts as the app-wide static store and server gateway for a multiplayer space game. Player state,
 * settings, ships, stats, replays, maps and friends are cached in static fields and in the
 * SharedPreferences file named by PREFS_NAME, many entries suffixed with the player ID from
 * getPlayerID. Server calls go through jsonGET, jsonGETArray and jsonPOST, which add the API
 * version (and for POSTs a body hash) and return null on failure. Uploads run on small Thread
 * subclasses that set one-shot refresh flags. In-game events accumulate as per-game ship stats
 * that submitStats2 later sends with pending XP and tutorials.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import fenvetix.postero.R;

/**
 * Global object
 */
public class Provider {

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Key in the separate "Startup" preferences file holding the push registration ID that
     * getDeviceID returns.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Stored next to the registration ID; getDeviceID compares it with the installed versionCode
     * and treats a mismatch as no registration.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Prefix for the running total of credits earned but not yet accepted by the server; the
     * player ID is appended, so player 12 uses "NewCreditsNotUploaded12".
     */
    private static final String PREFS_NEW_CREDITS_NOT_UPLOADED = "NewCreditsNotUploaded";
    /**
     * Prefix for XP gained locally and not yet sent; logAddPlayerXP adds to it and submitStats2
     * resets it to 0 once the server reports success or partial success.
     */
    private static final String PREFS_NEW_XP_NOT_UPLOADED = "NewXPNotUploaded";
    /**
     * Holds the same text as PREFS_CURRENT_GAME_STATS, so both constants address one stored entry
     * once the player ID is appended.
     */
    private static final String PREFS_NEW_GAME_STATS_NOT_UPLOADED = "CurrentGameStats";
    /**
     * Key removed by refreshServerIP.
     */
    private static final String KEY_SERVER_IP = "ServerIPSetting";
    /**
     * Key written by saveHighestID.
     */
    private static final String PREFS_HIGHEST_ID = "SimulationIDs";
    /**
     * Key for the profile image location, stored as the Uri's string form by savePlayerIcon and
     * parsed back by getPlayerIconUri.
     */
    private static final String PREFS_PLAYER_ICON = "PlayerIcon";
    /**
     * Boolean flag that only becomes true through setProfileImageUploaded; getProfileImageUploaded
     * reads false until then.
     */
    private static final String PREFS_PLAYER_ICON_UPLOADED = "PlayerIconUploaded";
    /**
     * Key for the whole player JSON; unlike most per-player keys it carries no player ID suffix,
     * so only one player state is stored at a time.
     */
    private static final String PREFS_PLAYER_STATE = "PlayerState";
    /**
     * Prefix for the cached ship list; initPlayerShips, getLocalPlayerShips, setLocalPlayerShips
     * and the upload threads all append the current player ID.
     */
    private static final String PREFS_PLAYER_SHIPS = "PlayerShips";
    /**
     * Key for the cached ship bases list; it has no player suffix, so switching players reuses the
     * stored list until a refresh is forced.
     */
    private static final String PREFS_SHIP_BASES = "ShipBases";
    /**
     * Prefix for the serialized state of the player's last game, suffixed with the player ID by
     * SaveLastGameState and GetLastGameState.
     */
    private static final String PREFS_LASTGAME_STATE = "LastGameState";
    /**
     * Prefix for the XML level definition stored beside the last game state.
     */
    private static final String PREFS_LASTGAME_LEVELDEF = "LastGameLevelDef";
    /**
     * Prefix for the replay data of the last game, suffixed with the player ID.
     */
    private static final String PREFS_LASTGAME_REPLAY = "LastGameReplay";
    /**
     * Prefix for the final state of the last game, suffixed with the player ID.
     */
    private static final String PREFS_FINALGAME_STATE = "FinalGameState";
    /**
     * Name of the main preferences file that nearly every store in this class reads and writes.
     */
    private static final String PREFS_NAME = "PosteroPrefs";
    /**
     * Prefix for an unfinished turn's state; the full key is prefix + playerID + "_" + gameID, so
     * player 12 in game 345 uses "LastGameState_PARTIALTURN12_345".
     */
    private static final String PREFS_PARTIALTURN_STATE = "LastGameState_PARTIALTURN";
    /**
     * Replay-data counterpart of PREFS_PARTIALTURN_STATE, built with the same playerID and gameID
     * suffix.
     */
    private static final String PREFS_PARTIALTURN_REPLAY = "LastGameReplay_PARTIALTURN";
    /**
     * Prefix for the cached customisations object, suffixed with the player ID.
     */
    private static final String PREFS_PLAYER_SHIP_CUSTOMISATIONS = "PlayerShipCustomisations";
    /**
     * Prefix for the cached stats object returned by getPlayerStats, suffixed with the player ID.
     */
    private static final String PREFS_CURRENT_PLAYER_STATS = "CurrentPlayerStats";
    /**
     * Prefix for a JSON array of tutorials completed locally but not yet sent; setTutorialComplete
     * appends and submitStats2 clears it.
     */
    private static final String PREFS_PENDING_TUTORIALS_COMPLETE = "PendingTutorialsComplete";
    /**
     * Flag set by logError2 and read-and-cleared by hasNewErrors.
     */
    private static final String PREFS_NEW_ERRORS = "Postero_ErrorLog_HasNew";
    /**
     * Key for the accumulated error log text shared by logError and logError2; it is not per
     * player.
     */
    private static final String PREFS_ERROR_LOG = "Postero_ErrorLog";
    /**
     * Name of a second preferences file used only for OptionsDef, kept apart from PREFS_NAME.
     */
    private static final String OPTIONS_NAME = "PosteroOptions";
    /**
     * Prefix for a leaderboard score waiting to be submitted, suffixed with the player ID.
     */
    private static final String PREFS_PENDING_SCORE = "PendingScore";
    /**
     * Prefix for the cached friends array, suffixed with the player ID; clearCache removes it.
     */
    private static final String PREFS_FRIENDS = "Friends";
    /**
     * Prefix for the cached list of the player's maps, suffixed with the player ID.
     */
    private static final String PREFS_SAVEDMAPS = "PREFS_SAVED_MAPS_";
    /**
     * Prefix for the cached list of replay summaries, suffixed with the player ID.
     */
    private static final String PREFS_REPLAYS = "PlayerReplays";
    /**
     * Prefix for a replay's initial state; the replay ID is appended, so replay 57 uses
     * "PREFS_REPLAY_SAVEDSTATE_57".
     */
    private static final String PREFS_REPLAY_SAVEDSTATE_ = "PREFS_REPLAY_SAVEDSTATE_";
    /**
     * Prefix for a replay's level XML, keyed by replay ID like the other replay prefixes.
     */
    private static final String PREFS_REPLAY_LEVELDEF_ = "PREFS_REPLAY_LEVELDEF_";
    /**
     * Prefix for a replay's raw replay data, keyed by replay ID.
     */
    private static final String PREFS_REPLAY_REPLAYDATA_ = "PREFS_REPLAY_REPLAYDATA_";
    /**
     * Prefix for a replay's ships array string, keyed by replay ID.
     */
    private static final String PREFS_REPLAY_MULTIPLAYERS_ = "PREFS_REPLAY_MULTIPLAYERS_";
    /**
     * Prefix for a replay's final state, keyed by replay ID; getReplay checks this key to decide
     * whether the full replay is held locally.
     */
    private static final String PREFS_REPLAY_FINALSTATE_ = "PREFS_REPLAY_FINALSTATE_";
    /**
     * Prefix for the per-game ship stats array, suffixed with the player ID; the log threads,
     * getShipStats, saveShipStats and submitStats2 all share it.
     */
    private static final String PREFS_CURRENT_GAME_STATS = "CurrentGameStats";
    private static final String PREFS_LEVELDEF_PREFIX = "SavedLevelDef";
    /**
     * Prefix for the Google user ID, suffixed with the current player ID at save and read time, so
     * the ID must be known before saving.
     */
    private static final String PREFS_GOOGLE_USER_ID = "GoogleUserID";
    /**
     * Prefix for the JSON array of newly unlocked items merged in by submitStats2 and replaced by
     * updateNewUnlocks.
     */
    private static final String PREFS_NEW_UNLOCKED = "PREFS_NEW_UNLOCKED_";
    /**
     * Key for the ID of a server message to show; getAdminMessage removes it when nothing usable
     * is returned.
     */
    private static final String PREFS_ADMIN_MESSAGE_ID = "PREFS_ADMIN_MESSAGE_ID";
    /**
     * Boolean flag that setAppSharedAlpha turns on and getAppSharedAlpha reads, defaulting to
     * false.
     */
    private static final String PREFS_APP_SHARED_ALPHA = "PREFS_APP_SHARED_ALPHA";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * In-memory counter behind getNewID and consumeID; it is not restored from preferences, so it
     * starts at 0 each process unless consumeID raises it.
     */
    private static int highestID;
    /**
     * In-memory copy of the player's ship list; getLocalPlayerShips fills it from preferences once
     * and setLocalPlayerShips replaces it together with the stored copy.
     */
    private static JSONArray _ships;
    /**
     * Rank table parsed once from the ranks XML resource by getRanks and reused for the rest of
     * the process.
     */
    private static ArrayList<Rank> _ranks;
    public static HashMap<Integer, Bitmap> cachedBitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Guards the friends cache: getFriends holds the read lock, while addFriend and removeFriend
     * take the write lock to change the cached list.
     */
    private static final ReentrantReadWriteLock friendsLock = new ReentrantReadWriteLock();
    /**
     * Set by setForceStatsRefresh so the next getPlayerStats call downloads even when a cached
     * copy exists; cleared after a successful download.
     */
    private static boolean _forceStatsRefresh;
    /**
     * Forces getPlayerReplays to replace its cached list with the server's full list; cleared once
     * the new list is stored.
     */
    private static boolean _forceReplaysRefresh;
    /**
     * Forces getPlayerMaps to replace its cached list with the server's list; cleared once stored.
     */
    private static boolean _forceMapsRefresh;
    /**
     * In-memory player state; getPlayerState returns this same object, so callers that modify it
     * and then call savePlayerStateLocal change the shared copy directly.
     */
    private static JSONObject _playerState;
    /**
     * Ship ID list built lazily by getPlayerShipIDs; this class assigns it only once, so later
     * ship changes do not appear in it.
     */
    private static ArrayList<Integer> _playerShipIDs;
    /**
     * Text of the last update-player response, or error details when the POST or JSON handling
     * failed.
     */
    public static String updatePlayerResult;
    /**
     * Settings object set by saveSettings; once non-null, getSettings returns it instead of
     * reading preferences.
     */
    private static SettingsDef _gameSettings;
    /**
     * Message from the most recent successful initGame response, read by getInitGameMessage.
     */
    private static String initGameMessage;
    /**
     * Message from the last submitMove response; submitMove and sendNudge reset it to null before
     * posting.
     */
    private static String submitMoveMessage;
    public static Typeface neuropolFont;
    /**
     * One-shot hand-off slot: setReplayData stores a value and getReplayData returns it once, then
     * clears it.
     */
    private static String _replayData;
    private static SoundProvider _menuSounds;
    private static LoopMediaPlayer _menuMusic;
    private static LoopMediaPlayer _inGameMusic;
    public static int currentVisibleGameID;
    public static boolean gameListVisible;
    /**
     * Profanity word list loaded from a raw resource on the first ProfanityFilter call and kept
     * for the process.
     */
    private static ArrayList<String> _swears;
    /**
     * Leaderboard cache keyed by the full request URL, so each player, period and ordering
     * combination is stored separately until setForceStatsRefresh drops the map.
     */
    private static HashMap<String, JSONArray> topPlayers;
    /**
     * Ship leaderboard cache with the same URL keying and lifetime as topPlayers.
     */
    private static HashMap<String, JSONArray> topShips;

    /**
     * Creates the typeface from the bundled font asset on the first call and hands back the same
     * instance afterwards, so only the first call's context is used.
     */
    public static Typeface getFont(Context context) {
        if (Provider.neuropolFont == null) {
            Provider.neuropolFont = Typeface.createFromAsset(context.getAssets(), "neuropol_postero2.ttf");
        }

        return Provider.neuropolFont;
    }
    
    /**
     * Resets the ID counter so the next getNewID returns 1 unless consumeID raises it first.
     */
    public static void releaseIDs(Context ctx) {
        Provider.highestID = 0;
    }
    
    /**
     * Builds the interface sound set once; each sound is registered with its raw resource ID as
     * both key and resource, so playInterfaceSound takes the same R.raw ID. The SoundProvider
     * receives the options read at creation time.
     */
    public static void loadInterfaceSounds(Context ctx) {
        if (Provider._menuSounds == null) {
            Provider._menuSounds = new SoundProvider(ctx, Provider.getOptions(ctx));
            Provider._menuSounds.addSound(R.raw.interface_click_discrete, R.raw.interface_click_discrete);
            Provider._menuSounds.addSound(R.raw.interface_console_message, R.raw.interface_console_message);
            Provider._menuSounds.addSound(R.raw.interface_credit_earnt, R.raw.interface_credit_earnt);
            Provider._menuSounds.addSound(R.raw.interface_dialog_shown, R.raw.interface_dialog_shown);
            Provider._menuSounds.addSound(R.raw.interface_dialog_hidden, R.raw.interface_dialog_hidden);
            Provider._menuSounds.addSound(R.raw.interface_general_button, R.raw.interface_general_button);
            Provider._menuSounds.addSound(R.raw.interface_invalid, R.raw.interface_invalid);
            Provider._menuSounds.addSound(R.raw.interface_launch_button, R.raw.interface_launch_button);
            Provider._menuSounds.addSound(R.raw.interface_look_button_on, R.raw.interface_look_button_on);
            Provider._menuSounds.addSound(R.raw.interface_look_button_off, R.raw.interface_look_button_off);
            Provider._menuSounds.addSound(R.raw.interface_negative, R.raw.interface_negative);
            Provider._menuSounds.addSound(R.raw.interface_next, R.raw.interface_next);
            Provider._menuSounds.addSound(R.raw.interface_panel_hidden, R.raw.interface_panel_hidden);
            Provider._menuSounds.addSound(R.raw.interface_panel_shown, R.raw.interface_panel_shown);
            Provider._menuSounds.addSound(R.raw.interface_os_notification, R.raw.interface_os_notification);
            Provider._menuSounds.addSound(R.raw.interface_weapon_wheel_shown, R.raw.interface_weapon_wheel_shown);
            Provider._menuSounds.addSound(R.raw.interface_weapon_wheel_hidden, R.raw.interface_weapon_wheel_hidden);
            Provider._menuSounds.addSound(R.raw.interface_weapon_selected, R.raw.interface_weapon_selected);
            Provider._menuSounds.addSound(R.raw.interface_upgrade_purchased, R.raw.interface_upgrade_purchased);
            Provider._menuSounds.addSound(R.raw.interface_target_set, R.raw.interface_target_set);
            Provider._menuSounds.addSound(R.raw.interface_text_pop_in_mini, R.raw.interface_text_pop_in_mini);
            Provider._menuSounds.addSound(R.raw.interface_text_pop_in, R.raw.interface_text_pop_in);
            Provider._menuSounds.addSound(R.raw.interface_text_pop_in_large, R.raw.interface_text_pop_in_large);
            Provider._menuSounds.addSound(R.raw.interface_tab, R.raw.interface_tab);
            Provider._menuSounds.addSound(R.raw.interface_startgame_ship_flyby, R.raw.interface_startgame_ship_flyby);
            Provider._menuSounds.addSound(R.raw.interface_something_unlocked, R.raw.interface_something_unlocked);
            Provider._menuSounds.addSound(R.raw.interface_promotion, R.raw.interface_promotion);
            Provider._menuSounds.addSound(R.raw.interface_previous, R.raw.interface_previous);
            Provider._menuSounds.addSound(R.raw.interface_positive, R.raw.interface_positive);
            Provider._menuSounds.addSound(R.raw.interface_invalid, R.raw.interface_invalid);
            Provider._menuSounds.addSound(R.raw.interface_in_game_msg_maybe, R.raw.interface_in_game_msg_maybe);
            Provider._menuSounds.addSound(R.raw.interface_in_game_msg_maybe2, R.raw.interface_in_game_msg_maybe2);
            Provider._menuSounds.addSound(R.raw.interface_negative_button_alt, R.raw.interface_negative_button_alt);
            Provider._menuSounds.addSound(R.raw.interface_ship_selected, R.raw.interface_ship_selected);
        }
    }

    /**
     * The first call only creates the looping player for the menu track; later calls restart it
     * when it is not already playing.
     */
    public static void playMenuMusic(Context ctx) {
        if (Provider._menuMusic == null) {
            Provider._menuMusic = LoopMediaPlayer.create(ctx, R.raw.menu);
        } else {
            if (!Provider._menuMusic.isPlaying()) {
                Provider._menuMusic.start();
            }
        }
    }

    /**
     * Stops the menu track if it was ever created; the player is kept so playMenuMusic can start
     * it again.
     */
    public static void stopMenuMusic() {
        if (Provider._menuMusic != null) {
            Provider._menuMusic.stop();
        }
    }

    /**
     * Same create-then-restart pattern as playMenuMusic, applied to the in-game track.
     */
    public static void playInGameMusic(Context ctx) {
        if (Provider._inGameMusic == null) {
            Provider._inGameMusic = LoopMediaPlayer.create(ctx, R.raw.battle_quiet);
        } else {
            if (!Provider._inGameMusic.isPlaying()) {
                Provider._inGameMusic.start();
            }
        }
    }

    /**
     * Stops the in-game track while keeping the player for a later playInGameMusic.
     */
    public static void stopInGameMusic() {
        if (Provider._inGameMusic != null) {
            Provider._inGameMusic.stop();
        }
    }

    /**
     * Disposes the sound set and drops the reference, so the next playInterfaceSound or
     * playInterfaceSoundLooped rebuilds it through loadInterfaceSounds.
     */
    public static void releaseMenuSounds(Context ctx) {
        Provider._menuSounds.dispose();
        Provider._menuSounds = null;
    }

    /**
     * Plays one interface sound by its raw resource ID, which matches the key registered in
     * loadInterfaceSounds.
     */
    public static void playInterfaceSound(Context ctx, int resourceId) {
        if (Provider._menuSounds == null) {
            //lazy initialization when sounds were not loaded yet
            loadInterfaceSounds(ctx);
        }
        Provider._menuSounds.playSound(resourceId);
    }

    /**
     * Looped counterpart of playInterfaceSound, with the same lazy loading and the same
     * resource-ID key.
     */
    public static void playInterfaceSoundLooped(Context ctx, int resourceId) {
        if (Provider._menuSounds == null) {
            //lazy initialization when sounds were not loaded yet
            loadInterfaceSounds(ctx);
        }
        Provider._menuSounds.playLoopedSound(resourceId);
    }

    public static void setReplayData(String replayData) {
        Provider._replayData = replayData;
    }

    /**
     * Returns the stored replay data and clears it, so a second call without another setReplayData
     * returns null.
     */
    public static String getReplayData() {
        String ret = Provider._replayData;
        Provider._replayData = null;
        return ret;
    }
    
    /**
     * Resolves the current player: a debug override in the settings wins and is parsed as an int,
     * otherwise the playerID field of the cached player state is used. With no state, or no
     * playerID key, it returns 0, which then becomes the suffix of every per-player preference
     * key.
     */
    public static int getPlayerID(Context ctx) {
        SettingsDef sd = Provider.getSettings(ctx);
        if (sd.debugPlayerID != null) {
            return Integer.parseInt(sd.debugPlayerID);
        }
        try {
            JSONObject player = getPlayerState(ctx);
            if (player != null) {
                return player.getInt("playerID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Writes the given value under PREFS_HIGHEST_ID with a synchronous commit.
     */
    private static void saveHighestID(int highest, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_HIGHEST_ID, highest);

        editor.commit();
    }

    /**
     * Stores the image location as a string; a null Uri leaves any previously saved icon in place.
     */
    public static void savePlayerIcon(Uri imgUri, Context ctx) {

        Provider.getPlayerIconUri(ctx);
        //only store a non-null uri
        if (imgUri != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_PLAYER_ICON, imgUri.toString());

            editor.commit();
        }
    }

    /**
     * Returns null when no icon has been saved, otherwise parses the stored string back into a
     * Uri.
     */
    public static Uri getPlayerIconUri(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String imgUri = prefs.getString(PREFS_PLAYER_ICON, null);
        if (imgUri == null) {
            return null;
        }
        return Uri.parse(imgUri);
    }

    /**
     * Sends the image to the server as Base64 PNG along with the current player ID. PNG is
     * lossless, so the 90 quality hint has no effect, and Base64.DEFAULT inserts line breaks into
     * the encoded text. Returns the response's success flag, or false when the POST returns null
     * or the response lacks that flag.
     */
    public static boolean uploadProfileImage(Context ctx, Drawable image) {
        JSONObject player = new JSONObject();
        String iconBase64 = "";
        try {
            Bitmap bitmap = drawableToBitmap(image);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);

            iconBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

            player.put("profileImage", iconBase64);
            player.put("playerID", Provider.getPlayerID(ctx));

            JSONObject result = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.upload_image_url),
                    player, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            if (result != null) {
                return result.getBoolean("success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the upload flag, false until setProfileImageUploaded has run.
     */
    public static boolean getProfileImageUploaded(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFS_PLAYER_ICON_UPLOADED, false);
    }

    /**
     * Marks the profile image as uploaded; nothing in this class sets the flag back to false.
     */
    public static void setProfileImageUploaded(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_PLAYER_ICON_UPLOADED, true);
        editor.commit();
    }

    /**
     * Reuses the bitmap of a BitmapDrawable directly; any other drawable is drawn onto a new
     * ARGB_8888 bitmap at its intrinsic size, so it needs a positive intrinsic width and height.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would render at its old bounds and
        // could leave the bitmap partly empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Until saveSettings has run, every call builds a fresh SettingsDef from preferences, so
     * changes made to a returned object are not seen by later calls unless they are saved.
     */
    public static SettingsDef getSettings(Context ctx) {
        if (Provider._gameSettings != null) {
            return Provider._gameSettings;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new SettingsDef(prefs);
    }

    //removes the stored server setting so the default server is used again
    public static void refreshServerIP(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_SERVER_IP);
        editor.commit();

    }

    /**
     * Caches the object before writing it, so getSettings returns this exact instance from now on
     * even though the write happens afterwards.
     */
    public static void saveSettings(Context ctx, SettingsDef updatedSettings) {
        Provider._gameSettings = updatedSettings;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        updatedSettings.save(editor);
        editor.commit();

    }

    /**
     * Reads the separate options file each time, returning a new OptionsDef per call.
     */
    public static OptionsDef getOptions(Context ctx) {
        SharedPreferences options = ctx.getSharedPreferences(OPTIONS_NAME, Context.MODE_PRIVATE);
        return new OptionsDef(options);
    }

    /**
     * Lets the OptionsDef write its own fields into the editor, then commits synchronously.
     */
    public static void saveOptions(Context ctx, OptionsDef updatedOptions) {
        SharedPreferences options = ctx.getSharedPreferences(OPTIONS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = options.edit();
        updatedOptions.save(editor);
        editor.commit();

    }

    /**
     * Clears the memory copy as well, so the next getPlayerState rereads preferences, finds no
     * entry and returns null.
     */
    public static void deletePlayerStateLocal(Context ctx) {
        Provider._playerState = null;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREFS_PLAYER_STATE);
        editor.commit();
    }

    /**
     * The key depends on the current player ID, so for player 12 the value lands under
     * "GoogleUserID12"; saving before a player is known uses suffix 0.
     */
    public static void saveGoogleUserID(Context ctx, String userID) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_GOOGLE_USER_ID + String.valueOf(Provider.getPlayerID(ctx)), userID);
        editor.commit();
    }

    /**
     * Returns null when nothing was saved for the current player ID.
     */
    public static String getGoogleUserID(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_GOOGLE_USER_ID + String.valueOf(Provider.getPlayerID(ctx)), null);
    }

    /**
     * Recomputes rankID from xp and wins when both are present, then makes the given object the
     * in-memory state and writes it out. The object is cached as passed, so later edits by the
     * caller show up in getPlayerState.
     */
    public static void savePlayerStateLocal(Context ctx, JSONObject player) {
        if (player.has("xp") && player.has("wins")) {
            try {
                player.put("rankID", getPlayerRank(ctx, player).id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Provider._playerState = player;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_PLAYER_STATE, player.toString());
        editor.commit();
    }

    /**
     * Looks up a preference whose key is just the number, so ID 7 reads key "7"; returns null when
     * absent.
     */
    public static String getSavedLevelDef(Context ctx, int id) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(String.valueOf(id), null);
    }

    /**
     * A null ID with a cached state returns true without a request. Otherwise the player is
     * fetched by ID, and only a response with found true is saved locally and reported as true.
     */
    public static boolean downloadPlayerState(Context ctx, Integer playerID) {

        if (playerID == null && getPlayerState(ctx) != null) {
            return true;
        }

        JSONObject playerData = jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_player_url).replace("[playerid]", String.valueOf(playerID)),
                null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        if (playerData != null && playerData.optBoolean("found")) {
            savePlayerStateLocal(ctx, playerData);
            return true;
        } else {
            return false;
        }

    }

    //checks whether a player exists for the google user id, without saving to preferences
    public static boolean downloadPlayerStateDontSave(Context ctx, String googleUserID) {
        String myIP = Provider.getSettings(ctx).serverIP;

        if (googleUserID == null && getPlayerState(ctx) != null) {
            return true;
        }

        JSONObject playerData = jsonGET("http://" + myIP + "/" + ctx.getString(R.string.get_player_by_googleID_url).replace("[googleUserID]", googleUserID),
                null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        if (playerData != null && playerData.optBoolean("found")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the player by Google user ID and saves it locally when found; a null ID with an
     * existing local state short-circuits to true.
     */
    public static boolean downloadPlayerState(Context ctx, String googleUserID) {
        if (googleUserID == null && getPlayerState(ctx) != null) {
            return true;
        }

        JSONObject playerData = jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_player_by_googleID_url).replace("[googleUserID]", googleUserID),
                null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        if (playerData != null && playerData.optBoolean("found")) {
            savePlayerStateLocal(ctx, playerData);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the memory copy first; otherwise parses the stored JSON and recomputes rankID from
     * the rank table. A missing entry or parse failure yields null, and since null is what gets
     * cached, the next call reads preferences again.
     */
    public static JSONObject getPlayerState(Context ctx) {
        if (Provider._playerState != null) {
            return Provider._playerState;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject result = null;
        if (prefs.contains(PREFS_PLAYER_STATE)) {
            try {
                result = new JSONObject(prefs.getString(PREFS_PLAYER_STATE, ""));
                Rank playerRank = getPlayerRank(ctx, result);
                result.put("rankID", playerRank.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Provider._playerState = result;
        return result;
    }

    /**
     * Reports to the server that the game's result was seen, with archive and noTurn flags; the
     * response is ignored.
     */
    public static void LogGameOverSeen(Context ctx, int gameID, boolean archive, boolean noTurn) {
        try {
            JSONObject game = new JSONObject();
            game.put("gameID", gameID);
            game.put("playerID", getPlayerID(ctx));
            game.put("archive", archive);
            game.put("noTurn", noTurn);

            jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.log_game_seen_url),
                    game, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a cancel request for the game on behalf of the current player; the response and any
     * failure are ignored.
     */
    public static void CancelGame(Context ctx, int gameID) {
        try {
            JSONObject game = new JSONObject();
            game.put("gameID", gameID);
            game.put("playerID", getPlayerID(ctx));

            jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.cancel_game_url),
                    game, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The player ID goes in as a query parameter, so jsonGET then appends "&version=…" rather than
     * "?version=…".
     */
    public static JSONObject getLatestVersion(Context ctx) {
        return jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.check_version_url) + "?playerid=" + String.valueOf(getPlayerID(ctx)),
                null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * Registration data lives in its own "Startup" preferences file, separate from PREFS_NAME.
     */
    private static SharedPreferences getGCMPreferences(Context ctx) {
        return ctx.getSharedPreferences("Startup", Context.MODE_PRIVATE);
    }

    /**
     * Reads versionCode of the installed package; failure to find the app's own package becomes an
     * unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns "" both when no registration is stored and when it was stored by a different app
     * version; for example, a value stored at version 41 is ignored once version 42 runs.
     */
    public static String getDeviceID(Context ctx) {
        final SharedPreferences prefs = Provider.getGCMPreferences(ctx);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null || registrationId.equals("")) {
            Log.i("getDeviceID", "Registration not found.");
            return "";
        }
        // a registration ID stored by another app version is treated as missing
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Provider.getAppVersion(ctx);
        if (registeredVersion != currentVersion) {
            Log.i("getDeviceID", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Pre-increment, so after consumeID(10) the next call returns 11.
     */
    public static int getNewID() {
        return ++Provider.highestID;
    }

    /**
     * Only raises the counter, so IDs handed out later never collide with an ID already in use;
     * lower values are ignored.
     */
    public static void consumeID(int id) {
        if (id > Provider.highestID) {
            Provider.highestID = id;
        }
    }

    /**
     * Keys combine player and game, so each player can hold one unfinished turn per game; a second
     * save for the same game overwrites the first.
     */
    public static void SavePartialTurn(int gameID, String state,
            String replayData, Context ctx) {
        Log.d("SavePartialTurn", "Storing a partial turn");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_PARTIALTURN_STATE + getPlayerID(ctx) + "_" + gameID, state);
        editor.putString(PREFS_PARTIALTURN_REPLAY + getPlayerID(ctx) + "_" + gameID, replayData);
        editor.commit();
    }

    /**
     * Removes both the state and replay halves of the saved turn for this player and game.
     */
    public static void ClearPartialTurn(int gameID, Context ctx) {
        Log.d("ClearPartialTurn", "Clearing a partial turn");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREFS_PARTIALTURN_STATE + getPlayerID(ctx) + "_" + gameID);
        editor.remove(PREFS_PARTIALTURN_REPLAY + getPlayerID(ctx) + "_" + gameID);
        editor.commit();
    }

    /**
     * Returns null when no state is stored for this player and game; replayData may still be null
     * if only the state was saved.
     */
    public static PartialTurn RestorePartialTurn(int gameID, Context ctx) {
        Log.d("RestorePartialTurn", "Restoring a partial turn");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PartialTurn state = null;
        if (prefs.contains(PREFS_PARTIALTURN_STATE + getPlayerID(ctx) + "_" + gameID)) {
            state = new PartialTurn();
            state.state = prefs.getString(PREFS_PARTIALTURN_STATE + getPlayerID(ctx) + "_" + gameID, null);
            state.replayData = prefs.getString(PREFS_PARTIALTURN_REPLAY + getPlayerID(ctx) + "_" + gameID, null);
        }
        return state;
    }

    /**
     * A null level stores null, which SharedPreferences treats as removing the level key, so a
     * later GetLastGameLevelDef finds no XML.
     */
    public static void SaveLastGameState(String state, Level levelDef, Context ctx) {
        Log.d("SaveLastGameState", "state stored");
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_LASTGAME_STATE + getPlayerID(ctx), state);
        if (levelDef == null) {
            editor.putString(PREFS_LASTGAME_LEVELDEF + getPlayerID(ctx), null);
        } else {
            editor.putString(PREFS_LASTGAME_LEVELDEF + getPlayerID(ctx), levelDef.toXMLString(ctx));
        }
        editor.commit();
    }

    /**
     * Returns null when no last game state is stored for the current player.
     */
    public static String GetLastGameState(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_LASTGAME_STATE + getPlayerID(ctx), null);
    }

    /**
     * Overwrites the previous final state for the current player.
     */
    public static void SaveFinalGameState(String state, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_FINALGAME_STATE + getPlayerID(ctx), state);
        editor.commit();
    }

    public static String GetFinalGameState(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_FINALGAME_STATE + getPlayerID(ctx), null);
    }

    /**
     * Prepares a pull parser over the stored level XML and hands it to the Level constructor,
     * which does the parsing; a parser error is only printed, and the Level still receives the
     * parser.
     */
    public static Level GetLastGameLevelDef(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        XmlPullParser levelDef = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            levelDef = factory.newPullParser();
            String lastGameLevel = prefs.getString(PREFS_LASTGAME_LEVELDEF + getPlayerID(ctx), null);
            levelDef.setInput(new StringReader(lastGameLevel));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return new Level(levelDef, ctx);
    }

    /**
     * Same parser setup as GetLastGameLevelDef, but reading the XML passed in instead of a stored
     * entry.
     */
    public static Level GetLevelFromState(Context ctx, String state) {
        XmlPullParser levelDef = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            levelDef = factory.newPullParser();
            levelDef.setInput(new StringReader(state));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return new Level(levelDef, ctx);
    }

    /**
     * One replay slot per player, overwritten on each call.
     */
    public static void SaveLastReplay(Context ctx, String replay) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_LASTGAME_REPLAY + getPlayerID(ctx), replay);
        editor.commit();
    }

    public static String GetLastReplay(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_LASTGAME_REPLAY + getPlayerID(ctx), null);
    }

    /**
     * A player already stored locally with a nonzero ID is sent on a background thread and saved
     * locally at once, and the existing ID is returned without waiting. Otherwise the POST runs
     * synchronously, the server's playerID is taken from the response and the full player is
     * downloaded. Returns 0 when the server call fails.
     */
    public static int updatePlayer(Context ctx, JSONObject playerToUpdate) {
        if (playerToUpdate.has("xp") && playerToUpdate.has("wins")) {
            try {
                playerToUpdate.put("rankID", getPlayerRank(ctx, playerToUpdate).id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            playerToUpdate.put("profileImage", Provider.getPlayerIconUri(ctx));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int playerID = 0;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject result = null;
        try {
            // getInt throws when playerID is missing, which jumps to the catch and leaves the
            // return value 0.
            if (prefs.contains(PREFS_PLAYER_STATE) && playerToUpdate.getInt("playerID") != 0) {
                //already known player: update the server in the background and save locally
                playerID = playerToUpdate.getInt("playerID");
                // The application context is passed so the thread does not keep an activity alive
                // while the request runs.
                UpdatePlayerThread uct = new UpdatePlayerThread(ctx.getApplicationContext(), playerToUpdate);
                uct.start();
                savePlayerStateLocal(ctx, playerToUpdate);
            } else {

                result = jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.update_player_url),
                        playerToUpdate, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
                if (result != null) {
                    playerID = result.getInt("playerID");
                    Provider.updatePlayerResult = result.toString();
                    playerToUpdate.put("playerID", playerID);
                    //get updated player info from server after initial update
                    downloadPlayerState(ctx, Integer.valueOf(playerID));
                }
            }
            // lastPOSTerror is empty after a POST that threw nothing, so this only overwrites the
            // result text when the last POST failed.
            if (!Provider.lastPOSTerror.equals("")) {
                Provider.updatePlayerResult = Provider.lastPOSTerror + " \n " + Provider.lastPOSTerror;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Provider.updatePlayerResult = e.getMessage() + " \n " + e.toString();
        }

        return playerID;

    }

    // blocking variant that always posts to the server
    public static int updatePlayerWait(Context ctx, JSONObject playerToUpdate) {
        if (playerToUpdate.has("xp") && playerToUpdate.has("wins")) {
            try {
                playerToUpdate.put("rankID", getPlayerRank(ctx, playerToUpdate).id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            playerToUpdate.put("profileImage", Provider.getPlayerIconUri(ctx));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int playerID = 0;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject result = null;
        try {
            result = jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.update_player_url),
                    playerToUpdate, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            if (result != null) {
                playerID = result.getInt("playerID");
                Provider.updatePlayerResult = result.toString();
                playerToUpdate.put("playerID", playerID);
                //get updated player info from server after initial update
                downloadPlayerState(ctx, Integer.valueOf(playerID));
            }

            if (!Provider.lastPOSTerror.equals("")) {
                Provider.updatePlayerResult = Provider.lastPOSTerror + " \n " + Provider.lastPOSTerror;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Provider.updatePlayerResult = e.getMessage() + " \n " + e.toString();
        }

        return playerID;

    }
    /**
     * Rank seen by the previous checkPromotion call; null before the first call.
     */
    private static Rank _lastKnownRank;

    /**
     * The first call only records the current rank and returns null. Later calls return the new
     * rank when its id is higher than the recorded one; for example, recorded rank 3 and current
     * rank 4 returns rank 4, and an immediate second call returns null.
     */
    public static Rank checkPromotion(Context ctx) {

        Rank lastRank = _lastKnownRank;

        Rank playerRank = getPlayerRank(ctx, getPlayerState(ctx));

        //last known rank is null on first access
        if (lastRank != null) {
            //if current player rank higher than last known rank, return current player rank
            if (playerRank.id > lastRank.id) {
                _lastKnownRank = playerRank;
                return playerRank;
            }
        }
        _lastKnownRank = playerRank;
        return null;
    }

    /**
     * The player ID is appended straight after the configured path, so the resource string is
     * expected to end where the ID belongs.
     */
    public static JSONArray getGames(Context ctx) {
        return jsonGETArrayNEW("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_games_url) + Provider.getPlayerID(ctx),
                null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * Fills the [gameID] and [includeDef] placeholders; includeDef becomes the text "true" or
     * "false".
     */
    public static JSONObject getGame(Context ctx, int gameID, boolean includeDef) {
        return jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_game_url).replace("[gameID]", String.valueOf(gameID))
                .replace("[includeDef]", String.valueOf(includeDef)), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * Same direct-append pattern as getGames, returning an array or null on failure.
     */
    public static JSONArray getAllPlayers(Context ctx) {
        return jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_all_players_url) + Provider.getPlayerID(ctx),
                null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * Returns the raw server response, or null when the POST or the JSON building failed.
     */
    public static JSONObject respondInvite(Context ctx, boolean accepted, int gameID, JSONArray ships) {
        JSONObject result = null;
        JSONObject invite = new JSONObject();
        try {
            invite.put("accept", accepted);
            invite.put("gameID", gameID);
            invite.put("playerID", Provider.getPlayerID(ctx));
            invite.put("ships", ships);
            result = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.respond_invite_url),
                    invite, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the server's success flag, or false when the request failed or the response lacks
     * the key.
     */
    public static boolean unregisterPlayer(Context ctx, int playerID) {
        JSONObject result = null;

        boolean foundPlayer = false;
        try {

            JSONObject player = new JSONObject();

            player.put("playerID", playerID);

            result = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.unregister_player_url),
                    player, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            if (result != null && result.has("success")) {
                foundPlayer = result.getBoolean("success");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return foundPlayer;
    }

    /**
     * Message stored by the last initGame that got a response; it keeps the older value when a
     * call fails.
     */
    public static String getInitGameMessage() {
        return Provider.initGameMessage;
    }

    /**
     * Builds the new-game request and returns the server's gameID, or 0 when the POST fails or the
     * response lacks gameID. For invites {2: [12, 0]} sent by player 12, only one invitee is
     * produced: {invTeamID: 2, randomPlayer: true}, because the creator's own ID is skipped.
     */
    public static int initGame(Context ctx, String levelDef, int playerID,
            JSONArray ships, int teamID, Map<Integer, ArrayList<Integer>> invites, int version, String regID, int level, int mapID) {

        int gameID = 0;
        JSONObject game = new JSONObject();

        try {
            game.put("levelDef", levelDef);
            game.put("playerID", playerID);
            game.put("teamID", teamID);
            game.put("regID", regID);
            game.put("version", version);
            game.put("ships", ships);

            // Map and power limits are only sent when positive, so 0 leaves them to the server's
            // defaults.
            if (mapID > 0) {
                game.put("mapID", mapID);
            }

            //the weakest invited fleet's power: invitees may pick up to 7% over it
            if (level > 0) {
                game.put("maxPower", level);
            }

            JSONArray invitees = new JSONArray();

            for (int invTeamID : invites.keySet()) {
                for (int invPlayerID : invites.get(invTeamID)) {

                    if (playerID != invPlayerID) {
                        JSONObject invitee = new JSONObject();
                        invitee.put("invTeamID", invTeamID);

                        //player id 0 invites a random opponent
                        if (invPlayerID == 0) {
                            invitee.put("randomPlayer", true);
                        } else {
                            invitee.put("invPlayerID", invPlayerID);
                        }

                        invitees.put(invitee);
                    }
                }
            }

            game.put("invitePlayers", invitees);

            JSONObject result = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.init_game_url),
                    game, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            if (result != null) {
                gameID = result.getInt("gameID");
                Provider.initGameMessage = result.getString("message");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return gameID;
    }

    public static String getSubmitMoveMessage() {
        return Provider.submitMoveMessage;
    }

    /**
     * Sends one turn and fills the response object. The message is read first; when the response
     * lacks it, the exception skips the message fields, but success and turnSaved are still read
     * in the second block. A null response leaves success false.
     */
    public static SubmitMoveResponse submitMove(Context ctx, int gameID, String deviceID,
            String levelDefState, String gameState, String finalState,
            String replayData, String preTurnMessage, String postTurnMessage) {
        SubmitMoveResponse result = new SubmitMoveResponse();
        JSONObject response = null;
        Provider.submitMoveMessage = null;
        JSONObject turn = new JSONObject();
        try {
            turn.put("gameID", gameID);
            turn.put("deviceID", deviceID);
            turn.put("playerID", Provider.getPlayerID(ctx));
            turn.put("levelState", levelDefState);
            turn.put("gameState", gameState);
            turn.put("finalState", finalState);
            turn.put("replayData", replayData);
            turn.put("preMessage", preTurnMessage);
            turn.put("postMessage", postTurnMessage);

            response = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.submit_move_url),
                    turn, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

            if (response != null) {
                Provider.submitMoveMessage = response.getString("message");
                result.submitMoveMessage = response.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (response == null) {
            result.success = false;
        } else {
            try {
                result.success = response.getBoolean("success");
                result.turnSaved = response.getBoolean("turnSaved");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    /**
     * Returns the server's success flag, or false on a null response or a missing key; the shared
     * submitMoveMessage is cleared as a side effect.
     */
    public static boolean sendNudge(Context ctx, int gameID) {
        JSONObject response = null;
        Provider.submitMoveMessage = null;
        JSONObject turn = new JSONObject();
        try {
            turn.put("gameID", gameID);

            response = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.send_nudge_url),
                    turn, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (response == null) {
            return false;
        } else {
            try {
                return response.getBoolean("success");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Reset to "" at the start of every POST and extended with a stack trace when that POST
     * throws, so a non-empty value means the most recent POST failed.
     */
    private static String lastPOSTerror = "";

    /**
     * Forwards to downloadJSONNEW.
     */
    public static JSONObject downloadJSON(String path) {
        return downloadJSONNEW(path);
    }

    /**
     * Plain GET of a JSON object with no API version appended and no extra headers; returns null
     * on any network or parse failure.
     */
    public static JSONObject downloadJSONNEW(String path) {

        HttpURLConnection urlConnection = null;
        try {
            // make GET request to the given URL
            urlConnection = (HttpURLConnection) new URL(path).openConnection();
            urlConnection.setRequestProperty("User-Agent", "Postero for Android");
            urlConnection.setRequestMethod("GET");

            // Up to three connection attempts with a 4000 ms connect timeout each.
            Connect(urlConnection, 3, 4000);

            // getInputStream connects on its own when Connect gave up, so a persistent network
            // failure surfaces here as an IOException and ends in null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            return new JSONObject(builder.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends a fixed string to the body before hashing, so the server can recompute the same hash
     * from the body it receives. BigInteger drops leading zero bytes, so a digest starting with
     * 0x0a yields only 31 hex digits; the loop pads it back to 32. Returns "" if MD5 is
     * unavailable.
     */
    private static String MD5Hash(String md5Plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            //salt string shared with the server
            md5Plain += "HASH_SALT_PLACEHOLDER";
            // getBytes without a charset uses the platform default, which is UTF-8 on Android, so
            // the server must hash the same bytes.
            md.update(md5Plain.getBytes());
            byte[] digest = md.digest();
            BigInteger bigInt = new BigInteger(1, digest);
            String md5Hex = bigInt.toString(16);

            while (md5Hex.length() < 32) {
                md5Hex = "0" + md5Hex;
            }

            return md5Hex;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Forwards to jsonPOSTNEW.
     */
    private static JSONObject jsonPOST(String path, JSONObject data, Map headers, int version) {
        return jsonPOSTNEW(path, data, headers, version);
    }

    private static JSONObject jsonPOSTNEW(String path, JSONObject data, Map headers, int version) {
        //add api version as part of request
        if (path.contains("?")) {
            path = path + "&version=" + String.valueOf(version);
        } else {
            path = path + "?version=" + String.valueOf(version);
        }

        // The string that is hashed is the exact string written as the body, so both must come
        // from this single toString call.
        String bodyStr = data.toString();
        // The version step above guarantees the URL already has a "?", so "&" is always the right
        // separator here.
        String md5Path = path + "&hash=" + MD5Hash(bodyStr);

        // Cleared before the request so a failure from an earlier POST does not leak into this
        // call's result.
        Provider.lastPOSTerror = "";

        HttpURLConnection urlConnection = null;
        try {
            // make POST request to the given URL
            urlConnection = (HttpURLConnection) new URL(md5Path).openConnection();
            urlConnection.setRequestProperty("User-Agent", "Postero for Android");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // Extra headers are applied after the defaults, so a header with the same name
            // replaces the default value.
            if (headers != null) {
                for (Object headerKey : headers.entrySet()) {
                    urlConnection.setRequestProperty(((Map.Entry) headerKey).getKey().toString(), ((Map.Entry) headerKey).getValue().toString());
                }
            }

            //AUTO-CLOSED
            try (OutputStreamWriter out = new OutputStreamWriter(
                    urlConnection.getOutputStream());) {
                out.write(bodyStr);
            }

            // HttpURLConnection throws IOException here for HTTP error statuses, so a server error
            // response also ends as null with its trace in lastPOSTerror.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            return new JSONObject(builder.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Provider.lastPOSTerror += "\n" + Provider.exceptionStacktraceToString(e);
        } catch (IOException e) {
            e.printStackTrace();
            Provider.lastPOSTerror += "\n" + Provider.exceptionStacktraceToString(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Provider.lastPOSTerror += "\n" + Provider.exceptionStacktraceToString(e);
        }
        return null;
    }

    /**
     * Forwards to jsonPOSTArrayNEW.
     */
    private static JSONObject jsonPOSTArray(String path, JSONArray data, Map headers, int version) {
        return jsonPOSTArrayNEW(path, data, headers, version);
    }

    /**
     * Same protocol as jsonPOSTNEW, but the body is a JSON array; the reply must still be a JSON
     * object.
     */
    private static JSONObject jsonPOSTArrayNEW(String path, JSONArray data, Map headers, int version) {
        //add api version as part of request
        if (path.contains("?")) {
            path = path + "&version=" + String.valueOf(version);
        } else {
            path = path + "?version=" + String.valueOf(version);
        }

        String bodyStr = data.toString();
        String md5Path = path + "&hash=" + MD5Hash(bodyStr);
        Provider.lastPOSTerror = "";

        HttpURLConnection urlConnection = null;
        try {
            // make POST request to the given URL
            urlConnection = (HttpURLConnection) new URL(md5Path).openConnection();
            urlConnection.setRequestProperty("User-Agent", "Postero for Android");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            if (headers != null) {
                for (Object headerKey : headers.entrySet()) {
                    urlConnection.setRequestProperty(((Map.Entry) headerKey).getKey().toString(), ((Map.Entry) headerKey).getValue().toString());
                }
            }

            //AUTO-CLOSED
            try (OutputStreamWriter out = new OutputStreamWriter(
                    urlConnection.getOutputStream());) {
                out.write(bodyStr);
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            return new JSONObject(builder.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Provider.lastPOSTerror += "\n" + Provider.exceptionStacktraceToString(e);
        } catch (IOException e) {
            e.printStackTrace();
            Provider.lastPOSTerror += "\n" + Provider.exceptionStacktraceToString(e);
        } catch (JSONException e) {
            e.printStackTrace();
            Provider.lastPOSTerror += "\n" + Provider.exceptionStacktraceToString(e);
        }
        return null;
    }

    /**
     * Forwards to jsonGETNEW.
     */
    private static JSONObject jsonGET(String path, Map headers, int version) {
        return jsonGETNEW(path, headers, version);
    }

    /**
     * GETs a JSON object after adding the version parameter; the connection is disconnected in
     * finally whether or not parsing succeeded, and any failure returns null.
     */
    private static JSONObject jsonGETNEW(String path, Map headers, int version) {
        //add api version as part of request
        if (path.contains("?")) {
            path = path + "&version=" + String.valueOf(version);
        } else {
            path = path + "?version=" + String.valueOf(version);
        }

        JSONObject result = null;

        HttpURLConnection urlConnection = null;
        try {
            // make GET request to the given URL
            urlConnection = (HttpURLConnection) new URL(path).openConnection();
            urlConnection.setRequestProperty("User-Agent", "Postero for Android");
            urlConnection.setRequestMethod("GET");
            if (headers != null) {
                for (Object headerKey : headers.entrySet()) {
                    urlConnection.setRequestProperty(((Map.Entry) headerKey).getKey().toString(), ((Map.Entry) headerKey).getValue().toString());
                }
            }

            Connect(urlConnection, 3, 4000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            result = new JSONObject(builder.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Forwards to jsonGETArrayNEW.
     */
    private static JSONArray jsonGETArray(String path, Map headers, int version) {
        return jsonGETArrayNEW(path, headers, version);
    }

    /**
     * Array counterpart of jsonGETNEW: same version parameter, headers, retries and disconnect,
     * returning a JSONArray or null.
     */
    private static JSONArray jsonGETArrayNEW(String path, Map headers, int version) {

        //add api version as part of request
        if (path.contains("?")) {
            path = path + "&version=" + String.valueOf(version);
        } else {
            path = path + "?version=" + String.valueOf(version);
        }

        JSONArray result = null;

        HttpURLConnection urlConnection = null;
        try {
            // make GET request to the given URL
            urlConnection = (HttpURLConnection) new URL(path).openConnection();
            urlConnection.setRequestProperty("User-Agent", "Postero for Android");
            urlConnection.setRequestMethod("GET");

            if (headers != null) {
                for (Object headerKey : headers.entrySet()) {
                    urlConnection.setRequestProperty(((Map.Entry) headerKey).getKey().toString(), ((Map.Entry) headerKey).getValue().toString());
                }
            }

            Connect(urlConnection, 3, 4000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }

            result = new JSONArray(builder.toString());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Sets the connect timeout, then tries up to numRetries times, swallowing each failure; with 3
     * tries at 4000 ms, an unreachable host can take about 12 seconds before the caller continues.
     */
    private static void Connect(HttpURLConnection con, int numRetries, int timeout) {
        con.setConnectTimeout(timeout);
        boolean connected = false;
        int tries = 0;
        // The post-increment compares before counting, so numRetries 3 allows attempts with tries
        // 0, 1 and 2.
        while (!connected && tries++ < numRetries) {
            try {
                con.connect();
                connected = true;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Records which game is on screen; setGameHidden clears it only when the same game is hidden.
     */
    public static void setGameShown(int gameID) {
        Provider.currentVisibleGameID = gameID;
    }

    /**
     * Compares IDs so that hiding an older game after a newer one was shown does not clear the
     * newer one.
     */
    public static void setGameHidden(int gameID) {
        if (Provider.currentVisibleGameID == gameID) {
            Provider.currentVisibleGameID = 0;
        }
    }

    public static void setGameListVisible(boolean visible) {
        Provider.gameListVisible = visible;
    }

    /**
     * The margin widens only the candidate circle, so a ship of radius 10 with margin 5 is tested
     * as radius 15 against each planet's own radius.
     */
    public static boolean overlapsPlanet(Vector3D position, float radius, Level level, float margin) {
        for (PlanetDef planet : level.planets) {
            if (MathUtils.collideCircleCircle(position, planet.getPosition(), radius + margin, planet.getRadius())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the locally cached ship list when one exists, then sums the strongest ships.
     */
    public static int getPlayerMaxFleetPower(Context ctx, int numShipsAllowed) {
        JSONArray playerShips = Provider.getPlayerShips(ctx, false);
        return Provider.getPlayerMaxFleetPower(playerShips, numShipsAllowed);
    }

    /**
     * Sorts all ship powers from high to low and sums the first numShipsAllowed. Powers 5, 9 and 7
     * with 2 ships allowed give 9 + 7 = 16; ships whose JSON fails are skipped, and 0 or fewer
     * ships allowed gives 0.
     */
    public static int getPlayerMaxFleetPower(JSONArray playerShips, int numShipsAllowed) {
        ArrayList<Integer> powers = new ArrayList();
        for (int i = 0; i < playerShips.length(); i++) {
            try {
                powers.add(ShipBuilder.getMaxPower(playerShips.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(powers);
        Collections.reverse(powers);
        int power = 0;
        for (int i = 0; i < powers.size(); i++) {
            if (i < numShipsAllowed) {
                power = power + powers.get(i);
            }
        }
        return power;
    }

    /**
     * Captures the full stack trace text that printStackTrace would print, for storing in
     * lastPOSTerror.
     */
    public static String exceptionStacktraceToString(Exception e) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        e.printStackTrace(ps);
        ps.close();
        return os.toString();
    }

    private static ReentrantReadWriteLock shipBaseLock = new ReentrantReadWriteLock();


    /**
     * Reads the cached ship bases and downloads when there is no valid cache, the caller forces it
     * or setForceShipRefresh was called. A successful download replaces the cache and clears the
     * flag; a failed one returns null even if an older cached list existed.
     */
    public static JSONArray getShipBases(Context ctx, boolean forceRefresh) {

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray shipBases;
        if (prefs.contains(PREFS_SHIP_BASES)) {
            try {
                shipBases = new JSONArray(prefs.getString(PREFS_SHIP_BASES, ""));
            } catch (JSONException e) {
                e.printStackTrace();
                shipBases = null;
            }
        } else {
            shipBases = null;
        }

        if (shipBases == null || forceRefresh || _forceShipBaseRefresh) {
            shipBaseLock.readLock().lock();
            try {
                shipBases = jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_player_ship_bases_url)
                        .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
                if (shipBases != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREFS_SHIP_BASES, shipBases.toString());
                    editor.commit();

                    _forceShipBaseRefresh = false;
                }
            } finally {
                shipBaseLock.readLock().unlock();
            }
        }

        return shipBases;
    }

    private static ReentrantReadWriteLock shipsLock = new ReentrantReadWriteLock();

    /**
     * Stores an empty array for a player with no ship entry yet, so later reads find an empty list
     * instead of nothing and getPlayerShips does not download unless forced.
     */
    public static void initPlayerShips(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray playerShips;
        if (!prefs.contains(PREFS_PLAYER_SHIPS + getPlayerID(ctx))) {
            shipsLock.readLock().lock();
            try {
                playerShips = new JSONArray();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREFS_PLAYER_SHIPS + getPlayerID(ctx), playerShips.toString());
                editor.commit();
            } finally {
                shipsLock.readLock().unlock();
            }
        }
    }

    /**
     * Loads the ship list into memory on first use; returns null when neither memory nor
     * preferences hold one.
     */
    private static JSONArray getLocalPlayerShips(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (Provider._ships == null && prefs.contains(PREFS_PLAYER_SHIPS + getPlayerID(ctx))) {
            try {
                Provider._ships = new JSONArray(prefs.getString(PREFS_PLAYER_SHIPS + getPlayerID(ctx), ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return Provider._ships;
    }

    /**
     * Replaces the memory copy and the stored copy together so the two stay in step.
     */
    private static void setLocalPlayerShips(Context ctx, JSONArray playerShips) {
        Provider._ships = playerShips;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_PLAYER_SHIPS + getPlayerID(ctx), Provider._ships.toString());
        editor.commit();
    }

    /**
     * Uses the local list unless the caller forces a refresh or setForceShipRefresh was called.
     * When a download runs and fails, the result is null even if a local list existed; success
     * stores the list and clears the flag.
     */
    public static JSONArray getPlayerShips(Context ctx, boolean forceRefresh) {
        JSONArray playerShips = null;
        if (!forceRefresh) {
            playerShips = getLocalPlayerShips(ctx);
        }

        if (playerShips == null || forceRefresh || _forceShipRefresh) {
            shipsLock.readLock().lock();
            try {
                playerShips = jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_player_ships_url)
                        .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                        , null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
                if (playerShips != null) {
                    setLocalPlayerShips(ctx, playerShips);
                    _forceShipRefresh = false;
                }
            } finally {
                shipsLock.readLock().unlock();
            }
        }

        return playerShips;
    }

    /**
     * Builds the ID list once from getPlayerShips, skipping entries without an ID; later calls
     * return the same list.
     */
    public static ArrayList<Integer> getPlayerShipIDs(Context ctx) {
        if (Provider._playerShipIDs == null) {
            Provider._playerShipIDs = new ArrayList();
            //playerShips will either be cached or returned from server
            JSONArray playerShips = getPlayerShips(ctx, false);
            for (int i = 0; i < playerShips.length(); i++) {
                try {
                    Provider._playerShipIDs.add(playerShips.getJSONObject(i).getInt("ID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return Provider._playerShipIDs;
    }

    /**
     * Set by setForceShipRefresh and by submitStats2; getPlayerShips clears it only after a
     * successful download.
     */
    private static boolean _forceShipRefresh = false;
    /**
     * Set by setForceShipRefresh; getShipBases clears it after a successful download.
     */
    private static boolean _forceShipBaseRefresh = false;
    /**
     * Set by setForceShipRefresh; getPlayerShipCustomisations clears it after any download
     * attempt, even a failed one.
     */
    private static boolean _forceCustomisationsRefresh = false;

    /**
     * Returns the stored customisations unless forced or flagged, downloading otherwise. A
     * successful download is stored; a failed one returns null and still clears the force flag, so
     * the next call goes back to the stored copy.
     */
    public static JSONObject getPlayerShipCustomisations(Context ctx, boolean forceRefresh) {
        JSONObject customisations;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!forceRefresh && !_forceCustomisationsRefresh && prefs.contains(PREFS_PLAYER_SHIP_CUSTOMISATIONS + getPlayerID(ctx))) {
            try {
                customisations = new JSONObject(prefs.getString(PREFS_PLAYER_SHIP_CUSTOMISATIONS + getPlayerID(ctx), ""));
            } catch (JSONException e) {
                e.printStackTrace();
                customisations = null;
            }
        } else {
            customisations = null;
        }

        if (customisations == null || forceRefresh || _forceCustomisationsRefresh) {
            customisations = jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_player_ship_customisations_url)
                    .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            if (customisations != null) {
                Provider.savePlayerShipCustomisations(ctx, customisations);
            }
            _forceCustomisationsRefresh = false;
        }

        return customisations;
    }

    /**
     * Overwrites the stored customisations for the current player.
     */
    public static void savePlayerShipCustomisations(Context ctx, JSONObject customisations) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_PLAYER_SHIP_CUSTOMISATIONS + getPlayerID(ctx), customisations.toString());
        editor.commit();
    }

    /**
     * Merges the ship into the cached list when an entry with the same ID exists, copying Name,
     * Level, weapons, an optional Customisation and the Value of each upgrade whose ID matches. An
     * unknown ship is uploaded synchronously and appended under the returned ID, which is 0 on
     * failure. A background upload follows for merged ships and when no cache exists. Returns the
     * ship's ID.
     */
    public static int updateShip(Context ctx, JSONObject ship) {
        Log.d("Postero Provider", "UPDATING PLAYER SHIP");
        int upgradeShipID = 0;
        boolean upgraded = false;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray playerShips = getLocalPlayerShips(ctx);
        //update local cache
        if (playerShips != null) {
            for (int c = 0; c < playerShips.length(); c++) {
                try {
                    JSONObject playerShip = playerShips.getJSONObject(c);
                    if (playerShip.getInt("ID") == ship.getInt("ID")) {
                        upgraded = true;
                        upgradeShipID = playerShip.getInt("ID");
                        //update stats
                        playerShip.put("Name", ship.get("Name"));
                        playerShip.put("Level", ship.get("Level"));
                        JSONArray newUpgrades = ship.getJSONArray("equipProps");
                        JSONArray existingUpgrades = playerShip.getJSONArray("equipProps");
                        // Upgrades only overwrite values of entries the cached ship already has;
                        // an upgrade ID not present on the cached ship is ignored.
                        for (int i = 0; i < newUpgrades.length(); i++) {
                            for (int i2 = 0; i2 < existingUpgrades.length(); i2++) {
                                JSONObject newUpgrade = newUpgrades.getJSONObject(i);
                                JSONObject existingUpgrade = existingUpgrades.getJSONObject(i2);
                                if (existingUpgrade.getInt("ID") == newUpgrade.getInt("ID")) {
                                    existingUpgrade.put("Value", newUpgrade.getInt("Value"));
                                }
                            }
                        }
                        playerShip.put("weapons", ship.getJSONArray("weapons"));
                        if(ship.has("Customisation")){
                            playerShip.put("Customisation", ship.getJSONObject("Customisation"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // uploadShip runs on the calling thread here, so the ID is known before the ship joins
            // the cache.
            if (!upgraded) {
                upgradeShipID = uploadShip(ctx, ship);
                try {
                    ship.put("ID", upgradeShipID);
                    //add ship to local cache
                    playerShips.put(ship);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (playerShips != null) {
            setLocalPlayerShips(ctx, playerShips);
        }

        //push to the server when a cached ship was updated or there is no local cache yet
        if (upgraded || playerShips == null) {
            UpdateShipThread ust = new UpdateShipThread(ctx.getApplicationContext(), ship);
            ust.start();
        }

        return upgradeShipID;
    }

    /**
     * Posts the ship and returns the PlayerShipID from the response. The space-port refresh flag
     * is raised before the result is inspected, and any exception, including a null response,
     * yields 0.
     */
    private static int uploadShip(Context ctx, JSONObject ship) {
        int playerShipID = 0;
        try {
            JSONObject result = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.update_ship_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))),
                    ship, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            setRefreshSpacePort();
            try {
                if (result.has("error")) {
                    Log.e("updateShip", result.getString("error"));
                }
                playerShipID = result.getInt("PlayerShipID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            //failed uploads return ship id 0
        }
        return playerShipID;
    }

    /**
     * Drops the ship from the cached list, starts the server-side scrap on a background thread and
     * credits the scrap value locally at once, without waiting for the server. For 100 stored
     * credits and a scrap value of 25, the local state shows 125 immediately.
     */
    public static void scrapShip(Context ctx, int playerShipID, int scrapValue) {
        JSONArray playerShips = getLocalPlayerShips(ctx);

        //update local cache
        if (playerShips != null) {
            try {
                JSONArray newShips = new JSONArray();
                for (int c = 0; c < playerShips.length(); c++) {

                    JSONObject playerShip = playerShips.getJSONObject(c);
                    if (playerShip.getInt("ID") != playerShipID) {
                        newShips.put(playerShip);
                    }
                }

                setLocalPlayerShips(ctx, newShips);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ScrapShipThread sst = new ScrapShipThread(ctx, playerShipID, scrapValue);
        sst.start();

        //update player credits 
        JSONObject playerState = getPlayerState(ctx);

        try {
            playerState.put("credits", (playerState.getInt("credits") + scrapValue));
            savePlayerStateLocal(ctx, playerState);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads one ship off the calling thread; the context and ship references are cleared when it
     * finishes.
     */
    private static class UpdateShipThread extends Thread {

        private Context _ctx;
        private JSONObject _ship;

        public UpdateShipThread(Context ctx, JSONObject ship) {
            this._ctx = ctx;
            this._ship = ship;
        }

        @Override
        public void run() {
            SharedPreferences prefs = _ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            //without a local ship cache the upload runs under the write lock
            if (!prefs.contains(PREFS_PLAYER_SHIPS + getPlayerID(_ctx))) {
                // Taken only when the player has no stored ship list; the finally block releases
                // it only if this thread holds it, which pairs with the conditional lock here.
                shipsLock.writeLock().lock();
            }
            try {
                Provider.uploadShip(this._ctx, this._ship);
            } finally {
                if (shipsLock.isWriteLockedByCurrentThread()) {
                    shipsLock.writeLock().unlock();
                }
                this._ctx = null;
                this._ship = null;
            }
        }

    }

    /**
     * Posts a scrap request with the ship ID and scrap value, raises the space-port refresh flag
     * and logs any error the server returns.
     */
    private static class ScrapShipThread extends Thread {

        private Context _ctx;
        private int _playerShipID;
        private int _scrapValue;

        public ScrapShipThread(Context ctx, int playerShipID, int scrapValue) {
            this._ctx = ctx;
            this._playerShipID = playerShipID;
            this._scrapValue = scrapValue;
        }

        @Override
        public void run() {
            try {
                JSONObject scrapShip = new JSONObject();

                scrapShip.put("ID", _playerShipID);
                scrapShip.put("ScrapValue", _scrapValue);

                JSONObject result = jsonPOST(
                        "http://" + Provider.getSettings(_ctx).serverIP + "/" + _ctx.getString(R.string.scrap_ship_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(_ctx))),
                        scrapShip, null, Integer.parseInt(_ctx.getString(R.string.postero_api_version)));
                setRefreshSpacePort();
                try {
                    if (result.has("error")) {
                        Log.e("updateShip", result.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Posts a ship-base upgrade in the background and raises the space-port refresh flag; the
     * write lock on the ship-base lock is taken only when the player has no stored ship list.
     */
    private static class UpgradePlayerShipThread extends Thread {

        private Context _ctx;
        private JSONObject _playerShip;

        public UpgradePlayerShipThread(Context ctx, JSONObject playerShip) {
            this._ctx = ctx;
            this._playerShip = playerShip;
        }

        @Override
        public void run() {
            SharedPreferences prefs = _ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (!prefs.contains(PREFS_PLAYER_SHIPS + getPlayerID(_ctx))) {
                shipBaseLock.writeLock().lock();
            }

            try {
                JSONObject result = jsonPOST(
                        "http://" + Provider.getSettings(_ctx).serverIP + "/" + _ctx.getString(R.string.upgrade_ship_base_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(_ctx))),
                        _playerShip, null, Integer.parseInt(_ctx.getString(R.string.postero_api_version)));
                setRefreshSpacePort();

                try {
                    result.getBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } finally {
                if (shipBaseLock.isWriteLocked()) {
                    shipBaseLock.writeLock().unlock();
                }

                this._ctx = null;
                this._playerShip = null;
            }
        }
    }

    /**
     * Makes an independent copy through a serialize-and-parse round trip, so the background thread
     * posts data the caller cannot change afterwards.
     */
    public static void upgradePlayerShip(Context ctx, JSONObject upgrade) {
        try {
            upgradePlayerShip(ctx, new JSONObject(upgrade.toString()), upgrade.getInt("ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies MaxEquipCredit, HardwarePorts and each matching upgrade's MaxValue, MaxMaxValue and
     * UpgradeCost into the cached ship with the given ID, stores the list and then posts the
     * upgrade in the background. Upgrades the cached ship lacks are ignored.
     */
    public static void upgradePlayerShip(Context ctx, JSONObject playerShip, Integer PlayerShipID) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray playerShips = getLocalPlayerShips(ctx);
        //update local cache
        if (playerShips != null) {
            for (int c = 0; c < playerShips.length(); c++) {
                try {
                    JSONObject ship = playerShips.getJSONObject(c);
                    if (ship.getInt("ID") == PlayerShipID.intValue()) {
                        //update stats
                        ship.put("MaxEquipCredit", playerShip.getInt("MaxEquipCredit"));
                        ship.put("HardwarePorts", playerShip.getInt("HardwarePorts"));
                        JSONArray newUpgrades = playerShip.getJSONArray("equipProps");
                        JSONArray existingUpgrades = ship.getJSONArray("equipProps");
                        for (int i = 0; i < newUpgrades.length(); i++) {
                            for (int i2 = 0; i2 < existingUpgrades.length(); i2++) {
                                JSONObject newUpgrade = newUpgrades.getJSONObject(i);
                                JSONObject existingUpgrade = existingUpgrades.getJSONObject(i2);
                                if (existingUpgrade.getInt("ID") == newUpgrade.getInt("ID")) {
                                    existingUpgrade.put("MaxValue", newUpgrade.getInt("MaxValue"));
                                    existingUpgrade.put("MaxMaxValue", newUpgrade.getInt("MaxMaxValue"));
                                    existingUpgrade.put("UpgradeCost", newUpgrade.getInt("UpgradeCost"));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            setLocalPlayerShips(ctx, playerShips);
        }

        UpgradePlayerShipThread upst = new UpgradePlayerShipThread(ctx, playerShip);
        upst.start();
    }

    /**
     * Posts the unlock synchronously; the ship ID is optional and left out when null. A failure
     * reported by the server is only logged.
     */
    public static void unlockCustomisation(Context ctx, Integer shipID, int customisationID) {
        try {
            JSONObject customisation = new JSONObject();

            if (shipID != null) {
                customisation.put("shipID", shipID);
            }
            customisation.put("customisationID", customisationID);

            JSONObject result = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.unlock_customisation_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))),
                    customisation, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            try {
                if (!result.getBoolean("success")) {
                    Log.e("unlck cust", result.getString("error"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves the stored stats unless none exist or a refresh is forced. A successful download is
     * stored and its xp, credits, wins, losses, draws and tutorialsComplete are copied into the
     * player state, which is then saved and gets its rank recomputed.
     */
    public static JSONObject getPlayerStats(Context ctx, boolean forceRefresh) {
        JSONObject stats;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String statsStr = prefs.getString(PREFS_CURRENT_PLAYER_STATS + getPlayerID(ctx), null);
        if (statsStr == null || _forceStatsRefresh || forceRefresh) {
            stats = jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_player_stats_url)
                    .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            if (stats != null) {
                _forceStatsRefresh = false;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREFS_CURRENT_PLAYER_STATS + getPlayerID(ctx), stats == null ? null : stats.toString());
                editor.commit();

                // The copy below assumes a player state is loaded.
                JSONObject playerState = Provider.getPlayerState(ctx);
                try {
                    if (stats.has("xp")) {
                        playerState.put("xp", stats.getInt("xp"));
                    }
                    if (stats.has("credits")) {
                        playerState.put("credits", stats.getInt("credits"));
                    }
                    if (stats.has("wins")) {
                        playerState.put("wins", stats.getInt("wins"));
                    }
                    if (stats.has("losses")) {
                        playerState.put("losses", stats.getInt("losses"));
                    }
                    if (stats.has("draws")) {
                        playerState.put("draws", stats.getInt("draws"));
                    }
                    if (stats.has("tutorialsComplete")) {
                        playerState.put("tutorialsComplete", stats.getJSONArray("tutorialsComplete"));
                    }
                    Provider.savePlayerStateLocal(ctx, playerState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                stats = new JSONObject(statsStr);
            } catch (JSONException e) {
                e.printStackTrace();
                stats = null;
            }
        }

        return stats;
    }

    /**
     * One cache slot per history period 1 to 4; setForceStatsRefresh clears all four.
     */
    private static JSONObject playerStatsPeriod1 = null;
    private static JSONObject playerStatsPeriod2 = null;
    private static JSONObject playerStatsPeriod3 = null;
    private static JSONObject playerStatsPeriod4 = null;

    /**
     * Serves periods 1 to 4 from memory once fetched; any other period is requested every time and
     * never cached. A null download is stored, but the non-null checks above mean it is simply
     * fetched again next time.
     */
    public static JSONObject getPlayerStatsHistory(Context ctx, int period) {
        JSONObject stats;

        if (period == 1 && Provider.playerStatsPeriod1 != null) {
            return Provider.playerStatsPeriod1;
        }

        if (period == 2 && Provider.playerStatsPeriod2 != null) {
            return Provider.playerStatsPeriod2;
        }

        if (period == 3 && Provider.playerStatsPeriod3 != null) {
            return Provider.playerStatsPeriod3;
        }

        if (period == 4 && Provider.playerStatsPeriod4 != null) {
            return Provider.playerStatsPeriod4;
        }

        stats = jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_player_stats_history_url)
                .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))).replace("[period]", String.valueOf(period)), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        if (period == 1) {
            Provider.playerStatsPeriod1 = stats;
        } else if (period == 2) {
            Provider.playerStatsPeriod2 = stats;
        } else if (period == 3) {
            Provider.playerStatsPeriod3 = stats;
        } else if (period == 4) {
            Provider.playerStatsPeriod4 = stats;
        }
        return stats;
    }

    /**
     * Caches each listing under its full request URL; because containsKey is used, a failed
     * download is cached as null and returned as null until setForceStatsRefresh discards the map.
     */
    public static JSONArray getTopPlayers(Context ctx, int period, String orderBy) {

        if (Provider.topPlayers == null) {
            Provider.topPlayers = new HashMap<String, JSONArray>();
        }

        String path = "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_top_players_history_url)
                .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))).replace("[period]", String.valueOf(period)).replace("[order]", orderBy);

        if (Provider.topPlayers.containsKey(path)) {
            return Provider.topPlayers.get(path);
        }

        JSONArray listing = jsonGETArray(path, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
        Provider.topPlayers.put(path, listing);
        return listing;
    }

    /**
     * Same URL-keyed caching as getTopPlayers, including cached null results, applied to the ship
     * leaderboard.
     */
    public static JSONArray getTopShips(Context ctx, int period, String orderBy) {

        if (Provider.topShips == null) {
            Provider.topShips = new HashMap<String, JSONArray>();
        }

        String path = "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_top_ships_history_url)
                .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))).replace("[period]", String.valueOf(period)).replace("[order]", orderBy);

        if (Provider.topShips.containsKey(path)) {
            return Provider.topShips.get(path);
        }

        JSONArray listing = jsonGETArray(path, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
        Provider.topShips.put(path, listing);
        return listing;
    }

    /**
     * The stored value is an array of {gameID, ships:[…]} entries; this collects the stats of the
     * requested game keyed by shipID. No stored data, or no entry for the game, gives an empty
     * SparseArray.
     */
    public static SparseArray<ShipStats> getShipStats(Context ctx, int gameID) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray allGamesShipStats;
        SparseArray<ShipStats> shipStats = new SparseArray();
        try {
            String pref = prefs.getString(PREFS_CURRENT_GAME_STATS + getPlayerID(ctx), null);
            if (pref == null) {
                return shipStats;
            }
            allGamesShipStats = new JSONArray(pref);
            for (int g = 0; g < allGamesShipStats.length(); g++) {
                if (allGamesShipStats.getJSONObject(g).getInt("gameID") == gameID) {
                    JSONArray gameShipStats = allGamesShipStats.getJSONObject(g).getJSONArray("ships");
                    for (int s = 0; s < gameShipStats.length(); s++) {
                        JSONObject ss = gameShipStats.getJSONObject(s);
                        shipStats.put(ss.getInt("shipID"), new ShipStats(ss));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return shipStats;
    }

    /**
     * Serializes the game's ship stats and either replaces the ships of the existing entry for
     * this gameID or appends a new entry. Saving game 7 when only game 3 is stored gives
     * [{gameID:3,…},{gameID:7,…}].
     */
    private static void saveShipStats(Context ctx, int gameID, SparseArray<ShipStats> ships) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray allGamesShipStats = null;
        try {
            String pref = prefs.getString(PREFS_CURRENT_GAME_STATS + getPlayerID(ctx), null);
            if (pref != null) {
                allGamesShipStats = new JSONArray(pref);
            } else {
                allGamesShipStats = new JSONArray();
            }
            JSONArray gameShipStats = new JSONArray();
            for (int s = 0; s < ships.size(); s++) {
                gameShipStats.put(ships.get(ships.keyAt(s)).toJSON());
            }

            //replace the stats of this game, or add a new entry for it
            boolean success = false;
            for (int g = 0; g < allGamesShipStats.length(); g++) {
                if (allGamesShipStats.getJSONObject(g).getInt("gameID") == gameID) {
                    allGamesShipStats.getJSONObject(g).put("ships", gameShipStats);
                    success = true;
                }
            }
            if (!success) {
                JSONObject gameItem = new JSONObject();
                gameItem.put("gameID", gameID);
                gameItem.put("ships", gameShipStats);
                allGamesShipStats.put(gameItem);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_CURRENT_GAME_STATS + getPlayerID(ctx), allGamesShipStats == null ? null : allGamesShipStats.toString());
        editor.commit();
    }

    /**
     * Uploads the pending credit total. The value sent is remembered, and on success only that
     * amount is subtracted under creditLock, so credits added meanwhile stay pending: 50 sent
     * while 20 more arrive leaves 70 - 50 = 20.
     */
    public static class SubmitCreditsThread extends Thread {

        private Context _ctx;

        public SubmitCreditsThread(Context ctx) {
            this._ctx = ctx;
        }

        @Override
        public void run() {
            try {
                JSONObject submission = new JSONObject();

                SharedPreferences prefs = _ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                final int newCredits = prefs.getInt(PREFS_NEW_CREDITS_NOT_UPLOADED + getPlayerID(_ctx), 0);
                submission.put("deltaCredits", newCredits);

                JSONObject result = jsonPOST(
                        "http://" + Provider.getSettings(_ctx).serverIP + "/" + _ctx.getString(R.string.submit_credits_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(_ctx))),
                        submission, null, Integer.parseInt(_ctx.getString(R.string.postero_api_version)));
                Log.d("subCredits", String.valueOf(result));
                if (result != null && result.has("success") && result.getBoolean("success")) {
                    creditLock.lock();
                    try {
                        //subtract the credits just uploaded from the pending amount
                        int currentNewCredits = prefs.getInt(PREFS_NEW_CREDITS_NOT_UPLOADED + getPlayerID(_ctx), 0);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(PREFS_NEW_CREDITS_NOT_UPLOADED + getPlayerID(_ctx), currentNewCredits - newCredits);
                        editor.commit();

                    } finally {
                        creditLock.unlock();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                _ctx = null;
            }
        }
    }

    /**
     * One-shot signal that ship data changed on the server; set by the upload threads and
     * read-and-cleared by getRefreshSpacePort.
     */
    private static boolean _refreshSpacePort = false;

    /**
     * Returns the flag and clears it, so only the first caller after a change sees true.
     */
    public static boolean getRefreshSpacePort() {
        boolean refresh = _refreshSpacePort;
        _refreshSpacePort = false;
        return refresh;
    }

    public static void setRefreshSpacePort() {
        _refreshSpacePort = true;
    }
    /**
     * One-shot hand-off slot for a level; setPendingLevelDef stores it and getPendingLevelDef
     * returns it once, then clears it.
     */
    private static Level _pendingLevelDef;

    public static Level getPendingLevelDef() {
        Level level = _pendingLevelDef;
        _pendingLevelDef = null;
        return level;
    }

    public static void setPendingLevelDef(Level level) {
        _pendingLevelDef = level;
    }

    /**
     * Adds XP to one ship's stats for one game as a read-modify-write of the stored stats, done
     * under logShipStatsLock so concurrent log threads cannot overwrite each other's changes.
     */
    private static class LogXPThread implements Runnable {

        private Context _context;

        private int _gameID;
        private int _newXP;
        private int _shipID;

        public LogXPThread(Context ctx, int gameID, int shipID, int newXP) {
            this._context = ctx;

            this._gameID = gameID;
            this._shipID = shipID;
            this._newXP = newXP;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(_context, _gameID);
                ShipStats gameSpecificShipStats = ships.get(_shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(_shipID, _gameID);
                    ships.put(_shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._xp += _newXP;
                Log.d("shipStats", "added " + String.valueOf(_newXP) + " to ship:" + _shipID);
                Provider.saveShipStats(_context, _gameID, ships);
            } catch (Exception ex) {
                // Unlike the other log threads, failures here go to the stored error log instead
                // of propagating.
                Provider.logError2(_context, ex, "Error logging XP");
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Serializes every read-modify-write of the per-game ship stats across the log threads and the
     * synchronous win, loss and draw loggers.
     */
    private static Lock logShipStatsLock = new ReentrantLock();

    /**
     * Only interactive play is recorded; with interactive false the XP is dropped. Each call
     * starts its own thread.
     */
    public static void logXP(Context ctx, boolean interactive, int gameID, int shipID, int xp) {
        if (interactive) {
            (new Thread(new LogXPThread(ctx, gameID, shipID, xp))).start();
        }
    }

    /**
     * Counts one hit and then logs the damage through logDamageDealt, which starts a separate
     * thread that waits for this thread to release the lock.
     */
    private static class LogHitThread implements Runnable {

        private int _gameID;
        private int _shipID;
        private float _damage;
        private Context _context;

        public LogHitThread(Context ctx, int gameID, int shipID, float damage) {
            this._context = ctx;

            this._gameID = gameID;
            this._shipID = shipID;
            this._damage = damage;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(_context, _gameID);
                ShipStats gameSpecificShipStats = ships.get(_shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(_shipID, _gameID);
                    ships.put(_shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._hits++;

                Provider.saveShipStats(_context, _gameID, ships);

                Provider.logDamageDealt(_context, true, _gameID, _shipID, _damage);

            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Starts a LogHitThread for interactive play only; the hit count and the damage total are
     * saved in two separate writes.
     */
    public static void logHit(Context ctx, boolean interactive, int gameID, int shipID, float damage) {
        if (interactive) {
            (new Thread(new LogHitThread(ctx, gameID, shipID, damage))).start();
        }
    }

    /**
     * Increments the shot count for the ship in this game under logShipStatsLock.
     */
    private static class LogShotThread implements Runnable {

        private int _gameID;
        private int _shipID;
        private Context _context;

        public LogShotThread(Context ctx, int gameID, int shipID) {
            this._context = ctx;

            this._gameID = gameID;
            this._shipID = shipID;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(_context, _gameID);
                ShipStats gameSpecificShipStats = ships.get(_shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(_shipID, _gameID);
                    ships.put(_shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._shots++;

                Provider.saveShipStats(_context, _gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Starts a LogShotThread for interactive play only.
     */
    public static void logShot(Context ctx, boolean interactive, int gameID, int shipID) {
        if (interactive) {
            (new Thread(new LogShotThread(ctx, gameID, shipID))).start();
        }
    }

    /**
     * Adds the given damage to the ship's dealt total for this game under logShipStatsLock.
     */
    private static class LogDamageDealtThread implements Runnable {

        private Context _context;

        private int _gameID;
        private int _shipID;
        private float _damageDealt;

        public LogDamageDealtThread(Context ctx, int gameID, int shipID, float damageDealt) {
            this._context = ctx;

            this._gameID = gameID;
            this._shipID = shipID;
            this._damageDealt = damageDealt;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(_context, _gameID);
                ShipStats gameSpecificShipStats = ships.get(_shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(_shipID, _gameID);
                    ships.put(_shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._damageDealt += _damageDealt;
                Provider.saveShipStats(_context, _gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Starts a LogDamageDealtThread for interactive play only; LogHitThread also calls this with
     * interactive true.
     */
    public static void logDamageDealt(Context ctx, boolean interactive, int gameID, int shipID, float damageDealt) {
        if (interactive) {
            (new Thread(new LogDamageDealtThread(ctx, gameID, shipID, damageDealt))).start();
        }
    }

    /**
     * Adds the given damage to the ship's taken total for this game under logShipStatsLock.
     */
    private static class LogDamageTakenThread implements Runnable {

        private Context _context;

        private int _gameID;
        private int _shipID;
        private float _damageTaken;

        public LogDamageTakenThread(Context ctx, int gameID, int shipID, float damageTaken) {
            this._context = ctx;

            this._gameID = gameID;
            this._shipID = shipID;
            this._damageTaken = damageTaken;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(_context, _gameID);
                ShipStats gameSpecificShipStats = ships.get(_shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(_shipID, _gameID);
                    ships.put(_shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._damageTaken += this._damageTaken;
                Provider.saveShipStats(_context, _gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Starts a LogDamageTakenThread for interactive play only.
     */
    public static void logDamageTaken(Context ctx, boolean interactive, int gameID, int shipID, float damageTaken) {
        if (interactive) {
            (new Thread(new LogDamageTakenThread(ctx, gameID, shipID, damageTaken))).start();
        }
    }

    /**
     * Increments the ship's destroyed-ships count for this game under logShipStatsLock.
     */
    private static class LogDestroyedAnotherShip implements Runnable {

        private Context _context;

        private int _gameID;
        private int _shipID;

        public LogDestroyedAnotherShip(Context ctx, int gameID, int shipID) {
            this._context = ctx;

            this._gameID = gameID;
            this._shipID = shipID;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(_context, _gameID);
                ShipStats gameSpecificShipStats = ships.get(_shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(_shipID, _gameID);
                    ships.put(_shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._shipsDestroyed++;
                Provider.saveShipStats(_context, _gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }

        }
    }

    /**
     * Starts a LogDestroyedAnotherShip task for interactive play only.
     */
    public static void logDestroyedAnotherShip(Context ctx, boolean interactive, int gameID, int shipID) {
        if (interactive) {
            (new Thread(new LogDestroyedAnotherShip(ctx, gameID, shipID))).start();
        }
    }

    /**
     * Increments the ship's collected-powerups count for this game under logShipStatsLock.
     */
    private static class LogPowerupCollectedThread implements Runnable {

        private Context _context;

        private int _gameID;
        private int _shipID;

        public LogPowerupCollectedThread(Context ctx, int gameID, int shipID) {
            this._context = ctx;

            this._gameID = gameID;
            this._shipID = shipID;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(_context, _gameID);
                ShipStats gameSpecificShipStats = ships.get(_shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(_shipID, _gameID);
                    ships.put(_shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._powerupsCollected++;
                Provider.saveShipStats(_context, _gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Starts a LogPowerupCollectedThread for interactive play only.
     */
    public static void logPowerupCollected(Context ctx, boolean interactive, int gameID, int shipID) {
        if (interactive) {
            (new Thread(new LogPowerupCollectedThread(ctx, gameID, shipID))).start();
        }
    }

    /**
     * Increments the ship's _chardsy counter for this game under logShipStatsLock.
     */
    private static class LogChardsyThread implements Runnable {

        private Context _context;

        private int _gameID;
        private int _shipID;

        public LogChardsyThread(Context ctx, int gameID, int shipID) {
            this._context = ctx;

            this._gameID = gameID;
            this._shipID = shipID;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(_context, _gameID);
                ShipStats gameSpecificShipStats = ships.get(_shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(_shipID, _gameID);
                    ships.put(_shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._chardsy++;
                Provider.saveShipStats(_context, _gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Starts a LogChardsyThread for interactive play only.
     */
    public static void logChardsy(Context ctx, boolean interactive, int gameID, int shipID) {
        if (interactive) {
            (new Thread(new LogChardsyThread(ctx, gameID, shipID))).start();
        }
    }

    /**
     * Records a win on the calling thread rather than on a new thread, so it blocks until any
     * running log thread releases logShipStatsLock.
     */
    public static void logShipWin(Context ctx, boolean interactive, int gameID, int shipID) {
        if (interactive) {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(ctx, gameID);
                ShipStats gameSpecificShipStats = ships.get(shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(shipID, gameID);
                    ships.put(shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._wins++;
                Provider.saveShipStats(ctx, gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Synchronous loss counterpart of logShipWin, using the same lock.
     */
    public static void logShipLoss(Context ctx, boolean interactive, int gameID, int shipID) {
        if (interactive) {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(ctx, gameID);
                ShipStats gameSpecificShipStats = ships.get(shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(shipID, gameID);
                    ships.put(shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._losses++;
                Provider.saveShipStats(ctx, gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Synchronous draw counterpart of logShipWin, using the same lock.
     */
    public static void logShipDraw(Context ctx, boolean interactive, int gameID, int shipID) {
        if (interactive) {
            Provider.logShipStatsLock.lock();
            try {
                SparseArray<ShipStats> ships = Provider.getShipStats(ctx, gameID);
                ShipStats gameSpecificShipStats = ships.get(shipID);
                if (gameSpecificShipStats == null) {
                    gameSpecificShipStats = new ShipStats(shipID, gameID);
                    ships.put(shipID, gameSpecificShipStats);
                }
                gameSpecificShipStats._draws++;
                Provider.saveShipStats(ctx, gameID, ships);
            } finally {
                Provider.logShipStatsLock.unlock();
            }
        }
    }

    /**
     * Shared by logAddCredits and SubmitCreditsThread, so adding credits and subtracting the
     * uploaded amount never interleave.
     */
    private static ReentrantLock creditLock = new ReentrantLock();

    /**
     * Adds to the pending credit total under creditLock, then starts an upload thread; zero is
     * ignored, and each nonzero call starts its own upload.
     */
    public static void logAddCredits(Context ctx, int credits) {
        if (credits != 0) {
            creditLock.lock();
            try {
                SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                int newCredits = prefs.getInt(PREFS_NEW_CREDITS_NOT_UPLOADED + getPlayerID(ctx), 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(PREFS_NEW_CREDITS_NOT_UPLOADED + getPlayerID(ctx), newCredits + credits);
                editor.commit();

            } finally {
                creditLock.unlock();
            }
            //now that local credits have been updated, submit them
            Provider.submitCreditsChange(ctx);
        }
    }

    /**
     * Guards the pending XP and pending tutorial entries and the stats read in submitStats2.
     */
    private static ReentrantLock statsLock = new ReentrantLock();

    /**
     * Only accumulates XP locally; nothing is sent until submitStats2 runs. Zero is ignored.
     */
    public static void logAddPlayerXP(Context ctx, int xp) {
        if (xp != 0) {
            statsLock.lock();
            try {
                SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                int newXP = prefs.getInt(PREFS_NEW_XP_NOT_UPLOADED + getPlayerID(ctx), 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(PREFS_NEW_XP_NOT_UPLOADED + getPlayerID(ctx), newXP + xp);
                editor.commit();

            } finally {
                statsLock.unlock();
            }
        }
    }

    /**
     * Passes the application context so the thread does not hold on to a short-lived context.
     */
    private static void submitCreditsChange(Context ctx) {
        SubmitCreditsThread sct = new SubmitCreditsThread(ctx.getApplicationContext());
        sct.start();
    }

    /**
     * Marks ships, ship bases and customisations as stale so their next getter downloads.
     */
    public static void setForceShipRefresh() {
        Provider._forceShipRefresh = true;
        _forceShipBaseRefresh = true;
        _forceCustomisationsRefresh = true;
    }

    /**
     * Marks stats, replays and maps as stale and drops the history and leaderboard caches, so
     * every stats view refetches on next access.
     */
    public static void setForceStatsRefresh() {
        Provider._forceStatsRefresh = true;
        _forceReplaysRefresh = true;
        _forceMapsRefresh = true;
        Provider.playerStatsPeriod1 = null;
        Provider.playerStatsPeriod2 = null;
        Provider.playerStatsPeriod3 = null;
        Provider.playerStatsPeriod4 = null;
        Provider.topPlayers = null;
        Provider.topShips = null;
    }

    /**
     * Gathers the stored ship stats, adds any given entries not already present, and posts them
     * with pending XP, the current rank and pending tutorials. The reply decides what is cleared:
     * full success clears everything pending, and otherwise the ships the server rejected are kept
     * for the next call. Ship, stats, replay and map caches are then marked stale.
     */
    public static void submitStats2(Context ctx, ArrayList<ShipStats> localStatsToSubmit) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            int newXP = prefs.getInt(PREFS_NEW_XP_NOT_UPLOADED + getPlayerID(ctx), 0);
            Log.i("SubmitStats2", "New XP not uploaded: " + String.valueOf(newXP));

            JSONArray allGamesShipStats = null;

            Provider.statsLock.lock();
            try {
                String pref = prefs.getString(PREFS_CURRENT_GAME_STATS + getPlayerID(ctx), null);
                allGamesShipStats = new JSONArray();
                if (pref != null) {
                    //the log threads store one entry per game, with its ships' stats under "ships";
                    //ships the server did not accept are stored one entry each
                    JSONArray stored = new JSONArray(pref);
                    for (int g = 0; g < stored.length(); g++) {
                        JSONArray gameShips = stored.getJSONObject(g).optJSONArray("ships");
                        if (gameShips == null) {
                            allGamesShipStats.put(stored.getJSONObject(g));
                        }
                        for (int s = 0; gameShips != null && s < gameShips.length(); s++) {
                            allGamesShipStats.put(gameShips.getJSONObject(s));
                        }
                    }
                }
            } finally {
                Provider.statsLock.unlock();
            }

            if (localStatsToSubmit != null) {
                for (int i = 0; i < localStatsToSubmit.size(); i++) {
                    ShipStats candidate = localStatsToSubmit.get(i);
                    JSONObject obj = candidate.toJSON();
                    boolean exists = false;
                    for (int j = 0; j < allGamesShipStats.length(); j++) {
                        JSONObject storedStat = allGamesShipStats.getJSONObject(j);
                        // An entry counts as a duplicate when both gameID and playerShipID match a
                        // stored one, so a ship can have one entry per game.
                        if (storedStat.getInt("gameID") == obj.getInt("gameID") && storedStat.getInt("playerShipID") == obj.getInt("playerShipID")) {
                            exists = true;
                        }
                    }
                    if (!exists) {
                        allGamesShipStats.put(obj);
                    }
                }
            }

            JSONObject summary = new JSONObject();
            summary.put("ships", allGamesShipStats);
            summary.put("playerXP", newXP);
            // The rank is computed from the local player state, which may already include XP not
            // yet accepted by the server.
            Rank playerRank = Provider.getPlayerRank(ctx, Provider.getPlayerState(ctx));
            summary.put("rankID", playerRank.id);

            String pendingTutorialStr = prefs.getString(PREFS_PENDING_TUTORIALS_COMPLETE + getPlayerID(ctx), null);
            if (pendingTutorialStr != null) {
                JSONArray pendingTutorialArr = new JSONArray(pendingTutorialStr);
                summary.put("tutorialsComplete", pendingTutorialArr);
            }

            JSONObject result = Provider.jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.submit_stats_2_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))),
                    summary, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

            if (result != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                //new objects may be unlocked even when only part of the submission succeeded
                if ((result.optBoolean("someSuccess") || result.getBoolean("success")) && result.has("unlocked")) {

                    //merge the new unlocks with those stored before
                    String existingUnlockFromStore = prefs.getString(PREFS_NEW_UNLOCKED + getPlayerID(ctx), null);
                    JSONArray existingUnlocked = null;
                    if (existingUnlockFromStore != null) {
                        existingUnlocked = new JSONArray(existingUnlockFromStore);
                    }

                    // New unlocks come first and earlier unseen ones are appended after them, so
                    // nothing is lost if the player has not viewed the previous batch.
                    JSONArray unlocked = result.getJSONArray("unlocked");
                    if (existingUnlocked != null) {
                        for (int k = 0; k < existingUnlocked.length(); k++) {
                            unlocked.put(existingUnlocked.getJSONObject(k));
                        }
                    }
                    editor.putString(PREFS_NEW_UNLOCKED + getPlayerID(ctx), unlocked.toString());
                    editor.commit();
                }

                // getBoolean throws when success is missing, which skips to the outer catch and
                // leaves the refresh flags below unset.
                if (result.getBoolean("success")) {
                    //clear local pending stats on success
                    editor.putString(PREFS_CURRENT_GAME_STATS + getPlayerID(ctx), null);
                    editor.putInt(PREFS_NEW_XP_NOT_UPLOADED + getPlayerID(ctx), 0);
                    editor.putString(PREFS_PENDING_TUTORIALS_COMPLETE + getPlayerID(ctx), null);
                    editor.commit();
                } else {
                    if (result.has("nonUpdatedShips")) {
                        //keep the stats the server did not accept and submit them next time
                        Provider.statsLock.lock();
                        // The rejected entries replace the stored stats as a flat list; an empty
                        // or missing list removes the stored value.
                        JSONArray nonUpdated = result.getJSONArray("nonUpdatedShips");
                        try {
                            editor.putString(PREFS_CURRENT_GAME_STATS + getPlayerID(ctx), nonUpdated == null || nonUpdated.length() == 0 ? null : nonUpdated.toString());
                            editor.commit();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            Provider.statsLock.unlock();
                        }
                        Log.w("submitStats", String.valueOf(nonUpdated.length()) + " of " + String.valueOf(allGamesShipStats.length()) + " ships NOT submitted");
                    }
                    if (result.has("error")) {
                        Log.w("submitStats", "Server error: " + result.getString("error"));
                    }
                    //some stats submitted also
                    if (result.has("someSuccess")) {
                        editor.putInt(PREFS_NEW_XP_NOT_UPLOADED + getPlayerID(ctx), 0);
                        editor.putString(PREFS_PENDING_TUTORIALS_COMPLETE + getPlayerID(ctx), null);
                        editor.commit();
                    }
                }

                // Ships are refetched as well as stats, since submitted stats can change ship data
                // on the server.
                Provider._forceShipRefresh = true;
                Provider.setForceStatsRefresh();
            } else {
                Log.w("submitStats", "null result");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when no unlocks are stored or the stored text fails to parse.
     */
    public static JSONArray getNewUnlocks(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String existingUnlockFromStore = prefs.getString(PREFS_NEW_UNLOCKED + getPlayerID(ctx), null);
        if (existingUnlockFromStore != null) {
            try {
                return new JSONArray(existingUnlockFromStore);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Replaces the whole stored unlock list, so callers pass back the list minus the entries they
     * have shown.
     */
    public static void updateNewUnlocks(Context ctx, JSONArray updatedUnlocks) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_NEW_UNLOCKED + getPlayerID(ctx), updatedUnlocks.toString());
        editor.commit();
    }

    /**
     * Reads every tutorial element of the tutorials XML in document order, keeping those whose
     * type matches the filter, or all of them when the filter is null. Types other than "mission"
     * count as Tutorial. Missing successCredits gives 0 and missing xp gives 10. A bad number
     * stops parsing and returns the missions read so far.
     */
    public static ArrayList<TutorialMission> getTutorialMissions(Context ctx, TutorialMission.MissionType filter) {

        ArrayList<TutorialMission> missions = new ArrayList();
        XmlPullParser levels = ctx.getResources().getXml(R.xml.tutorials);
        try {
            while (levels.next() != XmlPullParser.END_DOCUMENT) {
                if (levels.getEventType() == XmlPullParser.START_TAG) {
                    if (levels.getName().equals("tutorial")) {
                        String type = levels.getAttributeValue(null, "type");
                        TutorialMission.MissionType missionType = TutorialMission.MissionType.Tutorial;
                        if (type.equals("tutorial")) {
                            missionType = TutorialMission.MissionType.Tutorial;
                        }
                        if (type.equals("mission")) {
                            missionType = TutorialMission.MissionType.Mission;
                        }
                        if (filter != null && filter != missionType) {
                            continue;
                        }
                        TutorialMission mission = new TutorialMission();
                        mission.id = Integer.parseInt(levels.getAttributeValue(null, "id"));
                        String resource = levels.getAttributeValue(null, "resource");
                        // Resolves the resource attribute by name to an XML resource ID; an
                        // unknown name gives 0.
                        mission.resourceId = ctx.getResources().getIdentifier(resource, "xml", "fenvetix.postero");
                        mission.name = levels.getAttributeValue(null, "name");
                        mission.number = Integer.parseInt(levels.getAttributeValue(null, "number"));
                        mission.type = missionType;

                        if (levels.getAttributeValue(null, "successCredits") != null) {
                            mission.successCredits = Integer.parseInt(levels.getAttributeValue(null, "successCredits"));
                        } else {
                            mission.successCredits = 0;
                        }

                        if (levels.getAttributeValue(null, "xp") != null) {
                            mission.xp = Integer.parseInt(levels.getAttributeValue(null, "xp"));
                        } else {
                            mission.xp = 10;
                        }

                        if (levels.getAttributeValue(null, "unlockedBy") != null) {
                            mission.unlockedBy = Integer.parseInt(levels.getAttributeValue(null, "unlockedBy"));
                        }

                        if (levels.getAttributeValue(null, "minFleetPower") != null) {
                            mission.minFleetPower = Integer.parseInt(levels.getAttributeValue(null, "minFleetPower"));
                        }

                        if (levels.getAttributeValue(null, "recFleetPower") != null) {
                            mission.recFleetPower = Integer.parseInt(levels.getAttributeValue(null, "recFleetPower"));
                        }

                        missions.add(mission);
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return missions;

    }

    /**
     * Collects the id of each entry in the player's tutorialsComplete array; with no such key the
     * list is empty.
     */
    public static ArrayList<Integer> getAllCompleteTutorials(Context ctx) {
        JSONObject player = Provider.getPlayerState(ctx);
        ArrayList<Integer> completed = new ArrayList();

        if (player.has("tutorialsComplete")) {
            try {
                JSONArray tuts = player.getJSONArray("tutorialsComplete");
                for (int i = 0; i < tuts.length(); i++) {
                    completed.add(tuts.getJSONObject(i).getInt("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return completed;
    }

    /**
     * Linear search of the player's completed tutorials for the ID; false when the key is absent
     * or nothing matches.
     */
    public static boolean getTutorialComplete(Context ctx, int tutorialID) {
        JSONObject player = Provider.getPlayerState(ctx);

        if (player.has("tutorialsComplete")) {
            try {
                JSONArray tuts = player.getJSONArray("tutorialsComplete");
                for (int i = 0; i < tuts.length(); i++) {
                    if (tuts.getJSONObject(i).getInt("id") == tutorialID) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Queues the tutorial with its XP and credit award for submitStats2 and adds it to the
     * player's completed list. The pending queue gets a new entry on every call, while the
     * completed list gains it only once, so completing tutorial 4 twice queues two entries but
     * lists 4 once. ID 0 is ignored.
     */
    public static void setTutorialComplete(Context ctx, int tutorialID, int xpAwarded, int creditsAwarded) {
        if (tutorialID != 0) {
            statsLock.lock();
            try {
                SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                String pendingStr = prefs.getString(PREFS_PENDING_TUTORIALS_COMPLETE + getPlayerID(ctx), null);
                JSONArray pending = null;

                try {
                    if (pendingStr != null) {
                        pending = new JSONArray(pendingStr);
                    } else {
                        pending = new JSONArray();
                    }
                    JSONObject tuts = new JSONObject();
                    tuts.put("id", tutorialID);
                    tuts.put("xp", xpAwarded);
                    tuts.put("credits", creditsAwarded);

                    pending.put(tuts);

                    JSONObject player = Provider.getPlayerState(ctx);
                    JSONArray tutorialsCompl;
                    if (player.has("tutorialsComplete")) {
                        tutorialsCompl = player.getJSONArray("tutorialsComplete");
                        boolean exists = false;
                        for (int i = 0; i < tutorialsCompl.length(); i++) {
                            if (tutorialsCompl.getJSONObject(i).getInt("id") == tuts.getInt("id")) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            tutorialsCompl.put(tuts);
                        }
                    } else {
                        tutorialsCompl = new JSONArray();
                        tutorialsCompl.put(tuts);
                    }

                    player.put("tutorialsComplete", tutorialsCompl);
                    Provider.savePlayerStateLocal(ctx, player);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (pending != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREFS_PENDING_TUTORIALS_COMPLETE + getPlayerID(ctx), pending.toString());
                    editor.commit();
                }

            } finally {
                statsLock.unlock();
            }
        }
    }

    /**
     * One row of the rank table; level is the 1-based position in the XML, id comes from the file,
     * and xp and wins are the thresholds getPlayerRank checks.
     */
    public static class Rank {

        public int id;
        public int level;
        public String name;
        public int xp;
        public int games;
        public int wins;
        public int credits;
        public int imageResourceID_small;
        public int imageResourceID_medium;
        public int imageResourceID_large;

    }

    /**
     * ID 0 maps to the first rank in the table; an ID not in the table returns null.
     */
    public static Rank getRank(Context ctx, int rankID) {
        ArrayList<Rank> ranks = getRanks(ctx);
        if (rankID == 0) {
            return ranks.get(0);
        }

        Rank rank;
        for (int i = 0; i < ranks.size(); i++) {
            rank = ranks.get(i);
            if (rank.id == rankID) {
                return rank;
            }
        }

        return null;
    }

    /**
     * Walks the table in file order and keeps the last rank whose xp and wins thresholds the
     * player meets, falling back to the first rank. With thresholds of 0, 100 and 300 xp and no
     * win requirement, 150 xp gives the second rank. Missing xp or wins count as 0, and the games
     * field is not checked.
     */
    public static Rank getPlayerRank(Context ctx, JSONObject playerToUpdate) {
        ArrayList<Rank> ranks = getRanks(ctx);
        Rank latestRank = null;
        Rank lowestRank = null;
        Rank rank;
        for (int i = 0; i < ranks.size(); i++) {
            rank = ranks.get(i);
            if (lowestRank == null) {
                lowestRank = rank;
            }
            try {
                int playerXP = playerToUpdate.optInt("xp", 0);
                if (playerXP >= rank.xp
                        && playerToUpdate.optInt("wins", 0) >= rank.wins) {
                    //player meets this rank's requirements
                    latestRank = rank;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (latestRank == null) {
            return lowestRank;
        }
        return latestRank;
    }

    /**
     * Returns the rank after the player's current one in file order; at the last rank the current
     * rank itself comes back.
     */
    public static Rank getNextPlayerRank(Context ctx, JSONObject playerToUpdate) {
        ArrayList<Rank> ranks = getRanks(ctx);
        Rank currentRank = Provider.getPlayerRank(ctx, playerToUpdate);
        boolean currentLevelRank = false;
        Rank rank;
        for (int i = 0; i < ranks.size(); i++) {
            rank = ranks.get(i);
            if (currentLevelRank) {//previous iteration was the current rank, so this is the next one
                return rank;
            }
            if (rank.id == currentRank.id) {
                currentLevelRank = true;
            }
        }

        //already at the highest rank
        return currentRank;

    }

    /**
     * Parses the ranks XML once. level counts ranks in document order from 1, credits defaults to
     * 5 unless a credits attribute is present, and the element text becomes the name. A parse
     * error keeps the ranks read so far, and that partial table is cached for the process.
     */
    private static ArrayList<Rank> getRanks(Context ctx) {
        if (Provider._ranks == null) {
            ArrayList<Rank> ranks = new ArrayList();
            XmlPullParser ranksXML = ctx.getResources().getXml(R.xml.ranks);
            try {
                int rank = 1;
                while (ranksXML.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (ranksXML.getEventType() == XmlPullParser.START_TAG) {
                        if (ranksXML.getName().equals("rank")) {
                            Rank result = new Rank();
                            result.id = Integer.parseInt(ranksXML.getAttributeValue(null, "id"));
                            result.xp = Integer.parseInt(ranksXML.getAttributeValue(null, "xp"));
                            result.games = Integer.parseInt(ranksXML.getAttributeValue(null, "games"));
                            result.wins = Integer.parseInt(ranksXML.getAttributeValue(null, "wins"));
                            result.imageResourceID_small = ctx.getResources().getIdentifier("rank_small_" + ranksXML.getAttributeValue(null, "image"), "drawable", "fenvetix.postero");
                            result.imageResourceID_medium = ctx.getResources().getIdentifier("rank_medium_" + ranksXML.getAttributeValue(null, "image"), "drawable", "fenvetix.postero");
                            result.imageResourceID_large = ctx.getResources().getIdentifier("rank_large_" + ranksXML.getAttributeValue(null, "image"), "drawable", "fenvetix.postero");

                            result.credits = 5;
                            result.level = rank++;
                            //attributes must be read while still on the start tag
                            boolean found = false;
                            for (int i = 0; i < ranksXML.getAttributeCount(); i++) {
                                if (ranksXML.getAttributeName(i).equals("credits")) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                try {
                                    result.credits = Integer.parseInt(ranksXML.getAttributeValue(null, "credits"));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // nextText leaves the parser on the end tag, so the next() at the
                            // bottom of the loop moves past this rank element.
                            result.name = ranksXML.nextText();

                            ranks.add(result);
                        }
                    }
                    ranksXML.next();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Provider._ranks = ranks;
        }
        return Provider._ranks;
    }

    /**
     * Result of submitMove; success stays false when no response arrived.
     */
    public static class SubmitMoveResponse {

        public boolean success;
        public String submitMoveMessage;
        public boolean turnSaved;
    }

    /**
     * Pair returned by RestorePartialTurn for one player and game.
     */
    public static class PartialTurn {

        public String replayData;
        public String state;
    }

    /**
     * Posts player changes in the background for updatePlayer and stores the reply text; a null
     * response raises an exception that is printed, leaving the previous result in place.
     */
    private static class UpdatePlayerThread extends Thread {

        private Context _ctx;
        private JSONObject _playerToUpdate;

        public UpdatePlayerThread(Context ctx, JSONObject playerToUpdate) {
            this._ctx = ctx;
            this._playerToUpdate = playerToUpdate;
        }

        @Override
        public void run() {
            try {
                Provider.updatePlayerResult = jsonPOST("http://" + Provider.getSettings(_ctx).serverIP + "/" + _ctx.getString(R.string.update_player_url),
                        _playerToUpdate, null, Integer.parseInt(_ctx.getString(R.string.postero_api_version))).toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                this._ctx = null;
                this._playerToUpdate = null;
            }
        }
    }

    private static class DebugLogThread implements Runnable {

        private Context _context;
        private int _playerID;
        private String _message;

        public DebugLogThread(Context ctx, String text) {
            this._context = ctx;
            this._message = text;
        }

        @Override
        public void run() {
            Provider.logShipStatsLock.lock();
            try {

                JSONObject log = new JSONObject();
                log.put("playerID", Provider.getPlayerID(_context));
                log.put("message", _message);

                jsonPOST("http://" + Provider.getSettings(_context).serverIP + "/" + _context.getString(R.string.debug_log_url),
                        log, null, Integer.parseInt(_context.getString(R.string.postero_api_version)));

            } catch (Exception ex) {
                Provider.logError2(_context, ex, "Error sending debug log");
            } finally {
                Provider.logShipStatsLock.unlock();
            }

        }
    }

    public static void DebugLogToServer(Context ctx, String text) {
    }

    /**
     * Appends the entry after a blank line and trims from the front when the text grows past 50001
     * characters, so roughly the newest 50000 characters remain. It does not raise the new-errors
     * flag.
     */
    public static void logError(Context ctx, String error) {

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String newLog = prefs.getString(PREFS_ERROR_LOG, "") + "\n\n" + error;
        //keep only the tail of the log
        if (newLog.length() > 50001) {
            newLog = newLog.substring(newLog.length() - 50000, newLog.length() - 1);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_ERROR_LOG, newLog);
        editor.commit();

    }

    /**
     * Appends a timestamp, the message, the stack trace and the extra detail, trims the log the
     * same way as logError, and raises the new-errors flag for hasNewErrors.
     */
    public static void logError2(Context ctx, Throwable ex, String additionalDetail) {

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String newLog = prefs.getString(PREFS_ERROR_LOG, "") + "\n\n" + new Date().toString() + "  " + ex.getMessage() + "\n" + Log.getStackTraceString(ex) + "\nExtra detail: " + additionalDetail;
        //keep only the tail of the log
        if (newLog.length() > 50001) {
            newLog = newLog.substring(newLog.length() - 50000, newLog.length() - 1);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_ERROR_LOG, newLog);
        editor.putBoolean(PREFS_NEW_ERRORS, true);
        editor.commit();
        ex.printStackTrace();
    }

    /**
     * Read-and-clear: returns true once after new errors were logged, then false until logError2
     * runs again.
     */
    public static boolean hasNewErrors(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean newErrors = prefs.getBoolean(PREFS_NEW_ERRORS, false);
        if (newErrors) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREFS_NEW_ERRORS, false);
            editor.commit();
        }
        return newErrors;
    }

    public static boolean getAppSharedAlpha(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFS_APP_SHARED_ALPHA, false);
    }

    public static void setAppSharedAlpha(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_APP_SHARED_ALPHA, true);
        editor.commit();
    }

    /**
     * Returns "" when nothing has been logged.
     */
    public static String getErrorLog(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_ERROR_LOG, "");
    }

    /**
     * Compares fleet strength as the average opponent power divided by the current player's power,
     * clamped to 0.5–2. Power sums every upgrade Value plus Power × NumEquips of each enabled
     * weapon. Own 100 against two opponents totalling 300 gives 150 / 100 = 1.5; own 400 against
     * an average of 100 gives 0.25, raised to 0.5. One player gives 1, and zero own power gives 2.
     */
    public static float calculateMultiplier(Context ctx, JSONArray players) {
        float power = 0;
        float avgOppPower = 0;
        for (int a = 0; a < players.length(); a++) {
            try {
                JSONArray playerShips = players.getJSONObject(a).getJSONArray("ships");
                int playerID = getPlayerID(ctx);

                for (int b = 0; b < playerShips.length(); b++) {
                    JSONObject ship = playerShips.getJSONObject(b);
                    JSONArray upgrades = ship.getJSONArray("equipProps");
                    for (int c = 0; c < upgrades.length(); c++) {
                        // Players are split by comparing their id with the current player ID;
                        // every other entry counts toward the opponent total.
                        if (players.getJSONObject(a).getInt("id") == playerID) {
                            power = power + upgrades.getJSONObject(c).getInt("Value");
                        } else {
                            avgOppPower = avgOppPower + upgrades.getJSONObject(c).getInt("Value");
                        }
                    }
                    if (ship.has("weapons")) {
                        JSONArray weapons = ship.getJSONArray("weapons");
                        for (int w = 0; w < weapons.length(); w++) {
                            JSONObject weapon = weapons.getJSONObject(w);
                            if (weapon.getBoolean("Enabled") && weapon.has("NumEquips")) {
                                if (players.getJSONObject(a).getInt("id") == playerID) {
                                    power = power + weapon.getInt("Power") * weapon.getInt("NumEquips");
                                } else {
                                    avgOppPower = avgOppPower + weapon.getInt("Power") * weapon.getInt("NumEquips");
                                }
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                Provider.logError2(ctx.getApplicationContext(), ex, "");
            }
        }
        float multiplier = 1;
        if (players.length() > 1) {
            if (power > 0) {
                multiplier = (avgOppPower / (players.length() - 1)) / power;
            } else {
                multiplier = 2;
            }
        }
        if (multiplier < 0.5f) {
            multiplier = 0.5f;
        }

        if (multiplier > 2f) {
            multiplier = 2f;
        }
        return multiplier;
    }

    /**
     * Stores the score for the current player until uploadPendingScore sends it.
     */
    public static void setPendingScore(Context ctx, int score) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_PENDING_SCORE + getPlayerID(ctx), score);
        editor.commit();

    }

    /**
     * Submits the stored score to the XP leaderboard only when it is above 0, then removes it
     * either way, so each score is offered once.
     */
    public static void uploadPendingScore(Context ctx, GoogleApiClient mGoogleApiClient) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs.getInt(PREFS_PENDING_SCORE + getPlayerID(ctx), 0) > 0) {
            Games.Leaderboards.submitScore(mGoogleApiClient, ctx.getString(R.string.leaderboard_xp), prefs.getInt(PREFS_PENDING_SCORE + getPlayerID(ctx), 0));
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREFS_PENDING_SCORE + getPlayerID(ctx));
        editor.commit();
    }

    /**
     * Returns null when no list is cached for the current player or the stored text fails to
     * parse.
     */
    private static JSONArray getCachedFriends(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cachedResults = prefs.getString(PREFS_FRIENDS + String.valueOf(Provider.getPlayerID(ctx)), null);
        JSONArray result = null;
        if (cachedResults != null) {
            try {
                result = new JSONArray(cachedResults);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Overwrites the cached friends list for the current player.
     */
    private static void cacheFriends(Context ctx, JSONArray players) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_FRIENDS + String.valueOf(Provider.getPlayerID(ctx)), players.toString());
        editor.commit();
    }

    /**
     * Serves the cached list unless forced, downloading and caching when nothing is available; a
     * failed download returns null. Holding the read lock lets lookups run together while
     * addFriend and removeFriend wait for exclusive access.
     */
    public static JSONArray getFriends(Context ctx, boolean forceRefresh) {
        JSONArray result = null;

        friendsLock.readLock().lock();
        try {
            if (!forceRefresh) {
                result = getCachedFriends(ctx);
            }

            if (result == null) {
                result = jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_friends_url) + Provider.getPlayerID(ctx),
                        null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
                if (result != null) {
                    cacheFriends(ctx, result);
                }
            }
        } finally {
            friendsLock.readLock().unlock();
        }

        return result;
    }

    /**
     * Posts the friend request under the write lock and appends the returned newFriend to the
     * cached list when one exists. The cached list is read before the lock is taken. A response
     * without newFriend throws inside the try, which ends in false.
     */
    public static boolean addFriend(Context ctx, int friendPlayerID) {
        JSONObject result = null;
        JSONObject friend = new JSONObject();
        JSONArray existing = getCachedFriends(ctx);

        friendsLock.writeLock().lock();
        try {
            friend.put("friendPlayerID", friendPlayerID);
            friend.put("playerID", Provider.getPlayerID(ctx));
            result = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.add_friend_url),
                    friend, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

            if (result != null && result.has("success")) {
                if (existing != null) {
                    existing.put(result.getJSONObject("newFriend"));
                    cacheFriends(ctx, existing);
                }
                return result.getBoolean("success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            friendsLock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Removes the friend from the cache first, then tells the server; the local removal stands
     * even when the server call fails. Returns the server's success flag, or false.
     */
    public static boolean removeFriend(Context ctx, int friendPlayerID) {
        JSONObject result = null;
        try {
            JSONArray cached = getCachedFriends(ctx);

            if (cached != null) {
                friendsLock.writeLock().lock();
                try {
                    JSONArray updated = new JSONArray();
                    for (int i = 0; i < cached.length(); i++) {
                        if (cached.getJSONObject(i).getInt("playerID") != friendPlayerID) {
                            updated.put(cached.getJSONObject(i));
                        }
                    }
                    cacheFriends(ctx, updated);
                } finally {
                    friendsLock.writeLock().unlock();
                }
            }

            JSONObject friend = new JSONObject();

            friend.put("friendPlayerID", friendPlayerID);
            friend.put("playerID", Provider.getPlayerID(ctx));
            result = jsonPOST(
                    "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.remove_friend_url),
                    friend, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

            if (result != null && result.has("success")) {
                return result.getBoolean("success");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Trims and URL-encodes the name, so "Ace Pilot " becomes "Ace+Pilot". Returns an empty array
     * if encoding fails and null if the request fails.
     */
    public static JSONArray findPlayer(Context ctx, String username) {
        try {
            String path = "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.find_friend_url)
                    .replace("[keyword]", URLEncoder.encode(username.trim(), "UTF-8")).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)));

            return jsonGETArray(path, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return new JSONArray();
    }

    /**
     * Fetches a game for the current player through the find-game URL; returns null on failure.
     */
    public static JSONObject findGame(Context ctx) {
        String path = "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.find_game_url)
                .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)));
        return jsonGET(path, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * Fetches the current player's recent opponents as an array, or null on failure.
     */
    public static JSONArray getRecentOpponents(Context ctx) {
        String path = "http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.recent_opponents_url)
                .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)));
        return jsonGETArray(path, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * Returns the stored replay summaries unless none are stored or a refresh is forced; in those
     * cases the server list is fetched and stored, and the force flag is cleared.
     */
    public static JSONArray getPlayerReplays(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String storedReplaysStr = prefs.getString(PREFS_REPLAYS + String.valueOf(getPlayerID(ctx)), null);
        JSONArray existingReplays = null;
        ArrayList<Integer> existingIDs = new ArrayList();
        String existingIDsStr = "";
        if (!_forceReplaysRefresh && storedReplaysStr != null) {
            try {
                existingReplays = new JSONArray(storedReplaysStr);
                for (int i = 0; i < existingReplays.length(); i++) {
                    if (existingIDsStr.length() > 0) {
                        existingIDsStr += ",";
                    }
                    int id = existingReplays.getJSONObject(i).getInt("id");
                    existingIDsStr += String.valueOf(id);
                    existingIDs.add(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if (storedReplaysStr == null || _forceReplaysRefresh) {
                if (existingReplays == null) {
                    existingReplays = new JSONArray();
                }
                if (_forceReplaysRefresh) {
                    existingIDsStr = "";
                }
                JSONArray replays = jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_replays_url)
                                .replace("[playerid]", String.valueOf(getPlayerID(ctx))).replace("[excludeDataFor]", existingIDsStr),
                        null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

                for (int i = 0; i < replays.length(); i++) {
                    if (!existingIDs.contains(replays.getJSONObject(i).getInt("id"))) {
                        existingReplays.put(replays.getJSONObject(i));
                    }
                }
                if (_forceReplaysRefresh) {
                    existingReplays = replays;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREFS_REPLAYS + String.valueOf(getPlayerID(ctx)), existingReplays.toString());
                editor.commit();
                _forceReplaysRefresh = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return existingReplays;
    }

    /**
     * Copies details before adding the bulky fields, so the cached summary keeps only the original
     * fields plus the new ID. The full data is posted, then stored locally under per-replay keys
     * built from the returned ID, so replay 57 writes "PREFS_REPLAY_FINALSTATE_57" and its
     * siblings.
     */
    public static void submitReplay(Context ctx, JSONObject details, String finalState, JSONObject initialState, Level levelDef, String replayData, JSONArray ships, boolean shared) {
        JSONObject detailsCache = null;
        try {
            detailsCache = new JSONObject(details.toString());
            details.put("finalState", finalState);
            details.put("initialState", initialState.toString());
            details.put("levelDef", levelDef.toXMLString(ctx));
            details.put("replayData", replayData);
            details.put("ships", ships);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray localReplays = getPlayerReplays(ctx);
        JSONObject result = jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.submit_replay_url).replace("[playerid]", String.valueOf(getPlayerID(ctx)))
                .replace("[share]", String.valueOf(shared)), details, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        int replayID = 0;
        try {
            replayID = result.optInt("replayID");
            detailsCache.put("id", replayID);
            if (shared) {
                detailsCache.put("shared", true);
                detailsCache.put("sharedDate", result.getString("sharedDate"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        localReplays.put(detailsCache);
        SharedPreferences prefs2 = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localReplayEditor = prefs2.edit();
        localReplayEditor.putString(PREFS_REPLAYS + String.valueOf(getPlayerID(ctx)), localReplays.toString());
        localReplayEditor.putString(PREFS_REPLAY_FINALSTATE_ + String.valueOf(replayID), finalState);
        localReplayEditor.putString(PREFS_REPLAY_SAVEDSTATE_ + String.valueOf(replayID), initialState.toString());
        localReplayEditor.putString(PREFS_REPLAY_LEVELDEF_ + String.valueOf(replayID), levelDef.toXMLString(ctx));
        localReplayEditor.putString(PREFS_REPLAY_REPLAYDATA_ + String.valueOf(replayID), replayData);
        localReplayEditor.putString(PREFS_REPLAY_MULTIPLAYERS_ + String.valueOf(replayID), ships.toString());

        localReplayEditor.commit();
    }

    /**
     * Passes maxResults and sort straight into the URL placeholders.
     */
    public static JSONArray listReplays(Context ctx, int maxResults, String sort) {

        return jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.list_replays_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                .replace("[maxResults]", String.valueOf(maxResults)).replace("[sort]", sort), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * With includeLocalInfo, looks for the replay among the cached summaries and fills it from the
     * per-replay keys. A summary without local data, or no match, falls through to a server fetch,
     * whose data is then cached locally and whose summary is appended to the cached list. IDs of 0
     * or less never match locally.
     */
    public static JSONObject getReplay(Context ctx, int replayID, boolean includeLocalInfo) {
        JSONObject replay = null;
        int requestingPlayerID = 0;

        JSONArray existingReplays = null;
        if (includeLocalInfo) {
            requestingPlayerID = Provider.getPlayerID(ctx);
            existingReplays = getPlayerReplays(ctx);
            for (int i = 0; i < existingReplays.length(); i++) {
                try {
                    if (replayID > 0 && replayID == existingReplays.getJSONObject(i).getInt("id")) {
                        replay = existingReplays.getJSONObject(i);

                        SharedPreferences prefs2 = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        if (prefs2.contains(PREFS_REPLAY_FINALSTATE_ + String.valueOf(replayID))) {
                            replay.put("finalState", prefs2.getString(PREFS_REPLAY_FINALSTATE_ + String.valueOf(replayID), ""));
                            replay.put("initialState", prefs2.getString(PREFS_REPLAY_SAVEDSTATE_ + String.valueOf(replayID), ""));
                            replay.put("levelDef", prefs2.getString(PREFS_REPLAY_LEVELDEF_ + String.valueOf(replayID), ""));
                            replay.put("replayData", prefs2.getString(PREFS_REPLAY_REPLAYDATA_ + String.valueOf(replayID), ""));
                            replay.put("ships", prefs2.getString(PREFS_REPLAY_MULTIPLAYERS_ + String.valueOf(replayID), ""));
                        } else {
                            //no local data stored, fetch from the server instead
                            replay = null;
                            break;
                        }
                        replay.put("playerID", requestingPlayerID);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        if (replay == null) {
            replay = jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_replay_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                    .replace("[id]", String.valueOf(replayID)), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            if (includeLocalInfo) {
                SharedPreferences prefs2 = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor localReplayEditor = prefs2.edit();
                try {
                    replay.put("playerID", Provider.getPlayerID(ctx));
                    localReplayEditor.putString(PREFS_REPLAY_FINALSTATE_ + String.valueOf(replayID), replay.getString("finalState"));
                    localReplayEditor.putString(PREFS_REPLAY_SAVEDSTATE_ + String.valueOf(replayID), replay.getString("initialState"));
                    localReplayEditor.putString(PREFS_REPLAY_LEVELDEF_ + String.valueOf(replayID), replay.getString("levelDef"));
                    localReplayEditor.putString(PREFS_REPLAY_REPLAYDATA_ + String.valueOf(replayID), replay.getString("replayData"));
                    localReplayEditor.putString(PREFS_REPLAY_MULTIPLAYERS_ + String.valueOf(replayID), replay.getString("ships"));

                    JSONObject replayObjConcise = new JSONObject();
                    replayObjConcise.put("id", replay.getInt("id"));
                    replayObjConcise.put("shared", replay.getBoolean("shared"));
                    replayObjConcise.put("caption", replay.getString("caption"));
                    replayObjConcise.put("minVersion", replay.getString("minVersion"));
                    replayObjConcise.put("sharedDate", replay.getString("sharedDate"));

                    if (existingReplays == null) {
                        existingReplays = getPlayerReplays(ctx);
                    }
                    existingReplays.put(replayObjConcise);

                    localReplayEditor.putString(PREFS_REPLAYS + String.valueOf(getPlayerID(ctx)), existingReplays.toString());
                    localReplayEditor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return replay;
    }

    /**
     * Posts the share request, then marks the cached summary as shared with the caption and the
     * current local time in MM/dd/yyyy HH:mm:ss, the format parseDateTime falls back to. The local
     * update happens whatever the server replies.
     */
    public static void shareReplay(Context ctx, int replayID, String caption) {
        JSONObject replayToShareJSON = new JSONObject();
        try {
            replayToShareJSON.put("id", replayID);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.share_replay_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                , replayToShareJSON, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        JSONArray existingReplays = Provider.getPlayerReplays(ctx);

        for (int j = 0; j < existingReplays.length(); j++) {
            try {
                JSONObject replayObjConcise = existingReplays.getJSONObject(j);
                if (replayObjConcise.getInt("id") == replayID) {
                    replayObjConcise.put("shared", true);
                    replayObjConcise.put("caption", caption);
                    replayObjConcise.put("sharedDate", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        SharedPreferences prefs2 = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localReplayEditor = prefs2.edit();
        localReplayEditor.putString(PREFS_REPLAYS + String.valueOf(getPlayerID(ctx)), existingReplays.toString());
        localReplayEditor.commit();
    }

    /**
     * Returns the server's success flag; a reply without it returns false.
     */
    public static boolean submitReplayRating(Context ctx, int replayID, int rating) {
        JSONObject replayRating = new JSONObject();
        try {
            replayRating.put("id", replayID);
            replayRating.put("rating", rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject result = jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.submit_replay_rating_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                , replayRating, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
        try {
            return result.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the message ID that getAdminMessage will fetch.
     */
    public static void putAdminMessage(Context ctx, int messageID) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_ADMIN_MESSAGE_ID, messageID);
        editor.commit();
    }

    /**
     * Fetches the stored message when its ID is positive and returns it when message, url and
     * imageUrl are all present. Otherwise the ID is removed with apply, which writes
     * asynchronously, so the fetch is not repeated.
     */
    public static AdminMessage getAdminMessage(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int messageID = prefs.getInt(PREFS_ADMIN_MESSAGE_ID, 0);
        if (messageID > 0) {

            AdminMessage message = new AdminMessage();
            JSONObject msg = jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_admin_message_url).replace("[messageid]", String.valueOf(messageID)).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
            if (msg != null && msg.has("message")) {

                try {
                    message.message = msg.getString("message");
                    message.url = msg.getString("url");
                    message.imageUrl = msg.getString("imageUrl");
                    return message;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //no usable message: forget the stored message id
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PREFS_ADMIN_MESSAGE_ID);
            editor.apply();

        }
        return null;
    }

    /**
     * Loads the word list once, then replaces each word matched on word boundaries with "frack".
     * Matching is case-sensitive and each list entry is used as a regular expression. With "darn"
     * in the list, "darn it" becomes "frack it" while "darned" is left alone.
     */
    public static String ProfanityFilter(Context ctx, String original) {

        if (_swears == null) {
            _swears = new ArrayList();

            BufferedReader textFile = new BufferedReader(new InputStreamReader(
                    ctx.getResources().openRawResource(R.raw.profanity)));

            String tempString;
            try {
                while ((tempString = textFile.readLine()) != null) {
                    _swears.add(tempString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        String replacementText = "frack";
        String filtered = new String(original);
        int numSwears = _swears.size();
        for (int i = 0; i < numSwears; i++) {
            filtered = filtered.replaceAll("\\b" + _swears.get(i) + "\\b", replacementText);
        }
        return filtered;
    }

    /**
     * Passes maxResults and sort into the map listing URL.
     */
    public static JSONArray listMaps(Context ctx, int maxResults, String sort) {

        return jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.list_maps_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                .replace("[maxResults]", String.valueOf(maxResults)).replace("[sort]", sort), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * Same caching pattern as getPlayerReplays, applied to the player's saved maps.
     */
    public static JSONArray getPlayerMaps(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String storedMapsStr = prefs.getString(PREFS_SAVEDMAPS + String.valueOf(getPlayerID(ctx)), null);
        JSONArray existingMaps = null;
        ArrayList<Integer> existingIDs = new ArrayList();
        String existingIDsStr = "";
        if (!_forceMapsRefresh && storedMapsStr != null) {
            try {
                existingMaps = new JSONArray(storedMapsStr);
                for (int i = 0; i < existingMaps.length(); i++) {
                    if (existingIDsStr.length() > 0) {
                        existingIDsStr += ",";
                    }
                    int id = existingMaps.getJSONObject(i).getInt("id");
                    existingIDsStr += String.valueOf(id);
                    existingIDs.add(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            if (storedMapsStr == null || _forceMapsRefresh) {
                if (existingMaps == null) {
                    existingMaps = new JSONArray();
                }
                if (_forceMapsRefresh) {
                    existingIDsStr = "";
                }
                JSONArray maps = jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_maps_url)
                                .replace("[playerid]", String.valueOf(getPlayerID(ctx))).replace("[excludeDataFor]", existingIDsStr),
                        null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

                for (int i = 0; i < maps.length(); i++) {
                    if (!existingIDs.contains(maps.getJSONObject(i).getInt("id"))) {
                        existingMaps.put(maps.getJSONObject(i));
                    }
                }
                if (_forceMapsRefresh) {
                    existingMaps = maps;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREFS_SAVEDMAPS + String.valueOf(getPlayerID(ctx)), existingMaps.toString());
                editor.commit();
                _forceMapsRefresh = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return existingMaps;
    }

    /**
     * Uploads a map only when no cached map has the same guid; a creator ID of 0 means the current
     * player. The map is added to the local list only after the server reports success, using the
     * returned mapID and, when shared, the server's sharedDate.
     */
    public static void submitMap(Context ctx, Level levelDef, String caption, boolean shared, int playerCreatorID) {
        JSONArray existingMaps = getPlayerMaps(ctx);

        if (playerCreatorID == 0) {
            playerCreatorID = Provider.getPlayerID(ctx);
        }

        boolean found = false;
        JSONObject map;
        for (int i = 0; i < existingMaps.length(); i++) {
            try {
                map = existingMaps.getJSONObject(i);
                if (map.getString("guid").equals(levelDef.getGuid())) {
                    found = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!found) {
            JSONObject mapItem = null;
            try {

                mapItem = new JSONObject();
                mapItem.put("levelDef", levelDef.toXMLString(ctx));
                mapItem.put("players", levelDef.players.size());
                mapItem.put("planets", levelDef.planets.size());
                // The ship count is taken from the first player only.
                mapItem.put("ships", levelDef.players.get(0).ships.size());
                mapItem.put("guid", levelDef.getGuid());
                mapItem.put("id", 0);
                mapItem.put("caption", caption);
                mapItem.put("creatorPlayerID", playerCreatorID);

                try {
                    mapItem.put("minVersion", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject response = jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.submit_map_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                    .replace("[share]", String.valueOf(shared)), mapItem, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

            if (response != null && response.optBoolean("success")) {
                try {
                    mapItem.put("id", response.optInt("mapID"));
                    if (shared) {
                        mapItem.put("shared", true);
                        mapItem.put("sharedDate", response.getString("sharedDate"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                existingMaps.put(mapItem);

                SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREFS_SAVEDMAPS + String.valueOf(getPlayerID(ctx)), existingMaps.toString());
                editor.commit();
            }
        }
    }

    /**
     * Posts the share request, then marks the cached map as shared with the caption and the
     * current local time, whatever the server replies.
     */
    public static void shareMap(Context ctx, int mapID, String caption) {
        JSONObject mapToShareJSON = new JSONObject();
        try {
            mapToShareJSON.put("id", mapID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.share_map_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                , mapToShareJSON, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        JSONArray existingMaps = Provider.getPlayerMaps(ctx);

        for (int j = 0; j < existingMaps.length(); j++) {
            try {
                JSONObject mapObjConcise = existingMaps.getJSONObject(j);
                if (mapObjConcise.getInt("id") == mapID) {
                    mapObjConcise.put("shared", true);
                    mapObjConcise.put("caption", caption);
                    mapObjConcise.put("sharedDate", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        SharedPreferences prefs2 = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor localMapEditor = prefs2.edit();
        localMapEditor.putString(PREFS_SAVEDMAPS + String.valueOf(getPlayerID(ctx)), existingMaps.toString());
        localMapEditor.commit();
    }

    /**
     * Searches only the cached map list; returns null when no entry has the ID.
     */
    public static Level getMap(Context ctx, int mapID) {
        JSONArray existingMaps = getPlayerMaps(ctx);
        Level level = null;

        for (int j = 0; j < existingMaps.length(); j++) {
            try {
                JSONObject mapObjConcise = existingMaps.getJSONObject(j);
                if (mapObjConcise.optInt("id", 0) == mapID) {
                    XmlPullParser xpp = null;

                    try {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        xpp = factory.newPullParser();
                        xpp.setInput(new StringReader(mapObjConcise.getString("levelDef")));
                    } catch (XmlPullParserException e) {
                        Provider.logError2(ctx, e, "");
                    }

                    level = new Level(xpp, ctx);
                    break;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return level;
    }

    /**
     * Fetches one shared map and builds a Level with the returned caption only when the response's
     * id equals the requested one; otherwise returns null.
     */
    public static Level getCommunityMap(Context  ctx, int mapID) {
        JSONObject communityMapResult = jsonGET("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_map_url)
                .replace("[mapID]", String.valueOf(mapID)), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));

        try {
            if (communityMapResult.optInt("id", 0) == mapID) {
                XmlPullParser xpp = null;

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    xpp = factory.newPullParser();
                    xpp.setInput(new StringReader(communityMapResult.getString("levelDef")));
                } catch (XmlPullParserException e) {
                    Provider.logError2(ctx, e, "");
                }

                Level level = new Level(xpp, ctx);
                level._caption = communityMapResult.getString("caption");
                return level;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;

    }

    /**
     * Returns the server's success flag; a reply without it returns false.
     */
    public static boolean submitMapRating(Context ctx, int mapID, int rating) {
        JSONObject mapRating = new JSONObject();
        try {
            mapRating.put("id", mapID);
            mapRating.put("rating", rating);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject result = jsonPOST("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.submit_map_rating_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx)))
                , mapRating, null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
        try {
            return result.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches snippet stats for the current player as an array, or null on failure.
     */
    public static JSONArray getSnippetStats(Context ctx) {

        return jsonGETArray("http://" + Provider.getSettings(ctx).serverIP + "/" + ctx.getString(R.string.get_snippet_stats_url)
                .replace("[playerid]", String.valueOf(Provider.getPlayerID(ctx))), null, Integer.parseInt(ctx.getString(R.string.postero_api_version)));
    }

    /**
     * Only the friends cache is removed; other cached data stays.
     */
    public static void clearCache(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREFS_FRIENDS + String.valueOf(Provider.getPlayerID(ctx)));
        editor.commit();
    }

    /**
     * Title-cases the first character after each space character and leaves the rest as written,
     * so "hello  big wORLD" becomes "Hello  Big WORLD".
     */
    public static String toTitleCase(String sentence) {
        StringBuilder titleCase = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : sentence.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }

            titleCase.append(c);
        }

        return titleCase.toString();
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss", also with a T between date and time, and falls back to
     * "MM/dd/yyyy HH:mm:ss"; returns null for null input or when neither format fits.
     */
    public static Date parseDateTime(String datetime) {
        if (datetime == null) {
            return null;
        }

        Date date;
        //initialize formatter
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        //parsing complete input date and time to date object
        if (datetime.contains("T")) {
            datetime = datetime.replace('T', ' ');
        }

        try {
            date = formatter.parse(datetime);
            return date;
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(e.toString(), "Could not parse datetime: " + datetime);
            try {
                //try another format
                formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                date = formatter.parse(datetime);
                return date;
            } catch (ParseException e1) {
                e.printStackTrace();
                Log.e(e.toString(), "Could not parse datetime: " + datetime);
            }
        }

        return null;
    }

    /**
     * Copies every element except the one at pos into a new array; a pos outside the range returns
     * a full copy.
     */
    public static JSONArray RemoveJSONArray(JSONArray jsonArr, int pos) {
        JSONArray result = new JSONArray();
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                if (i != pos) {
                    result.put(jsonArr.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps XP to a level through fixed thresholds: up to 10 gives 1, 11–20 gives 2, 21–30 gives 3,
     * so 15 gives 2; values above 30 reach the final return of 1.
     */
    public static int getShipLevel(int playerXP) {
        if (playerXP <= 10) {
            return 1;
        }
        if (playerXP <= 20) {
            return 2;
        }
        if (playerXP <= 30) {
            return 3;
        }
        return 1;
    }

    
}
