/*
 * Shows a pending multiplayer game invitation, lets the player pick ships for it, sends an accept
 * or decline, and then opens the game start screen or closes. onCreate wires the views and buttons
 * and calls refreshGameDeets, which fetches the game on a worker thread and posts to dataLoaded.
 * dataLoaded fills in the summary, the player list and the map preview on the UI thread. Picking
 * ships goes through SpacePort and comes back in onActivityResult, which stores the ships in this
 * player's entry and reveals the accept button. respondInvite, getLatestVersion and
 * refreshGameDeets each do network work on a new thread and report back only through Handler
 * messages, passing results in fields such as gameDeets, _players, _result and _appURL.
 */
package fenvetix.postero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;

public class HandleGameInviteActivity2 extends Activity
{
    /**
     * Created by displayPreview on first use and kept, so the preview view is added to llPreview
     * once.
     */
    private MapPreviewGLSurfaceView mGLView;
    private Level levelDef;
    private TextView txtNumShips, txtPowerupMode, txtMapSize, txtGameMode, txtLevel, txtMultiplier, txtMultiplayerLabel;
    private LinearLayout llMap,llGameMode,llMapSize,llNumShips,llPowerUps,llPreview,lvPlayerList;
    /**
     * _players comes from gameDeets with this player swapped to index 0; _ships stays null until a
     * ship selection returns OK.
     */
    private JSONArray _ships, _players;
    /**
     * Game record from Provider.getGame, written by the refresh thread and read by dataLoaded, the
     * ship button and startGameHandler.
     */
    private JSONObject gameDeets;
    private TextView txtGameDeets;
    /**
     * Progress dialog for the version lookup; pd below belongs to the invitation response, so the
     * two flows dismiss separate dialogs.
     */
    private ProgressDialog _pd;
    private Button btnAccept, btnDecline, btnSelectShips;
    /**
     * Request code matched in onActivityResult to recognise the SpacePort result.
     */
    private final int SELECT_SHIPS = 1;
    /**
     * Copied from respondInvite's argument so the worker thread's runnable can read it.
     */
    private boolean _accept;
    private ProgressDialog pd;
    private RelativeLayout rlBottom;
    private ViewGroup _rootView;


    /**
     * Handlers built with the no-argument constructor attach to the looper of the thread creating
     * the activity, the main thread, so messages sent from worker threads run handleMessage there
     * and may touch views. This one closes the screen when the fetched game is not an open
     * invitation for this player.
     */
    private Handler invalidNotification = new Handler() {
        public void handleMessage(Message msg)  {
            finish();
        }
    };

