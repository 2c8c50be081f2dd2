/*
 * Runs the multiplayer lobby screen, which has a games tab and a friends tab. Each tab is filled
 * by a worker thread that stores its download in a field and posts to a Handler, whose
 * handleMessage then builds the list on the UI thread. Every resume reloads the locally saved
 * player JSON, refreshes both lists, and then shows either a walkthrough step or a promotion or
 * new-unlock alerts. The walkthrough stage is kept in _walkthroughProgress and in the player JSON,
 * and each step saves both. Finished games are scored on the device by compileStats, and
 * achievements wait in a queue until Google Play Games sign-in succeeds.
 */
package fenvetix.postero;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.AdminMessage;
import fenvetix.postero.provider.Augment;
import fenvetix.postero.provider.GameResultStatsSummary;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.ShipStats;

/**
 * Extends BaseGameActivity, which supplies getApiClient, isSignedIn and the sign-in callbacks that
 * are overridden near the end of this class.
 */
public class MultiplayerGamesActivity extends BaseGameActivity {
    /**
     * Constants
     */
    private final Integer PLAYER_STATE_KEY = 1;
    /**
     * Request codes given to startActivityForResult. onActivityResult tells the returning screens
     * apart by comparing requestCode with these values, so each one must stay distinct.
     */
    private final int FIND_PLAYER = 2;
    private final int SELECT_PLAYER = 3;
    public final int START_QUICK_MATCH = 4;
    private final int REQUEST_INVITE = 5;
    /**
     * gamesLoaded cancels the notification with this ID every time a game list download finishes,
     * so it must match the ID used when that notification is posted.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * UI Elements
     */
    private Button btnQuickGame, btnNewGame, btnNewGame2, btnSettings, btnUnregister, btnRefresh, btnPort, btnStats,
            btnViewGames, btnViewFriends, btnFindFriend, btnOffline;
    private ListView lstGames, lstFriends;
    private RelativeLayout rlRoot, rlFriends, rlNoMatches;
    private LinearLayout llLoading, llPlayerInfo;
    PlayerDetailsSmall _playerDetailsSmall;

    /**
     * Member variables
     */
    private String googleUserID;
    /**
     * gamesView is true while the games tab is selected. Each loading flag is true from the start
     * of its refresh until its loaded handler runs. The tab buttons read these flags so they never
     * reveal a list that is still being filled.
     */
    private boolean gamesView = true, gamesLoading = false, friendsLoading = false;
    /**
     * Written by the refresh worker threads and read by the loaded handlers on the UI thread.
     * _friends also grows in place when a friend is found, and onSaveInstanceState keeps it across
     * recreation.
     */
    private JSONArray _games, _friends;
    private String gameLoadError;
    /**
     * Player state JSON, reloaded from Provider in onResume and onRestoreInstanceState.
     * Walkthrough progress and credit changes are written into it and then persisted with
     * savePlayerStateLocal.
     */
    JSONObject jPlayer;
    private String _appURL;
    /**
     * Progress dialog shared by the free ship redemption and the end-game download. The matching
     * completion or error handler dismisses it.
     */
    private ProgressDialog pd;
    private JSONObject _freeShipBase = null;
    private PosteroAlertBuilder promotionAlert;
    private String _adminMsgUrl = null;
    private AdminMessage adminMessage = null;
    /**
     * Walkthrough stage copied from the player's walkthroughProgress key. checkWalkthrough picks
     * the step to show from it, and each step writes the new value back into jPlayer before
     * saving.
     */
    private int _walkthroughProgress;
    /**
     * Game IDs parsed from the tapped view's tag. They are kept in fields so the background thread
     * started by the click can read them after onClick returns.
     */
    private int _archiveGameID, _nudgeGameID, _deleteGameID;
    /**
     * _nudgeResult is set by the nudge worker thread and read by nudgeSent to choose the toast
     * text.
     */
    private boolean unregisterResult, _nudgeResult;
    private WarpSpeedGL warpSpeed;
    private Bitmap playerIcon;
    private JSONObject shipWithHardwareUnlocked = null;
    /**
     * Unlock list fetched by checkUnlocks on a worker thread. unlocksLoaded shows one entry and
     * writes the shortened array back through Provider.
     */
    private JSONArray newUnlocks;
    private FriendAdapter friendsAdapter;
    /**
     * Turn data downloaded for the game in _endGameGameID. The endGameClick worker stores it here,
     * and endGameTurnDownloaded passes it to compileStats.
     */
    private JSONObject jEndGameTurnData;
    private int _endGameGameID;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the friends array is saved, as its JSON text, because a Bundle cannot hold a
        // JSONArray directly. onRestoreInstanceState parses it back.
        if (_friends != null) {
            outState.putString("_friends", _friends.toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            // The key is checked first, so the empty default string is not used. If parsing fails,
            // the error is only printed and _friends stays as it was.
            if (savedInstanceState.containsKey("_friends")) {
                _friends = new JSONArray(savedInstanceState.getString("_friends", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reloads the saved player JSON and copies its walkthroughProgress into the field. If the
        // key is missing, the field keeps its current value, which is zero on a fresh instance.
        jPlayer = Provider.getPlayerState(
                getApplicationContext());

        if (jPlayer.has("walkthroughProgress")) {
            try {
                _walkthroughProgress = jPlayer.getInt("walkthroughProgress");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hides the system UI again every time the window gains or loses focus, for example after
        // a dialog closes.
        MyApplication.hideSystemUI(this);
    }

    /**
     * Builds the lobby: finds the views, adds the animated background, scales the button icons,
     * wires every button, starts the version check thread, applies fonts, handles a newFriend
     * extra and attaches list animation sounds. Loading the lists is left to onResume, which
     * always runs after this method.
     */
    protected void onCreate(Bundle savedInstanceState) {
        MyApplication.hideSystemUI(this);
        // Must come before super.onCreate, because BaseGameActivity sets up its game helper with
        // the requested clients during its own onCreate.
        setRequestedClients(BaseGameActivity.CLIENT_GAMES);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplayer_games);

        // UI elements
        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        LinearLayout llWarpSpeedContainer = (LinearLayout) findViewById(R.id.llWarpSpeedContainer);
        lstGames = (ListView) findViewById(R.id.lstGames);
        lstFriends = (ListView) findViewById(R.id.lstFriends);
        rlFriends = (RelativeLayout) findViewById(R.id.rlFriends);
        btnQuickGame = (Button) findViewById(R.id.btnQuickGame);
        btnNewGame = (Button) findViewById(R.id.btnNewGame);
        btnNewGame2 = (Button) findViewById(R.id.btnNewGame2);
        btnSettings = (Button) findViewById(R.id.btnSettings);
        btnUnregister = (Button) findViewById(R.id.btnUnregister);
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        llLoading = (LinearLayout) findViewById(R.id.llLoading);
        rlNoMatches = (RelativeLayout) findViewById(R.id.rlNoMatches);
        TextView labelNoMatches = (TextView) findViewById(R.id.labelNoMatches);
        btnPort = (Button) findViewById(R.id.btnPort);
        btnStats = (Button) findViewById(R.id.btnStats);
        llPlayerInfo = (LinearLayout) findViewById(R.id.llPlayerInfo);
        btnViewGames = (Button) findViewById(R.id.btnViewGames);
        btnViewFriends = (Button) findViewById(R.id.btnViewFriends);
        btnFindFriend = (Button) findViewById(R.id.btnFindFriend);
        btnOffline = (Button) findViewById(R.id.btnOffline);

        // The background view is built in code and added to its container. onPause pauses it and
        // onResume resumes it.
        warpSpeed = new WarpSpeedGL(this, Provider.getOptions(this));
        llWarpSpeedContainer.addView(warpSpeed);

        final Button btnPlay = (Button) findViewById(R.id.btnPlay);
        btnPlay.setSelected(true);

        final Button btnTestFindPlayers = (Button) findViewById(R.id.btnTestFindPlayers);
        // Despite its name, this button starts the app invite flow through shareApp; it does not
        // search for players. The invite result comes back under REQUEST_INVITE.
        btnTestFindPlayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

                shareApp();
            }
        });

        /**
         * Set themed icons for buttons at runtime
         */

        // quick play
        ScaleDrawable d = new ScaleDrawable(getResources().getDrawable(R.drawable.icon_quick_play), 0, 1, 1);
        // The ScaleDrawable wrapper is only used to reach the inner drawable. setBounds shrinks
        // that drawable to 20% of its intrinsic size, and setCompoundDrawables, unlike the
        // WithIntrinsicBounds variant, draws it at exactly those bounds. For example, a 200 by 120
        // icon becomes 40 by 24. The same steps repeat for each button below.
        Drawable drawable = d.getDrawable();
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*0.20),
                (int)(drawable.getIntrinsicHeight()*0.20));
        btnQuickGame.setCompoundDrawables(drawable, null, null, null);

        // custom game
        ScaleDrawable d2 = new ScaleDrawable(getResources().getDrawable(R.drawable.icon_custom_game), 0, 1, 1);
        Drawable drawable2 = d2.getDrawable();
        drawable2.setBounds(0, 0, (int)(drawable2.getIntrinsicWidth()*0.20),
                (int)(drawable2.getIntrinsicHeight()*0.20));
        btnNewGame.setCompoundDrawables(drawable2, null, null, null);
        // Both new game buttons share one drawable object, so they also share its bounds and
        // state.
        btnNewGame2.setCompoundDrawables(drawable2, null, null, null);

        // play offline
        ScaleDrawable d3 = new ScaleDrawable(getResources().getDrawable(R.drawable.icon_practise), 0, 1, 1);
        Drawable drawable3 = d3.getDrawable();
        drawable3.setBounds(0, 0, (int)(drawable3.getIntrinsicWidth()*0.20),
                (int)(drawable3.getIntrinsicHeight()*0.20));
        btnOffline.setCompoundDrawables(drawable3, null, null, null);

        // multiplayer options
        ScaleDrawable d4 = new ScaleDrawable(getResources().getDrawable(R.drawable.icon_settings), 0, 1, 1);
        Drawable drawable4 = d4.getDrawable();
        drawable4.setBounds(0, 0, (int)(drawable4.getIntrinsicWidth()*0.20),
                (int)(drawable4.getIntrinsicHeight()*0.20));
        btnSettings.setCompoundDrawables(drawable4, null, null, null);

        // find players
        ScaleDrawable d5 = new ScaleDrawable(getResources().getDrawable(R.drawable.button_icon_google_play), 0, 1, 1);
        Drawable drawable5 = d5.getDrawable();
        drawable5.setBounds(0, 0, (int)(drawable5.getIntrinsicWidth()*0.20),
                (int)(drawable5.getIntrinsicHeight()*0.20));
        btnTestFindPlayers.setCompoundDrawables(drawable5, null, null, null);

        // find friend
        ScaleDrawable d6 = new ScaleDrawable(getResources().getDrawable(R.drawable.status_bar_icon_large), 0, 1, 1);
        Drawable drawable6 = d6.getDrawable();
        drawable6.setBounds(0, 0, (int)(drawable6.getIntrinsicWidth()*0.20),
                (int)(drawable6.getIntrinsicHeight()*0.20));
        btnFindFriend.setCompoundDrawables(drawable6, null, null, null);

        btnViewGames.setSelected(true);

        // Switching tabs only toggles visibility and the gamesView flag; no data is reloaded.
        // While a games refresh is running the list stays hidden, and gamesLoaded reveals it when
        // the download ends.
        btnViewGames.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_tab);