    private Handler responded = new Handler() {
        public void handleMessage(Message msg)  {
            // All three buttons are hidden once a response has come back, so the player can't
            // answer twice.
            btnAccept.setVisibility(View.GONE);
            btnDecline.setVisibility(View.GONE);
            btnSelectShips.setVisibility(View.GONE);

            // The dismiss is wrapped so that a failure here doesn't skip the result handling
            // below.
            try {
                pd.dismiss();
            } catch (Exception e) {
                // ignore
            }

            // _result is null when Provider.respondInvite gave nothing back; the screen then stays
            // open and only a toast appears.
            if (_result != null ) {
                try {
                    // Either flag leads to startGame: with startGame false and allAccepted true
                    // the game still starts, while both false just closes the screen.
                    if (_result.has("startGame") && _result.getBoolean("startGame")) {
                        startGame();
                    } else {
                        // the game's being held up
                        // waiting on the other dudes
                        if (_result.optBoolean("allAccepted")) {
                            startGame();
                        } else {
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                PosteroToast.ShowToast(getApplicationContext(), "Error responding to invitation", Toast.LENGTH_LONG,_rootView);
            }
        }
    };

    /**
     * Runs after each refresh and again after a ship selection, so every step rebuilds its output:
     * the level is re-parsed, the player list is cleared before refilling and the colour filter is
     * reset.
     */
    private Handler dataLoaded = new Handler() {
        public void handleMessage(Message msg) {

            try {
                try {
                    // If levelDef is missing, the JSONException is only logged and the earlier
                    // levelDef, or null on first load, is used below; a null then ends in the
                    // outer catch as a toast.
                    levelDef = Level.fromXML(gameDeets.getString("levelDef"), HandleGameInviteActivity2.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    btnDecline.setEnabled(true);

                    // Counts players whose accepted field is present and true; a JSON null counts
                    // as not accepted.
                    int accepted = 0;
                    for (int i = 0; i < _players.length(); i++) {
                        JSONObject _player = _players.getJSONObject(i);
                        if (!_player.isNull("accepted") && _player.getBoolean("accepted")) {
                            accepted++;
                        }
                    }

                    txtGameDeets.setText("Game " + String.valueOf(gameID) + ": " + String.valueOf(_players.length()) + " players (" + String.valueOf(accepted) + " accepted)");

                    // latestVersion, when present, overrides version; a value of 0 or less means
                    // no requirement, and ship selection is enabled straight away.
                    int minVersion = 0;

                    if (gameDeets.has("version")) {
                        minVersion = gameDeets.getInt("version");
                    }

                    if (gameDeets.has("latestVersion")) {
                        minVersion = gameDeets.getInt("latestVersion");
                    }

                    if (minVersion <= 0) {
                        btnSelectShips.setEnabled(true);
                    } else {
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            int gameVersion = pInfo.versionCode;

                            // For example, minVersion 12 against an installed versionCode 10 shows
                            // the blocking dialog and leaves ship selection disabled; at 12 or
                            // above, selection is enabled.
                            if (minVersion > gameVersion) {
                                // new version required!
                                newVersionRequired.sendEmptyMessage(0);
                            } else {
                                btnSelectShips.setEnabled(true);
                                // A negative installed versionCode also offers the optional update
                                // dialog.
                                if (gameVersion < 0) {
                                    newVersion.sendEmptyMessage(0);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Cleared first because this handler can run more than once for the same
                    // screen.
                    lvPlayerList.removeAllViews();

                    // Each adapter view is added straight into the LinearLayout, one per player,
                    // in the swapped order, so the local player comes first.
                    StartGamePlayerAdapter adapter = new StartGamePlayerAdapter(HandleGameInviteActivity2.this, R.layout.item_invited_player, _players, true, 0, 0);

                    for (int i = 0; i < _players.length(); i++) {
                        View _v = adapter.getView(i,null,lvPlayerList);
                        lvPlayerList.addView(_v);
                    }

                    displayPreview();

                    // The ship count shown is the number of ships in the level's first player
                    // entry, the same count sent to SpacePort as numShips.
                    txtNumShips.setText(String.valueOf(levelDef.players.get(0).ships.size()));
                    txtGameMode.setText(levelDef._gameMode.toString());

                    // Pro and carnage modes get a multiply tint on the panel background; other
                    // modes clear the filter so a tint from an earlier run doesn't remain.
                    if (levelDef._gameMode == Level.GameMode.pro) {
                        llGameMode.getBackground().setColorFilter(getResources().getColor(R.color.tint_promode), PorterDuff.Mode.MULTIPLY);
                    } else if (levelDef._gameMode == Level.GameMode.carnage) {
                        llGameMode.getBackground().setColorFilter(getResources().getColor(R.color.tint_carnage), PorterDuff.Mode.MULTIPLY);
                    } else {
                        llGameMode.getBackground().setColorFilter(null);
                    }

                    // For example, maxX 16 reads Large and 12 reads Normal.
                    if (levelDef.maxX > 12) {
                        txtMapSize.setText("Large");
                    } else {
                        txtMapSize.setText("Normal");
                    }

                    // 3 or more power-ups read Many, 1 or 2 read Some, and 0 or less reads None.
                    if (levelDef.maxPowerUps > 2) {
                        txtPowerupMode.setText("Many");
                    } else if (levelDef.maxPowerUps > 0) {
                        txtPowerupMode.setText("Some");
                    } else {
                        txtPowerupMode.setText("None");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    PosteroToast.ShowToast(getApplicationContext(), e.getMessage() + " .. " + e.getStackTrace(), Toast.LENGTH_LONG,_rootView);

                }
            } catch (Exception e) {
                // Catches anything else, such as a runtime exception from the level data, and
                // shows it as a toast instead of letting it propagate.
                PosteroToast.ShowToast(getApplicationContext(), e.getMessage() + " .. " + e.getStackTrace(), Toast.LENGTH_LONG,_rootView);
                e.printStackTrace();
            }
        }
    };

    /**
     * The game being handled, read from the gameID extra in onCreate and replaced by onNewIntent.
     */
    private int gameID;

    /**
     * Blocking dialog for when the game needs a newer app: it can't be cancelled with back, cancel
     * closes the invitation and OK starts the update lookup.
     */
    private Handler newVersionRequired = new Handler() {
        public void handleMessage(Message message) {
            // new version info
            try {
                AlertDialog alertDialog = new AlertDialog.Builder(HandleGameInviteActivity2.this)
                        .setMessage("A new version is required").setTitle("New version").setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getLatestVersion();
                            }
                        }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same dialog, but optional; cancel leaves the invitation usable.
     */
    private Handler newVersion = new Handler() {
        public void handleMessage(Message message) {
            try {
                AlertDialog alertDialog = new AlertDialog.Builder(HandleGameInviteActivity2.this)
                        .setMessage("A new version has been found").setTitle("New version").setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // ok, not stopping you
                            }
                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getLatestVersion();
                            }
                        }).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Store link set by the worker thread in getLatestVersion and read by newVersionLoaded; reset
     * at the start of each lookup so an old link isn't reused.
     */
    private String _appURL = null;

    /**
     * Asks Provider for the latest published version on a worker thread and reports to
     * newVersionLoaded or newVersionError, both of which dismiss _pd.
     */
    private void getLatestVersion() {
        _appURL = null;

        _pd = ProgressDialog.show(this, "Loading", "Getting details, please wait...");

        new Thread(new Runnable() {
            public void run() {
                JSONObject _result;

                try {
                    _result = Provider.getLatestVersion(getApplicationContext());
                    try {

                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int gameVersion = pInfo.versionCode;

                        // Only a strictly greater latestVersion counts; an equal or lower value, a
                        // missing field or a null response all end in newVersionError.
                        if (_result.getInt("latestVersion") > gameVersion) {
                            // a newer version is available
                            _appURL = _result.getString("url");
                            newVersionLoaded.sendEmptyMessage(0);
                        } else {
                            newVersionError.sendEmptyMessage(0);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        newVersionError.sendEmptyMessage(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        newVersionError.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    newVersionError.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    private Handler newVersionLoaded = new Handler() {
        public void handleMessage(Message message) {

            try {
                _pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The link is opened with ACTION_VIEW, so whichever app handles that URL is launched.
            if (_appURL != null) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setData(Uri.parse(_appURL));
                startActivity(i);
            } else {
                PosteroToast.ShowToast(HandleGameInviteActivity2.this, "Problem getting update details", Toast.LENGTH_LONG,_rootView);
            }
        }
    };

    private Handler newVersionError = new Handler() {
        public void handleMessage(Message message) {
            try {
                _pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            PosteroToast.ShowToast(HandleGameInviteActivity2.this, "Problem getting update details", Toast.LENGTH_LONG,_rootView);
        }
    };
    /**
     * Opens MainActivityTestVersion as a multiplayer match with the level XML, gameID and the
     * players JSON as a string, then closes this screen; a JSONException leaves the screen open.
     */
    private Handler startGameHandler = new Handler() {
        public void handleMessage(Message message) {
            Intent startGameActivity = new Intent(HandleGameInviteActivity2.this, MainActivityTestVersion.class);

            try {

                String levelXML = gameDeets.getString("levelDef");
                JSONArray multiplayers = gameDeets.getJSONArray("players");

                startGameActivity.putExtra("levelDef", levelXML);
                startGameActivity.putExtra("gameID", gameID);
                startGameActivity.putExtra("multiplayer", true);
                startGameActivity.putExtra("multiplayers", multiplayers.toString());

                startActivity(startGameActivity);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Sounds are loaded before any button can play them.
        Provider.loadInterfaceSounds(this);

        setContentView(R.layout.activity_handle_game_invite_activity2);
        _rootView = (RelativeLayout) findViewById(R.id.rlRoot);

        JSONObject _playerState = Provider.getPlayerState(this);

        // Players who haven't reached walkthrough step 7 are sent to MultiplayerEntry instead; a
        // missing player state or field skips this check.
        if (_playerState != null && _playerState.has("walkthroughProgress")) {
            try {
                if (_playerState.getInt("walkthroughProgress") < 7) {
                    PosteroToast.ShowToast(this, getString(R.string.redirect_tutorial), Toast.LENGTH_SHORT, _rootView);
                    Intent mpActivity = new Intent(this, MultiplayerEntry.class);
                    startActivity(mpActivity);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } // if the playerstate doesnt exist then how are we here?

        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnDecline = (Button) findViewById(R.id.btnDecline);
        txtGameDeets = (TextView) findViewById(R.id.txtGameDeets);
        btnSelectShips = (Button) findViewById(R.id.btnSelectShips);
        lvPlayerList = (LinearLayout) findViewById(R.id.lvPlayerList);
        rlBottom = (RelativeLayout) findViewById(R.id.rlBottom);
        txtMultiplier = (TextView) findViewById(R.id.txtMultiplier);
        txtMultiplayerLabel = (TextView) findViewById(R.id.txtMultiplayerLabel);
        llPreview = (LinearLayout) findViewById(R.id.llPreview);
        txtLevel = (TextView) findViewById( R.id.txtLevel );
        txtNumShips = (TextView) findViewById( R.id.txtNumShips );
        txtPowerupMode = (TextView) findViewById( R.id.txtPowerupMode );
        txtGameMode = (TextView) findViewById( R.id.txtGameMode );
        txtMapSize = (TextView) findViewById( R.id.txtMapSize );
        llMap = (LinearLayout) findViewById( R.id.llMap );
        llGameMode = (LinearLayout) findViewById( R.id.llGameMode );
        llMapSize = (LinearLayout) findViewById( R.id.llMapSize );
        llNumShips = (LinearLayout) findViewById( R.id.llNumShips );
        llPowerUps = (LinearLayout) findViewById( R.id.llPowerUps );

        // The summary panels are display-only.
        llMap.setEnabled(false);
        llGameMode.setEnabled(false);
        llMapSize.setEnabled(false);
        llNumShips.setEnabled(false);
        llPowerUps.setEnabled(false);

        // Accept stays hidden until ships are chosen in onActivityResult; decline and ship
        // selection wait for dataLoaded.
        btnAccept.setEnabled(false);
        btnAccept.setVisibility(View.GONE);
        btnDecline.setEnabled(false);
        btnSelectShips.setEnabled(false);

        // Bundle.getInt returns 0 when the gameID key is absent.
        gameID = getIntent().getExtras().getInt("gameID");

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(HandleGameInviteActivity2.this, R.raw.interface_positive);
                respondInvite(true);
            }
        });

        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(HandleGameInviteActivity2.this, R.raw.interface_negative);
                respondInvite(false);
            }
        });

        btnSelectShips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectShipsIntent = new Intent(HandleGameInviteActivity2.this, SpacePort.class);
                selectShipsIntent.putExtra("selectShip", true);

                // The level reaches SpacePort through Provider rather than as an intent extra.
                Provider.setPendingLevelDef(levelDef);

                if (gameDeets.has("maxPower")) {
                    try {
                        // allow 7% over the game's maxPower
                        selectShipsIntent.putExtra("maxPower", (int) (gameDeets.getInt("maxPower") * 1.07f));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Provider.playInterfaceSound(HandleGameInviteActivity2.this, R.raw.interface_positive);

                // Relies on levelDef having been loaded by dataLoaded, which is also what enables
                // this button.
                selectShipsIntent.putExtra("numShips", levelDef.players.get(0).ships.size());
                startActivityForResult(selectShipsIntent,SELECT_SHIPS);
            }
        });

        // The fetch starts before the fonts are applied; its results arrive later through
        // dataLoaded.
        refreshGameDeets();

        Typeface font = Provider.getFont(this.getApplicationContext());

        txtNumShips.setTypeface(font);
        txtPowerupMode.setTypeface(font);
        txtMapSize.setTypeface(font);
        txtGameMode.setTypeface(font);
        txtLevel.setTypeface(font);
        btnAccept.setTypeface(font);
        btnDecline.setTypeface(font);
        btnSelectShips.setTypeface(font);

        ((TextView) findViewById(R.id.txtLabel2)).setTypeface(font);
        ((TextView) findViewById(R.id.txtLabel12)).setTypeface(font);
        ((TextView) findViewById(R.id.txtLabel1)).setTypeface(font);
        ((TextView) findViewById(R.id.txtLabel5)).setTypeface(font);
        ((TextView) findViewById(R.id.txtLabel6)).setTypeface(font);
        ((TextView) findViewById(R.id.txtLabel7)).setTypeface(font);
    }

    /**
     * A notification reuses this screen (CLEAR_TOP | SINGLE_TOP) and hands over its game here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the notification's intent rather than the
        // one that first created the screen.
        setIntent(intent);
        gameID = intent.getExtras().getInt("gameID");
        // Reloads for the new game; dataLoaded then rebuilds the existing views in place.
        refreshGameDeets();
    }

    @Override
    protected void onResume()
    {

        super.onResume();

        // this one turns ON music not OFF!

        Provider.playMenuMusic(getApplicationContext());

    }


    /**
     * One GL view is reused across refreshes; a null start angle defaults to 0 and a null minimum
     * spawn distance to 2.
     */
    private void displayPreview() {
        if (mGLView == null) {
            mGLView = new MapPreviewGLSurfaceView(this);
            llPreview.addView(mGLView);
        }

        mGLView.setLevel(levelDef, levelDef.zoneStartAngle == null ? 0 : levelDef.zoneStartAngle,
                levelDef.zoneMinSpawnFromCentreDist == null ? 2 : levelDef.zoneMinSpawnFromCentreDist);
    }

    private void refreshGameDeets() {
        Thread _t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. The invitation counts as valid only when currentPlayer
                // is 0 and statusID is 4; optInt reads missing fields as 0.
                gameDeets = Provider.getGame(HandleGameInviteActivity2.this, gameID, true);

                if (gameDeets.optInt("currentPlayer") == 0 && gameDeets.optInt("statusID") == 4) {
                    // this player is somewhere in the current list
                    try {
                        _players = gameDeets.getJSONArray("players");

                        int thisPlayer = -1;

                        // The loop keeps the last match, so a duplicated id resolves to the
                        // highest index.
                        for (int i = 0; i < _players.length(); i++) {
                            JSONObject _player = _players.getJSONObject(i);

                            if (_player.getInt("id") == Provider.getPlayerID(getApplicationContext())) {
                                thisPlayer = i;
                            }
                        }

                        // swap this player into place 0
                        if (thisPlayer > 0) {
                            // For example, with this player at index 2, entries 0 and 2 trade
                            // places; index 0, or no match at -1, leaves the order unchanged.
                            JSONObject _player0 = _players.getJSONObject(0);
                            _players.put(0, _players.getJSONObject(thisPlayer));
                            _players.put(thisPlayer, _player0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Sent even when the players array couldn't be read, so dataLoaded also runs
                    // on partly filled state.
                    dataLoaded.sendEmptyMessage(0);
                } else {
                    invalidNotification.sendEmptyMessage(0);
                }
            }
        });

        _t.start();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // The super call is wrapped so that an exception from it becomes a toast and the ship
        // result below is still processed.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            PosteroToast.ShowToast(getApplicationContext(), e.getMessage() + " .. " + e.getStackTrace(), Toast.LENGTH_LONG,_rootView);
            e.printStackTrace();
        }

        if (requestCode == SELECT_SHIPS && resultCode == Activity.RESULT_OK) {
            try {
                // Ships arrive as a JSON array string in the ships extra.
                _ships = new JSONArray(data.getStringExtra("ships"));

                btnAccept.setEnabled(true);
                btnAccept.setVisibility(View.VISIBLE);
                btnDecline.setEnabled(true);

                for (int i = 0; i < _players.length(); i++) {
                    // update players array with selected ships
                    JSONObject _player = _players.getJSONObject(i);
                    // Only the entry whose id matches the local player receives the new ships; the
                    // put writes the same object back at its index.
                    if (_player.getInt("id") == Provider.getPlayerID(this.getApplicationContext())) {
                        _player.put("ships",_ships);
                        _players.put(i, _player);
                    }
                }

                // update display

                float multiplier = Provider.calculateMultiplier(this, _players);
                // Rounded to two decimals: 1.2345 becomes 123.45, rounds to 123 and is shown as
                // x1.23.
                txtMultiplier.setText("x" + String.valueOf(Math.round(multiplier * 100f) / 100f));
                txtMultiplayerLabel.setVisibility(View.VISIBLE);

                // Re-runs dataLoaded so the player list is redrawn with the updated ships.
                dataLoaded.sendEmptyMessage(0);
            } catch (JSONException e) {
                PosteroToast.ShowToast(getApplicationContext(), e.getMessage() + " .. " + e.getStackTrace(), Toast.LENGTH_LONG,_rootView);
                e.printStackTrace();
            } catch (Exception e) {
                PosteroToast.ShowToast(getApplicationContext(), e.getMessage() + " .. " + e.getStackTrace(), Toast.LENGTH_LONG,_rootView);
                e.printStackTrace();
            }
        }
    }

    /**
     * Written by the response thread and read by the responded handler after its message arrives.
     */
    private JSONObject _result;

    /**
     * Declining before picking ships sends _ships as null.
     */
    private void respondInvite(boolean accept) {
        this._accept = accept;
        pd = ProgressDialog.show(this, "Responding", "Sending your response...");

        Thread _t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs off the UI thread, and its result is handed over through
                // _result.
                _result = Provider.respondInvite(HandleGameInviteActivity2.this, _accept, gameID, _ships);
                responded.sendEmptyMessage(0);
            }
        });

        _t.start();
    }

    /**
     * Opens the start screen as a new game for this gameID and closes the invitation, so back
     * doesn't return to it.
     */
    private void startGame() {
        Intent startGameActivity = new Intent(this, HandleStartGameActivity.class);
        startGameActivity.putExtra("newGame", true);
        startGameActivity.putExtra("gameID", gameID);
        startActivity(startGameActivity);

        finish();
    }

}