                gamesView = true;
                btnViewGames.setSelected(true);
                btnViewFriends.setSelected(false);
                if (!gamesLoading) {
                    lstGames.setVisibility(View.VISIBLE);
                    lstGames.invalidate();
                }
                rlFriends.setVisibility(View.GONE);
            }
        });

        // The friends panel is shown only if its download has finished. Otherwise friendsLoaded
        // shows it when the data arrives, because gamesView is now false.
        btnViewFriends.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_tab);

                gamesView = false;
                btnViewGames.setSelected(false);
                btnViewFriends.setSelected(true);
                if (!friendsLoading) {
                    rlFriends.setVisibility(View.VISIBLE);
                }
                lstGames.setVisibility(View.INVISIBLE);
            }
        });

        Button btnTestCredits = (Button)findViewById(R.id.btnTestCredits);
        // Adds 10 credits to the local player state, logs the addition and redraws the player
        // panel. A player JSON without a credits key starts at 10.
        btnTestCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (jPlayer.has("credits")) {
                        jPlayer.put("credits", jPlayer.getInt("credits") + 10);
                    } else {
                        jPlayer.put("credits", 10);
                    }

                    Provider.logAddCredits(getApplicationContext(), 10);

                    Provider.savePlayerStateLocal(getApplicationContext(), jPlayer);
                    refreshPlayer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        btnQuickGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

                // Quick game moves the walkthrough from stage 7, the step that highlights this
                // button, to stage 8 and saves it before the match screen opens. The stage 8
                // prompt then appears when QuickStartGameActivity returns RESULT_OK.
                if (getResources().getBoolean(R.bool.enable_walkthrough) && _walkthroughProgress == 7) {
                    _walkthroughProgress = 8;
                    try {
                        jPlayer.put("walkthroughProgress", _walkthroughProgress);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Provider.savePlayerStateLocal(MultiplayerGamesActivity.this, jPlayer);
                }

                Intent i = new Intent(MultiplayerGamesActivity.this, QuickStartGameActivity.class);
                // Started for a result so onActivityResult can show the next walkthrough prompt
                // once a quick match has been created.
                startActivityForResult(i, START_QUICK_MATCH);
            }
        });

        btnNewGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

                Intent i = new Intent(MultiplayerGamesActivity.this, CreateGameMultiplayerActivity.class);
                startActivity(i);
            }
        });

        btnNewGame2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

                Intent i = new Intent(MultiplayerGamesActivity.this, CreateGameMultiplayerActivity.class);
                startActivity(i);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

                Intent i = new Intent(MultiplayerGamesActivity.this, MultiplayerSettingsActivity.class);
                startActivity(i);
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

                // Refresh reloads only the list of the tab that is currently showing.
                if (gamesView) refreshGames();
                else refreshFriends();
            }
        });

        btnPort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_tab);

                Intent spacePort = new Intent(MultiplayerGamesActivity.this, SpacePort.class);
                // CLEAR_TOP removes the activities above an existing SpacePort in the task instead
                // of stacking another copy on top. The stats button below uses the same flag for
                // Community.
                spacePort.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(spacePort);
            }
        });

        btnStats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_tab);

                Intent spacePort = new Intent(MultiplayerGamesActivity.this, Community.class);
                spacePort.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(spacePort);
            }
        });

        btnFindFriend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

                Intent i = new Intent(MultiplayerGamesActivity.this, FindPlayerActivity.class);
                // friendOnly asks FindPlayerActivity for a friend search. The chosen player comes
                // back as JSON in the foundPlayer extra under FIND_PLAYER.
                i.putExtra("friendOnly", true);
                startActivityForResult(i, FIND_PLAYER);
            }
        });

        btnOffline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

                Intent i = new Intent(MultiplayerGamesActivity.this, SelectGameActivity.class);
                startActivity(i);
            }
        });

        // Render player details panel
        _playerDetailsSmall = new PlayerDetailsSmall(this, llPlayerInfo, R.layout.player_details_small);
        // PlayerDetailsSmall draws into llPlayerInfo. refreshPlayer calls its refresh whenever
        // credits or a promotion change the saved state.
        _playerDetailsSmall.show();

        // check for updates
        new Thread(new Runnable() {
            // Runs off the UI thread because it calls Provider.getLatestVersion. If latestVersion
            // is newer than this package's versionCode, it stores the url and posts newVersion,
            // which shows the dialog on the UI thread. For example, installed 41 and latest 42
            // shows the prompt, while equal values do not.
            public void run () {
                try {
                    JSONObject version = Provider.getLatestVersion(getApplicationContext());

                    int versionCode = 0;
                    try {
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        if (version.getInt("latestVersion") > versionCode) {
                            _appURL = version.getString("url");
                            newVersion.sendEmptyMessage(0);
                        }

                        // Checked separately from the version comparison: a true shipBaseRefresh
                        // flag tells Provider to refresh ship bases even when no update is
                        // offered.
                        if (version.has("shipBaseRefresh") && version.getBoolean("shipBaseRefresh")) {
                            Provider.setForceShipRefresh();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    // The outer catch keeps any other failure, such as a null reply, from ending
                    // the thread with an uncaught exception; the trace is only printed.
                    e.printStackTrace();
                }
            }
        }).start();

        // set fonts
        Typeface font = Provider.getFont(getApplicationContext());
        btnTestCredits.setTypeface(font);
        btnNewGame.setTypeface(font);
        btnPort.setTypeface(font);
        btnRefresh.setTypeface(font);
        btnSettings.setTypeface(font);
        btnStats.setTypeface(font);
        btnUnregister.setTypeface(font);
        btnPlay.setTypeface(font);
        btnQuickGame.setTypeface(font);
        btnViewFriends.setTypeface(font);
        btnViewGames.setTypeface(font);
        labelNoMatches.setTypeface(font);
        btnOffline.setTypeface(font);
        btnFindFriend.setTypeface(font);
        btnTestFindPlayers.setTypeface(font);
        btnNewGame2.setTypeface(font);

        Bundle extras = getIntent().getExtras();
        // A launch intent that carries newFriend asks the player whether to add that friend.
        // onNewIntent does the same when the activity is already running.
        if (extras != null && extras.containsKey("newFriend")) {
            handleNewFriend(extras.getInt("newFriendID"), extras.getString("newFriend"), extras.getBoolean("alreadyFriend"));
        }

        // Create a simple sound effect for slide in
        lstGames.getLayoutAnimation().getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Plays a short pop sound when the games list's layout animation reports its end.
                // The friends list gets the same listener below.
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_text_pop_in_mini);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        lstFriends.getLayoutAnimation().getAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_text_pop_in_mini);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the new intent's extras are read. setIntent is not called, so getIntent still
        // returns the launch intent.
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("newFriend")) {
                handleNewFriend(extras.getInt("newFriendID"), extras.getString("newFriend"), extras.getBoolean("alreadyFriend"));
            }
        }
    }

    /**
     * Both cases show a yes button. Only a player who is not yet a friend also gets a no button
     * and a background addFriend call; for an existing friend the dialog is just a notice. The
     * [friendName] placeholder in the string resource is replaced with the name.
     */
    private void handleNewFriend(final int friendPlayerID, String friendName, final boolean alreadyFriend) {
        PosteroAlertBuilder alert = new PosteroAlertBuilder(this, rlRoot);
        alert.setTitle(getString(R.string.alert));
        if (!alreadyFriend) {
            alert.setMessage(getString(R.string.new_friend_add).replace("[friendName]", friendName));
            alert.setNegativeButton(getString(android.R.string.no), null);
        } else {
            alert.setMessage(getString(R.string.friend_add).replace("[friendName]", friendName));
        }
        alert.setPositiveButton(getString(android.R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alreadyFriend) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Provider.addFriend(getApplicationContext(), friendPlayerID);
                        }
                    }).start();
                }
            }
        });
        alert.show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The found player is added to the backing array and to the live adapter at once, so the
        // list updates before the server call below finishes. Each is skipped while still null,
        // that is, before the friends download has finished.
        if (requestCode == FIND_PLAYER && resultCode == RESULT_OK) {
            try {
                String foundPlayerString = intent.getStringExtra("foundPlayer");
                final JSONObject foundPlayer = new JSONObject(foundPlayerString);
                final int newFriendID = foundPlayer.getInt("playerID");

                if (_friends != null) _friends.put(foundPlayer);
                if (friendsAdapter != null) friendsAdapter.add(foundPlayer);

                // add friend in the background...
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Provider.addFriend(MultiplayerGamesActivity.this, newFriendID);
                    }
                }).start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == START_QUICK_MATCH && resultCode == RESULT_OK) {
            // After a quick match is created, the stage 8 prompt appears while the walkthrough is
            // below 9. Confirming it calls showPostQuickGameWalkthough, which sets stage 9 so
            // later matches skip the prompt.
            if (getResources().getBoolean(R.bool.enable_walkthrough) && _walkthroughProgress < 9) {
                PosteroAlertBuilder alert;
                alert = new PosteroAlertBuilder(this, rlRoot);
                alert.setTitle(getString(R.string.intro8_title));
                alert.setMessage(getString(R.string.intro8_message));
                alert.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPostQuickGameWalkthough();
                    }
                });
                alert.setIsTutorial(true);
                alert.show();
            }
        }
        else if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                // Check how many invitations were sent and log.
                String ids[] = AppInviteInvitation.getInvitationIds(resultCode, intent);
                for (String id : ids) {
                    Log.d("MGamesAct", "onActivityResult: sent invitation " + id);
                }

                // A successful invite shows a toast and records that the app has been shared.
                // After that, onResume no longer offers the random share prompt.
                PosteroToast.ShowToast(this, getString(R.string.invitation_sent), Toast.LENGTH_SHORT, rlRoot);

                // remember that the app has been shared
                Provider.setAppSharedAlpha(this);


            } else {
                PosteroToast.ShowToast(this, getString(R.string.invitation_failed), Toast.LENGTH_SHORT, rlRoot);
            }
        }
    }

    /**
     * Last walkthrough step. It saves stage 9, then highlights the offline button as step 1 of 2.
     * That highlight's handler builds a second highlight on the stats button as step 2 of 2, whose
     * own handler does nothing, so the chain ends there.
     */
    private void showPostQuickGameWalkthough(){
        _walkthroughProgress = 9;
        try {
            jPlayer.put("walkthroughProgress", _walkthroughProgress);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Provider.savePlayerStateLocal(MultiplayerGamesActivity.this, jPlayer);

        WalkthroughHighlight highlight = new WalkthroughHighlight(MultiplayerGamesActivity.this, btnOffline, rlRoot, true);
        highlight.setProgress(1, 2);
        highlight.setShowDismissButton(getString(R.string.next) + ">");
        highlight.setText(getString(R.string.help_offline), WalkthroughHighlight.TextPosition.Right);
        highlight.setOverrideClickHandler(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                WalkthroughHighlight highlight = new WalkthroughHighlight(MultiplayerGamesActivity.this, findViewById(R.id.btnStats), rlRoot, true);
                highlight.setProgress(2, 2);
                highlight.setShowDismissButton(getString(R.string.done));
                highlight.setText(getString(R.string.help_community), WalkthroughHighlight.TextPosition.Right);
                highlight.setOverrideClickHandler(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // dismiss
                    }
                });
                highlight.show();
            }
        });
        highlight.show();
    }

    /**
     * Offers a free ship as the walkthrough reward. Redeem posts to redeemFreeCrown, which finds
     * the ship base on a worker thread and opens EditPlayerShip with it. The walkthrough stage is
     * not changed here.
     */
    private void triggerWalkthroughComplete() {
        PosteroAlertBuilder alert;
        alert = new PosteroAlertBuilder(this, rlRoot);
        alert.setTitle(getString(R.string.intro9_title));
        alert.setMessage(getString(R.string.intro9_message));
        alert.setImageResource(R.drawable.ship_icon_glowy_1);
        alert.setPositiveButton(getString(R.string.redeem), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemFreeCrown.sendEmptyMessage(0);
            }
        });
        alert.setWidthRatio(0.75f);
        alert.setDialogShownSound(R.raw.interface_something_unlocked);
        alert.show();
    }

    private void refreshPlayer(){
        _playerDetailsSmall.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();

        warpSpeed.pause();
        // Tells Provider that the game list is no longer on screen. onResume sets the flag back to
        // true and onDestroy clears it again.
        Provider.setGameListVisible(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Provider.setGameListVisible(false);
    }

    /**
     * Each resume reloads player state, marks the list as visible, starts menu music, refreshes
     * the player panel and both lists, checks for admin or share prompts, runs the walkthrough,
     * promotion or unlock check, and places the credits icon.
     */
    @Override
    protected void onResume() {
        // Sign-in state is sampled before super.onResume. onSignInSucceeded later sets it to true,
        // and while it is false giefAchievement queues achievement IDs instead of unlocking them.
        _blnSignedIn = isSignedIn();

        // ensure that the latest player state is displayed
        jPlayer = Provider.getPlayerState(
                getApplicationContext());

        Provider.setGameListVisible(true);
        Provider.playMenuMusic(getApplicationContext());

        super.onResume();

        warpSpeed.resume();

        // The panel and both lists are reloaded on every resume, so returning from a game, an
        // invite or a friend search always shows fresh server data.
        refreshPlayer();

        refreshGames();
        refreshFriends();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        filter.addCategory("fenvetix.postero");

        // Set priority of new intent filter
        filter.setPriority(10);

        // Fetches any admin message on a worker thread. If there is none and the app has not been
        // shared, a random draw above 0.8, about one resume in five, posts the share prompt
        // instead. The two prompts are therefore never posted together.
        new Thread(new Runnable() {
            @Override
            public void run() {
                adminMessage = Provider.getAdminMessage(getApplicationContext());
                if (adminMessage != null) {
                    showAdminMessage.sendEmptyMessage(0);
                }
                else if (!Provider.getAppSharedAlpha(MultiplayerGamesActivity.this) && Math.random() > 0.8f) {
                    showShareMessage.sendEmptyMessage(0);
                }
            }
        }).start();

        // checkWalkthrough returns true when it has shown a walkthrough alert that needs an
        // answer. Only in that case are the promotion and unlock checks skipped for this resume.
        if (!checkWalkthrough()) {
            // A promotion adds the new rank's credit reward to the saved player state, logs it and
            // shows a banner that closes itself after 5.5 seconds. For example, 120 credits plus a
            // 50 credit reward saves 170. Unlocks are held back until a later resume.
            Provider.Rank promoteTo = Provider.checkPromotion(this);
            if (promoteTo != null) {
                // yay! player got promoted!
                giefAchievement(getString(R.string.achievement_one_small_step));

                final int credits = promoteTo.credits;
                try {
                    jPlayer.put("credits", jPlayer.getInt("credits") + credits);
                    Provider.savePlayerStateLocal(getApplicationContext(), jPlayer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Provider.logAddCredits(getApplicationContext(), credits);

                promotionAlert = new PosteroAlertBuilder(this, rlRoot);
                promotionAlert.setLayoutResource(R.layout.global_alert);
                promotionAlert.setAnimation(R.anim.slide_down_in, R.anim.slide_up_out);
                promotionAlert.setAutoDismiss(5500);
                promotionAlert.setTitle(getString(R.string.promoted_title));
                promotionAlert.setMessage(getString(R.string.promoted_message).replace("[rank]", promoteTo.name).replace("[credits]", String.valueOf(credits)));
                promotionAlert.setRewardCredits(credits);
                promotionAlert.setDialogShownSound(R.raw.interface_promotion);

                runOnUiThread(new Runnable() {
                    public void run() {
                        promotionAlert.show();
                    }
                });

                refreshPlayer();
            } else {
                // don't show any new unlocks if we've just been promoted
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkUnlocks();
                    }
                }).start();
            }
        }

        // Delayed by 500 ms so btnOffline and the icon have been laid out and report real
        // positions and sizes before the icon is placed.
        btnOffline.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView mIv = (ImageView) findViewById(R.id.ivCredits);
                if (Provider.getTutorialComplete(getApplicationContext(), 2007) &&
                        Provider.getTutorialComplete(getApplicationContext(), 1008)) {
                    // both tutorials completed: hide the credits icon
                    mIv.setVisibility(View.GONE);
                } else {
                    // a tutorial is still incomplete: display credits icon next to the offline button
                    mIv.setVisibility(View.VISIBLE);

                    int[] coordinates = new int[2];
                    btnOffline.getLocationOnScreen(coordinates);
                    RelativeLayout.LayoutParams mLp = (RelativeLayout.LayoutParams) mIv.getLayoutParams();
                    // Places the icon's right edge 10 px inside the button's right edge and
                    // centres it vertically. For example, a button at x 100 and width 300 with a
                    // 40 px icon gives leftMargin 100 + 300 - 40 - 10 = 350, and heights 80 and 40
                    // give topMargin y + 20.
                    mLp.leftMargin = coordinates[0] + btnOffline.getWidth() - mIv.getWidth() - 10;

                    mLp.topMargin = coordinates[1] + ((btnOffline.getHeight()-mIv.getHeight())/2);
                    mIv.setLayoutParams(mLp);

                    Animation bounceAnimation = AnimationUtils.loadAnimation(mIv.getContext(), R.anim.bounce_grow);
                    bounceAnimation.setRepeatCount(Animation.INFINITE);
                    mIv.startAnimation(bounceAnimation);
                }
            }
        }, 500);
    }

    /**
     * Resume the last saved game, if there is one
     */
    private void checkResumeGame() {
        // Reopens the stored game in HandleTurnActivity with downloadTurn set. The saved JSON must
        // contain a game object with an integer id; otherwise the error is printed and nothing
        // starts.
        String lastGame = Provider.GetLastGameState(this);
        if (lastGame != null) {
            // reopen the saved game
            Intent turn = new Intent(this,
                    HandleTurnActivity.class);
            turn.putExtra("downloadTurn", true);
            try {
                JSONObject game = new JSONObject(lastGame);
                game = game.getJSONObject("game");

                int gameID = game.getInt("id");
                turn.putExtra("gameID", gameID);
                startActivity(turn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Trigger walkthrough items
     */
    private boolean checkWalkthrough() {
        // Maps stages to steps: below 5 shows intro5, 5 shows intro6, 6 offers the free ship, 7
        // shows intro7 with the quick game highlight, 8 shows intro8, and 9 or more shows nothing.
        // True means a step is waiting for the player. For example, a stored stage of 4 shows
        // intro5; pressing affirmative saves 5 and recurses, which shows intro6.
        if (getResources().getBoolean(R.bool.enable_walkthrough)) {
            PosteroAlertBuilder alert;
            try {
                if (jPlayer.has("walkthroughProgress")) {
                    _walkthroughProgress = jPlayer.getInt("walkthroughProgress");
                }

                if (_walkthroughProgress < 5) {
                    alert = new PosteroAlertBuilder(this, rlRoot);
                    alert.setTitle(getString(R.string.intro5_title));
                    alert.setMessage(getString(R.string.intro5_message));
                    alert.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Only stage 4 advances here. For lower stages the button just closes
                            // the alert, and the same step appears again on the next resume.
                            if (_walkthroughProgress == 4) {
                                _walkthroughProgress = 5;
                                try {
                                    jPlayer.put("walkthroughProgress", _walkthroughProgress);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Provider.savePlayerStateLocal(MultiplayerGamesActivity.this, jPlayer);

                                // trigger next step of walkthrough
                                checkWalkthrough();
                            }
                        }
                    });
                    alert.setIsTutorial(true);
                    alert.show();

                    return true;
                }
                else if (_walkthroughProgress < 6) {
                    alert = new PosteroAlertBuilder(this, rlRoot);
                    alert.setTitle(getString(R.string.intro6_title));
                    alert.setMessage(getString(R.string.intro6_message));
                    alert.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Mirrors the step above: stage 5 becomes 6, and the recursive call
                            // then offers the free ship through triggerWalkthroughComplete.
                            if (_walkthroughProgress == 5) {
                                _walkthroughProgress = 6;
                                try {
                                    jPlayer.put("walkthroughProgress", _walkthroughProgress);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Provider.savePlayerStateLocal(MultiplayerGamesActivity.this, jPlayer);

                                // trigger next step of walkthrough
                                checkWalkthrough();
                            }
                        }
                    });
                    alert.setIsTutorial(true);
                    alert.show();
                    return true;
                }
                else if (_walkthroughProgress < 7) {
                    // Returns false, so onResume still runs its promotion and unlock checks behind
                    // the reward dialog.
                    triggerWalkthroughComplete();
                    return false;
                }
                else if (_walkthroughProgress == 7) {
                    alert = new PosteroAlertBuilder(this, rlRoot);
                    alert.setTitle(getString(R.string.intro7_title));
                    alert.setMessage(getString(R.string.intro7_message));
                    alert.setPositiveButton(getString(R.string.affirmative), null);

                    // add highlighting to quick start
                    WalkthroughHighlight highlight = new WalkthroughHighlight(this, btnQuickGame, rlRoot);
                    // The highlight is added directly to rlRoot. The quick game click handler
                    // later moves the stage from 7 to 8.
                    rlRoot.addView(highlight);

                    alert.setIsTutorial(true);
                    alert.show();
                    return true;
                } else if (_walkthroughProgress < 9) {
                    // Stage 8 means a quick match was started but the follow-up step was not seen.
                    // Confirming shows the offline and stats highlights and saves stage 9. Returns
                    // false, so promotions and unlocks are still checked.
                    alert = new PosteroAlertBuilder(this, rlRoot);
                    alert.setTitle(getString(R.string.intro8_title));
                    alert.setMessage(getString(R.string.intro8_message));
                    alert.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showPostQuickGameWalkthough();
                        }
                    });
                    alert.setIsTutorial(true);
                    alert.show();
                    return false;
                }
            } catch (JSONException e) {
                // A walkthroughProgress value that is not an integer ends up here, and the method
                // then returns false.
                e.printStackTrace();
            }
        }

        return false;
    }

    private void checkUnlocks() {
        // Runs on a worker thread started by onResume. A null result posts nothing, while an empty
        // array still posts and the handler ignores it.
        newUnlocks = Provider.getNewUnlocks(this);

        if (newUnlocks != null) {
            unlocksLoaded.sendEmptyMessage(0);
        }
    }

    private void refreshFriends() {
        // The spinner is shown only when the friends tab is active, but the friends panel is
        // hidden in both cases until friendsLoaded decides whether to reveal it.
        if (!gamesView) {
            llLoading.setVisibility(View.VISIBLE);
        }
        rlFriends.setVisibility(View.GONE);

        friendsLoading = true;

        new Thread(new Runnable() {
            public void run() {
                // Any exception from the download is logged through Provider and reported with a
                // toast by friendsLoadError. A null result still goes to friendsLoaded, which
                // reports it there.
                try {

                    // fetch the friends list
                    _friends = Provider.getFriends(MultiplayerGamesActivity.this, false);

                    friendsLoaded.sendEmptyMessage(0);
                } catch (Exception e) {
                    Provider.logError2(MultiplayerGamesActivity.this, e, "Error downloading friends");
                    friendsLoadError.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    private void refreshGames() {
        // While this flag is set, the games tab button keeps the list hidden; the loaded or error
        // handler clears it.
        gamesLoading = true;
        rlNoMatches.setVisibility(View.GONE);

        if (gamesView) llLoading.setVisibility(View.VISIBLE);
        lstGames.setVisibility(View.INVISIBLE);

        new Thread(new Runnable() {
            public void run() {
                try {
                    _games = Provider.getGames(
                            MultiplayerGamesActivity.this);

                    gamesLoaded.sendEmptyMessage(0);
                } catch (Exception e) {
                    // On failure, the full stack trace text is stored for gamesLoadError, which
                    // shows it in a dialog.
                    gameLoadError = Provider.exceptionStacktraceToString(e);
                    gamesLoadError.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Handlers created as field initializers are bound to the UI thread's looper, because the
     * activity is constructed on that thread. Worker threads post empty messages to them, and
     * handleMessage then runs on the UI thread, where views may be changed. This one offers to
     * open the _appURL set by the version thread.
     */
    private Handler newVersion = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MultiplayerGamesActivity.this);
                builder
                        .setMessage("A new version has been found")
                        .setTitle("New version")
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Opens the stored url with ACTION_VIEW, so whichever app handles that
                            // link shows the update.
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(_appURL));
                                startActivity(intent);
                            }
                        })
                        .show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows a progress dialog, then scans the ship bases on a worker thread for the one whose ID
     * is 1 and stores it in _freeShipBase. The scan stops at the first match and skips entries
     * that fail to parse.
     */
    private Handler redeemFreeCrown = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            pd = ProgressDialog.show(MultiplayerGamesActivity.this, getString(R.string.please_wait), getString(R.string.redeeming_ship));

            new Thread(new Runnable() {

                @Override
                public void run() {
                    JSONArray shipbases = Provider.getShipBases(MultiplayerGamesActivity.this, false);
                    for (int i = 0; i < shipbases.length(); i++) {
                        try {
                            JSONObject shipbase = shipbases.getJSONObject(i);

                            if (shipbase.getInt("ID") == 1) {
                                _freeShipBase = shipbase;

                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    completeRedeemFreeCrown.sendEmptyMessage(0);
                }

            }).start();
        }
    };

    /**
     * Runs after the scan. It dismisses the progress dialog and passes the found ship base to
     * EditPlayerShip as JSON text.
     */
    private Handler completeRedeemFreeCrown = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            pd.dismiss();

            Intent shipEdit = new Intent(MultiplayerGamesActivity.this, EditPlayerShip.class);
            shipEdit.putExtra("shipBase", _freeShipBase.toString());
            startActivity(shipEdit);
        }
    };

    /**
     * Shows the admin message fetched in onResume, with its image if one is given. A non-empty url
     * adds a view button that opens the link; otherwise a plain OK closes the alert.
     */
    private Handler showAdminMessage = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            PosteroAlertBuilder alert = new PosteroAlertBuilder(MultiplayerGamesActivity.this, rlRoot);
            alert.setTitle(getString(R.string.message_from_admin));
            alert.setMessage(adminMessage.message);

            if (adminMessage.imageUrl != null) {
                alert.setImageUri(Uri.parse(adminMessage.imageUrl));
            }

            if (adminMessage.url != null && adminMessage.url.length() > 0) {
                // The url is copied into a field that the click listener reads when the button is
                // tapped.
                _adminMsgUrl = adminMessage.url;

                alert.setPositiveButton(getString(R.string.view), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(_adminMsgUrl));
                        startActivity(intent);
                    }
                });
            } else {
                alert.setPositiveButton(getString(android.R.string.ok), null);
            }
            alert.show();
        }
    };

    /**
     * Asks the player to share the app. OK starts the same invite flow as the share button, and
     * its result is handled under REQUEST_INVITE.
     */
    private Handler showShareMessage = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            PosteroAlertBuilder alert = new PosteroAlertBuilder(MultiplayerGamesActivity.this, rlRoot);

            alert.setNegativeButton(getString(R.string.not_now), null);
            alert.setTitle(getString(R.string.message_from_admin));
            alert.setMessage(getString(R.string.please_share_alpha));
            alert.setPositiveButton(
                    getString(android.R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareApp();
                        }
                    });

            alert.show();
        }
    };

    /**
     * True once the Games client is signed in. giefAchievement reads it to decide between
     * unlocking now and queueing.
     */
    private boolean _blnSignedIn;

    /**
     * Shows one unlock not yet marked as shown, then marks it shown, removes it from the array,
     * saves the rest and stops. Other unlocks wait for a later resume, because checkUnlocks posts
     * only once. For example, with three unlocks where the first is already shown, it displays the
     * second and saves the first and third.
     */
    private Handler unlocksLoaded = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (newUnlocks.length() > 0) {
                    for(int i=0; i < newUnlocks.length(); i++) {
                        // only display unlocks that we haven't seen before
                        final JSONObject unlock = newUnlocks.getJSONObject(i);
                        if (!unlock.optBoolean("shown", false)) {
                            // The player's current rank fills the [rank] placeholder in both kinds
                            // of message.
                            Provider.Rank rank = Provider.getPlayerRank(MultiplayerGamesActivity.this, jPlayer);

                            PosteroAlertBuilder alert = new PosteroAlertBuilder(MultiplayerGamesActivity.this, rlRoot);
                            // Ship unlocks show the ship base icon, and their view button opens
                            // EditPlayerShip on that base. Hardware unlocks open the ship given by
                            // shipid together with the current customisations.
                            if (unlock.getString("type").equals("ship")) {
                                alert.setTitle(getString(R.string.ship_unlocked));
                                alert.setImageResource(ShipDef.getIconResource(unlock.getInt("shipbase")));
                                alert.setMessage(getString(R.string.ship_unlocked_message)
                                        .replace("[name]", unlock.getString("name"))
                                        .replace("[rank]", rank.name));
                                alert.setPositiveButton(getString(R.string.view), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent shipEdit = new Intent(MultiplayerGamesActivity.this, EditPlayerShip.class);
                                        try {
                                            shipEdit.putExtra("viewShipBaseID", unlock.getInt("shipbase"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        startActivity(shipEdit);
                                    }
                                });
                                alert.setDialogShownSound(R.raw.interface_something_unlocked);
                            } else if (unlock.getString("type").equals("hardware")) {
                                alert.setTitle(getString(R.string.hardware_unlocked));
                                alert.setMessage(getString(R.string.hardware_unlocked_message)
                                        .replace("[name]", unlock.getString("name"))
                                        .replace("[type]", unlock.getString("hType"))
                                        .replace("[shipname]", unlock.getString("shipname"))
                                        .replace("[rank]", rank.name));

                                // Shows an augment icon when abilityType is 2. A missing
                                // abilityType reads as 0 and falls through to the weapon icon.
                                if (unlock.optInt("abilityType") == 2) {
                                    // augment
                                    alert.setImageResource(Augment.getAugmentDrawable(Augment.fromID(unlock.getInt("id"))));
                                } else {
                                    alert.setImageResource(Inventory.GetWeaponDrawable(Inventory.fromID(unlock.getInt("id"))));
                                }

                                alert.setPositiveButton(getString(R.string.view), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent shipEdit = new Intent(MultiplayerGamesActivity.this, EditPlayerShip.class);
                                        // Customisations are read when the button is tapped and
                                        // passed to EditPlayerShip as JSON text.
                                        shipEdit.putExtra("customisations", Provider.getPlayerShipCustomisations(MultiplayerGamesActivity.this, false).toString());
                                        try {
                                            shipEdit.putExtra("shipID", unlock.getInt("shipid"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        startActivity(shipEdit);
                                    }
                                });
                            }
                            // Any other type string still gets the close button, sound and shown
                            // handling, but no title, image or message.
                            alert.setNegativeButton(getString(R.string.close), null);
                            alert.setWidthRatio(0.5f);
                            alert.setDialogShownSound(R.raw.interface_something_unlocked);
                            alert.show();

                            // don't want to see this again
                            unlock.put("shown", true);
                            // remove the unlock from the list
                            newUnlocks = Provider.RemoveJSONArray(newUnlocks, i);
                            // update local storage
                            Provider.updateNewUnlocks(getApplicationContext(), newUnlocks);

                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Handler friendsLoadError = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PosteroToast.ShowToast(MultiplayerGamesActivity.this, "Error getting friends list.", Toast.LENGTH_SHORT, rlRoot);
        }
    };

    /**
     * Runs when the friends download ends. It clears friendsLoading, reveals the panel only while
     * the friends tab is active, copies the array into a list and replaces the adapter. A null
     * array posts friendsLoadError and leaves the list empty.
     */
    private Handler friendsLoaded = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            friendsLoading = false;

            if (!gamesView) {
                llLoading.setVisibility(View.GONE);
                rlFriends.setVisibility(View.VISIBLE);
            }

            ArrayList<JSONObject> friendsList = new ArrayList<JSONObject>();
            try {
                if (_friends == null) {
                    friendsLoadError.sendEmptyMessage(0);
                } else {
                    for(int i=0; i < _friends.length(); i++) {
                        JSONObject friend = _friends.getJSONObject(i);
                        friendsList.add(friend);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            friendsAdapter = new FriendAdapter(MultiplayerGamesActivity.this, R.layout.games_friend, friendsList);
            // The selection callback is left empty, so picking a friend row does nothing in this
            // screen.
            friendsAdapter.setActionListener(new PlayerActionListener() {
                @Override
                public void onSelected(int gameID, int playerID) {

                }
            });
            lstFriends.setAdapter(friendsAdapter);
        }
    };

    /**
     * Clears gamesLoading and shows the stack trace text saved by refreshGames in a dialog the
     * player can cancel.
     */
    private Handler gamesLoadError = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            gamesLoading = false;

            new AlertDialog.Builder(MultiplayerGamesActivity.this)
                    .setMessage(gameLoadError)
                    .setTitle("Error loading games")
                    .setCancelable(true)
                    .show();
        }
    };

    /**
     * Rebuilds the games adapter and connects each row action to a listener below. An empty array
     * shows the no-matches panel only while the games tab is active, and a null array is treated
     * as a load error.
     */
    private Handler gamesLoaded = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            gamesLoading = false;

            if (gamesView) {
                llLoading.setVisibility(View.INVISIBLE);
                lstGames.setVisibility(View.VISIBLE);
            }
            if (_games != null) {
                try {
                    if (_games.length() > 0) {
                        GameAdapter adapter = new GameAdapter(MultiplayerGamesActivity.this, R.layout.game_item_multiplayer, _games, Provider.getPlayerID(getApplicationContext()));
                        // Each row button carries its game ID as the view tag, which the listeners
                        // below read with Integer.parseInt.
                        adapter.setRespondClickListener(respondClick);
                        adapter.setTakeTurnListener(takeTurnClick);
                        adapter.setArchiveGameListener(archiveGameClick);
                        adapter.setNudgeListener(nudgeClick);
                        adapter.setViewEndGameClickListener(endGameClick);
                        adapter.setDeleteInviteClickListener(deleteInviteClick);
                        lstGames.setAdapter(null);
                        lstGames.setAdapter(adapter);
                        if (gamesView) lstGames.setVisibility(View.VISIBLE);
                    } else {
                        if (gamesView) {
                            // show a no matches thingy if the games view is active, but don't reveal the list when inactive
                            rlNoMatches.setVisibility(View.VISIBLE);
                            lstGames.setVisibility(View.INVISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // If building the adapter throws, the list is still revealed and the stack
                    // trace appears in a dialog.
                    if (gamesView) {
                        lstGames.setVisibility(View.VISIBLE);
                        rlNoMatches.setVisibility(View.GONE);
                    }

                    new AlertDialog.Builder(MultiplayerGamesActivity.this)
                            .setMessage(Provider.exceptionStacktraceToString(e))
                            .setTitle("Error displaying games")
                            .setCancelable(true)
                            .show();
                }
            } else {
                gamesLoadError.sendEmptyMessage(0);

                lstGames.setVisibility(View.INVISIBLE);
            }

            // cancel any relevant notifications
            try {
                // Cancellation runs after every download outcome, including empty and null ones;
                // any failure here is only printed.
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the invite response screen for the game whose ID is the tapped view's tag.
     */
    private View.OnClickListener respondClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_positive);

            int gameID = Integer.parseInt((v.getTag().toString()));
            Intent respondToInvite = new Intent(MultiplayerGamesActivity.this, HandleGameInviteActivity2.class);
            respondToInvite.putExtra("gameID", gameID);
            startActivity(respondToInvite);
        }

    };

    /**
     * Hides the list behind the spinner, sends the nudge on a worker thread and posts nudgeSent.
     * The result is reset to false first, so a failed call reads as not sent.
     */
    private View.OnClickListener nudgeClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_positive);
            _nudgeResult = false;
            llLoading.setVisibility(View.VISIBLE);
            lstGames.setVisibility(View.INVISIBLE);
            _nudgeGameID = Integer.parseInt(v.getTag().toString());

            new Thread(new Runnable() {

                @Override
                public void run() {
                    _nudgeResult = Provider.sendNudge(getApplicationContext(), _nudgeGameID);

                    nudgeSent.sendEmptyMessage(0);
                }

            }).start();
        }

    };

    /**
     * Disables the tapped button so it cannot be tapped twice, marks the game over as seen on the
     * server in the background, then reloads the list through gameArchived.
     */
    private View.OnClickListener archiveGameClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_negative);
            llLoading.setVisibility(View.VISIBLE);
            lstGames.setVisibility(View.INVISIBLE);
            v.setEnabled(false);

            _archiveGameID = Integer.parseInt(v.getTag().toString());

            // kick off a thread to message the server async
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Provider.LogGameOverSeen(getApplicationContext(), _archiveGameID, true, false);

                    gameArchived.sendEmptyMessage(0);
                }
            }).start();
        }

    };

    /**
     * Same flow as archiving, but it cancels the invited game. Both paths post gameArchived to
     * reload the list.
     */
    private View.OnClickListener deleteInviteClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_negative);
            llLoading.setVisibility(View.VISIBLE);
            lstGames.setVisibility(View.INVISIBLE);
            v.setEnabled(false);

            _deleteGameID = Integer.parseInt(v.getTag().toString());

            // kick off a thread to message the server async
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // cancel the invite
                    Provider.CancelGame(getApplicationContext(), _deleteGameID);

                    gameArchived.sendEmptyMessage(0);
                }
            }).start();
        }

    };

    private Handler gameArchived = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // refresh request is the only thing that hides the load animation
            refreshGames();
        }
    };

    private Handler nudgeSent = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (_nudgeResult) PosteroToast.ShowToast(MultiplayerGamesActivity.this, "Nudge sent", Toast.LENGTH_LONG, rlRoot);
            else PosteroToast.ShowToast(MultiplayerGamesActivity.this, "Couldn't nudge. Player may need to update game.", Toast.LENGTH_LONG, rlRoot);

            // refresh request is the only thing that hides the load animation
            refreshGames();
        }
    };

    /**
     * Finds the tapped game in _games by gameID and picks the screen. No matching game, or no
     * lastPlayer, starts HandleStartGameActivity as a new game. youStarted true opens
     * HandleTurnActivity to download the turn. Otherwise HandleStartGameActivity gets lastPlayer
     * as turnPlayer; for example, lastPlayer present with youStarted false takes this path.
     */
    private View.OnClickListener takeTurnClick = new View.OnClickListener() {
        public void onClick(View v) {
            Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_positive);

            int gameIDLookup = Integer.parseInt((v.getTag().toString()));
            int gameID = 0;
            JSONObject game = null;
            boolean newGame = false;
            String lastPlayer = null;
            boolean hasReplied = false;

            try {
                for (int i = 0; i < _games.length(); i++) {
                    if (_games.getJSONObject(i).getInt("gameID") == gameIDLookup) {
                        game = _games.getJSONObject(i);

                        break;
                    }
                }

                if (game == null || !game.has("lastPlayer")) {
                    newGame = true;
                } else {
                    lastPlayer = game.getString("lastPlayer");

                    // When youStarted is true, the empty branch leaves hasReplied false, which
                    // selects HandleTurnActivity below.
                    if (game.has("youStarted") && game.getBoolean("youStarted")) {

                    } else {
                        hasReplied = true;
                    }
                }
            } catch (JSONException e) {
                // If parsing fails before any flag is set, newGame and hasReplied both stay false
                // and the turn screen below is chosen.
                e.printStackTrace();
            }

            Intent takeTurn = null;
            if (newGame) {
                takeTurn = new Intent(MultiplayerGamesActivity.this, HandleStartGameActivity.class);
                takeTurn.putExtra("newGame", true);
            }
            else if (hasReplied) {
                takeTurn = new Intent(MultiplayerGamesActivity.this, HandleStartGameActivity.class);
                takeTurn.putExtra("turnPlayer", lastPlayer);
            } else {
                takeTurn = new Intent(MultiplayerGamesActivity.this,
                        HandleTurnActivity.class);
                takeTurn.putExtra("turnPlayer", lastPlayer);
                takeTurn.putExtra("downloadTurn", true);
            }
            gameID = gameIDLookup;
            takeTurn.putExtra("gameID", gameID);

            startActivity(takeTurn);
        }
    };

    /**
     * Downloads the final turn for the tapped game on a worker thread behind a progress dialog and
     * records that the game over was seen. It then posts endGameTurnDownloaded to score the game;
     * any exception posts the shared error handler instead.
     */
    private View.OnClickListener endGameClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Provider.playInterfaceSound(MultiplayerGamesActivity.this, R.raw.interface_general_button);

            _endGameGameID = Integer.parseInt(v.getTag().toString());
            pd = ProgressDialog.show(MultiplayerGamesActivity.this, getString(R.string.please_wait), getString(R.string.downloading_game_info));

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Builds the URL from http, the configured server IP and the get_turn_url
                        // template with [playerid] replaced, then appends the game ID directly.
                        // The two flags follow as extra query parameters.
                        String url = "http://" + Provider.getSettings(MultiplayerGamesActivity.this).serverIP + "/" + getString(R.string.get_turn_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(MultiplayerGamesActivity.this))) + _endGameGameID;
                        url += "&incLevel=false";
                        url += "&excludeReplays=true";
                        jEndGameTurnData = Provider.downloadJSON(url);

                        // save a note that the player's seen the game over
                        Provider.LogGameOverSeen(getApplicationContext(), _endGameGameID, true, false);

                        endGameTurnDownloaded.sendEmptyMessage(0);
                    } catch (Exception e) {
                        errorDoingSomethingOnAnotherThread.sendEmptyMessage(0);
                    }
                }

            }).start();
        }

    };

    /**
     * Shared failure handler: it closes the progress dialog only if one is showing, then shows a
     * short error toast.
     */
    private Handler errorDoingSomethingOnAnotherThread = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            PosteroToast.ShowToast(MultiplayerGamesActivity.this, "Error", Toast.LENGTH_SHORT, rlRoot);
        }

    };

    /**
     * Runs on the UI thread once the turn data is stored, because compileStats shows dialogs.
     */
    private Handler endGameTurnDownloaded = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            pd.dismiss();

            compileStats(jEndGameTurnData);
        }
    };


    /**
     * Scores a finished game on the device from the downloaded turn. It finds this player's entry
     * and the number of living players, decides win, draw or loss, applies the multiplier to XP
     * and converts XP to credits. It then updates the saved totals and rank, submits the XP score
     * or stores it for later, uploads ship stats and shows the end-game dialog.
     */
    private void compileStats(JSONObject jTurnData){
        // This local jPlayer hides the field and is reloaded from storage. All totals below are
        // written into this object and saved at the end.
        JSONObject jPlayer = Provider.getPlayerState(
                getApplicationContext());
        GameResult _result = new GameResult();
        int resultXP = 0;

        int existingXP = 0;
        if (jPlayer.has("xp")) {
            try {
                existingXP = jPlayer.getInt("xp");
            } catch (JSONException e) {
                Provider.logError2(getApplicationContext(), e, "");
            }
        }


        JSONArray jArrPlayers,jArrShips;

        try {
            JSONObject playerJSON = null;
            // look up the player's details
            int alive = 0;
            // arrPlayers is held as JSON text inside the turn, so it is parsed here. Players come
            // from jEndGameTurnData while nextPlayerID comes from jTurnData; endGameTurnDownloaded
            // passes the same object as both.
            jArrPlayers = new JSONArray(jEndGameTurnData.getString("arrPlayers"));
            for (int i=0; i<jArrPlayers.length(); i++) {
                JSONObject p = jArrPlayers.getJSONObject(i);
                if (p.getInt("id") == Provider.getPlayerID(MultiplayerGamesActivity.this)) {
                    playerJSON = p;
                }
                // alive counts every living player, this one included. It is compared with 1 below
                // to tell a sole survivor from a draw.
                if (p.optBoolean("alive")) {
                    alive++;
                }
            }

            // Provider derives the multiplier from the whole player array. It scales grossXP and
            // each ship's XP below.
            _result.multiplier = Provider.calculateMultiplier(MultiplayerGamesActivity.this, jArrPlayers);

            final int gameXP = playerJSON.optInt("gameXP");
            int gameCredits = playerJSON.optInt("gameCredits");

            // The thresholds stack: 200 game XP unlocks all three achievements, and 120 unlocks
            // two.
            if (gameXP >= 50) {
                giefAchievement(getString(R.string.achievement_50_game_xp));
            }
            if (gameXP >= 100) {
                giefAchievement(getString(R.string.achievement_100_game_xp));
            }
            if (gameXP >= 200) {
                giefAchievement(getString(R.string.achievement_200_game_xp));
            }

            _result.grossXP += gameXP;
            _result.gameXP = gameXP;

            final ArrayList<ShipStats> gameShipStats = new ArrayList<ShipStats>();
            // If the turn holds shipStats, the per-ship figures are added into the summary.
            // Otherwise a new ShipStats is made for each ship in ships for this game, and no
            // summary is built.
            if (playerJSON.has("shipStats")) {
                _result.statsSummary = new GameResultStatsSummary();

                // statistics record
                JSONArray jShipStats = playerJSON.getJSONArray("shipStats");
                for (int i=0; i<jShipStats.length(); i++){
                    JSONObject jShipStat = jShipStats.getJSONObject(i);

                    ShipStats stats = new ShipStats(jShipStat);
                    gameShipStats.add(stats);

                    _result.statsSummary.hits += stats._hits;
                    _result.statsSummary.shots += stats._shots;
                    _result.statsSummary.damageDealt += stats._damageDealt;
                    _result.statsSummary.damageTaken += stats._damageTaken;
                    _result.statsSummary.powerUps += stats._powerupsCollected;
                }
            }
            else {
                JSONArray allStats = new JSONArray();


                jArrShips =  playerJSON.getJSONArray("ships");

                for(int i=0; i<jArrShips.length();i++){
                    JSONObject ship = jArrShips.getJSONObject(i);
                    ShipStats stats = new ShipStats(ship.getInt("ID"), _endGameGameID);

                    gameShipStats.add(stats);

                    allStats.put(stats.toJSON());
                }

                playerJSON.put("shipStats", allStats);
            }


            int existingCredits, wins, losses, draws;
            if (jPlayer.has("credits")) existingCredits = jPlayer.getInt("credits");
            else existingCredits = 0;


            if (jPlayer.has("wins")) wins = jPlayer.getInt("wins");
            else wins = 0;

            if (jPlayer.has("losses")) losses = jPlayer.getInt("losses");
            else losses = 0;

            if (jPlayer.has("draws")) draws = jPlayer.getInt("draws");
            else draws = 0;

            String matchResult = "";
            // A win needs this player alive, at most one player alive, and the next turn belonging
            // to someone else. A draw needs this player alive, more than one player alive, and the
            // next turn belonging to someone else. Every other case counts as a loss, including
            // when this player's own turn is next.
            if (playerJSON.optBoolean("alive") && alive <= 1 && jTurnData.getInt("nextPlayerID") != playerJSON.getInt("id")) {
                // we're the winner!
                _result.credits = 2;
                wins++;
                _result.grossXP += 30;
                resultXP = 30;
                _result.resultXP = resultXP;

                _result.win = true;
                giefAchievement(getString(R.string.achievement_first_win));

                matchResult = getString(R.string.you_win_autosurrender);
            } else {
                if (playerJSON.optBoolean("alive") && alive > 1 && jTurnData.getInt("nextPlayerID") != playerJSON.getInt("id")) {
                    // we got a draw
                    _result.credits = 1;
                    draws ++;
                    _result.grossXP += 20;
                    resultXP = 20;
                    _result.resultXP = resultXP;
                    matchResult = getString(R.string.you_draw_autosurrender);
                } else {
                    losses++;

                    _result.loss = true;

                    // The loss award replaces grossXP with 5, dropping the game XP added above.
                    // Credits picked up during the game are also zeroed.
                    _result.grossXP = 5;
                    resultXP = 5;
                    _result.resultXP = resultXP;

                    _result.credits = 0;

                    matchResult = getString(R.string.you_lose_autosurrender);

                    gameCredits = 0;
                }
            }

            // apply multiplier
            for (int i=0; i<gameShipStats.size();i++){
                // Each ship's XP is scaled by the multiplier and truncated to an int, so 45 XP at
                // 1.5 gives 67. Each ship also records one win, loss or draw.
                ShipStats stats = gameShipStats.get(i);
                stats._xp = (int)(stats._xp * _result.multiplier);

                if (_result.win) {
                    stats._wins++;
                }
                else if (_result.loss) stats._losses++;
                else stats._draws++;
            }
            // Worked example: gameXP 70 with a win gives grossXP 100, and a multiplier of 1.5
            // gives netXP 150. Credits then become 2 + ceil(150 / 20.0) + 3 picked up, which is 2
            // + 8 + 3 = 13. A loss at multiplier 1 gives netXP 5 and credits 0 + ceil(0.25) + 0 =
            // 1.
            _result.netXP = Math.round(_result.grossXP * _result.multiplier);

            _result.pickedUpCredits = gameCredits;
            _result.credits += Math.ceil(_result.netXP/20.0f)+gameCredits;

            int oldRankID = 0;
            // The rank before this game comes from the stored rankID, or, when that key is
            // missing, from the rank the pre-game totals give.
            if (jPlayer.has("rankID")) {
                oldRankID = jPlayer.getInt("rankID");
            } else {
                oldRankID = Provider.getPlayerRank(getApplicationContext(), jPlayer).id;
            }
            jPlayer.put("wins", wins);
            jPlayer.put("losses", losses);
            jPlayer.put("draws", draws);
            jPlayer.put("xp", existingXP+_result.netXP);
            jPlayer.put("credits", existingCredits+_result.credits);

            // The rank is recomputed from jPlayer after the new XP has been written, so a
            // promotion shows up as a higher rank id than oldRankID.
            Provider.Rank promoteTo = Provider.getPlayerRank(getApplicationContext(), jPlayer);
            int credits = 0;
            // A promotion adds the new rank's credit reward and shows a banner that closes after 3
            // seconds. Those credits are logged together with the game credits below.
            if (promoteTo.id > oldRankID) {
                // yay! player got promoted!
                giefAchievement(getString(R.string.achievement_one_small_step));

                credits = promoteTo.credits;
                jPlayer.put("credits", jPlayer.getInt("credits") + credits);

                PosteroAlertBuilder alert = new PosteroAlertBuilder(this, rlRoot);
                alert.setLayoutResource(R.layout.global_alert);
                alert.setAnimation(R.anim.slide_down_in, R.anim.slide_up_out);
                alert.setAutoDismiss(3000);
                alert.setTitle(getString(R.string.promoted_title));
                alert.setMessage(getString(R.string.promoted_message).replace("[rank]", promoteTo.name).replace("[credits]", String.valueOf(credits)));
                alert.setDialogShownSound(R.raw.interface_promotion);
                alert.show();
            }

            Provider.logAddPlayerXP(getApplicationContext(), _result.netXP);
            Provider.logAddCredits(getApplicationContext(), _result.credits + credits);

            // When the Games client is not connected, the XP total is stored as pending, and
            // onSignInSucceeded uploads it later.
            if (getApiClient().isConnected()) {
                Games.Leaderboards.submitScore(getApiClient(),
                        getString(R.string.leaderboard_xp), jPlayer.getInt(
                                "xp"));
            }
            else {
                Provider.setPendingScore(getApplicationContext(), jPlayer.getInt(
                        "xp"));
            }

            Provider.savePlayerStateLocal(getApplicationContext(), jPlayer);

            // Ship stats are sent on a worker thread, and the end-game dialog does not wait for
            // that upload.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Provider.submitStats2(getApplicationContext(), gameShipStats);
                }
            }).start();

            EndGameDialogBuilder dialog = new EndGameDialogBuilder(this, rlRoot, _result);
            dialog.setMessage(matchResult);
            dialog.setTitle(getString(R.string.game_over));
            // Pressing OK reloads the games list, which now reflects the game over recorded by
            // LogGameOverSeen.
            dialog.setPositiveButton(getString(android.R.string.ok), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    refreshGames();
                }
            });

            dialog.show();
        }
        catch (JSONException e){
            Provider.logError2(getApplicationContext(), e, "");
        }
    }

    /**
     * Holds achievement IDs earned while not signed in. push adds to the head and pop removes from
     * the head, so they are unlocked newest first.
     */
    private LinkedList<String> newAchievements = new LinkedList<String>();

    /**
     * Unlocks at once when _blnSignedIn is true, and queues the ID otherwise. An exception from
     * the unlock call is logged rather than rethrown, and that ID is not queued.
     */
    private void giefAchievement(String id) {
        try {
            if (_blnSignedIn) {
                Games.Achievements.unlock(getApiClient(), id);
            }
            else {
                newAchievements.push(id);
            }
        } catch (Exception e) {
            Provider.logError2(this, e, "Error unlocking achievement " + id + " (apparently signed in)");
        }
    }

    @Override
    public void onSignInFailed() {
    }

    /**
     * Uploads any pending XP score, marks the activity as signed in, then unlocks queued
     * achievements until the queue is empty.
     */
    @Override
    public void onSignInSucceeded() {
        Provider.uploadPendingScore(getApplicationContext(), getApiClient());
        _blnSignedIn = true;

        while (newAchievements.size() > 0) {
            Games.Achievements.unlock(getApiClient(), newAchievements.pop());
        }
    }

    /**
     * Builds an App Invite intent with [appname] filled into the title, message and call to
     * action, and the player's callSign filled into the deep link. If callSign is missing, the
     * JSON error is printed and no invite starts.
     */
    private void shareApp() {
        Intent intent = null;
        try {
            intent = new AppInviteInvitation.IntentBuilder(getString(R.string.app_invitation_title).replace("[appname]", getString(R.string.app_name)))
                    .setMessage(getString(R.string.app_invitation_message).replace("[appname]", getString(R.string.app_name)))
                    .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link).replace("[playername]", Provider.getPlayerState(this).getString("callSign"))))
                    .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                    .setCallToActionText(getString(R.string.app_invitation_call_to_action).replace("[appname]", getString(R.string.app_name)))
                    .build();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (intent != null) {
            startActivityForResult(intent, REQUEST_INVITE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.multiplayer_games, menu);
        return true;
    }
}
