/*
 * Runs the quick-start flow. Each time the screen resumes, it asks the server on a worker thread
 * for an open game; the result comes back through a Handler on the main thread. If a game is
 * found, it opens the invite screen for that game. If not, it picks a random level and a random
 * power-up setup, then sends the player to SpacePort to choose ships. When ship selection returns,
 * it creates the game on the server on another worker thread and finishes with RESULT_OK and a
 * "pending" extra. The chosen level, the found game, the new game id and the resume flag are saved
 * across activity recreation, and the resume flag stops the search from running again after ship
 * selection.
 */
package fenvetix.postero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;

public class QuickStartGameActivity extends Activity {

    private ViewGroup _rlRoot;
    JSONObject foundGame;
    public static final String PROPERTY_REG_ID = "registration_id";
    private String registrationId;
    private int newGameID;
    private JSONArray _playerShips;
    private ProgressDialog progressDialog;
    private Level levelDef;
    private static final int SELECT_SHIPS = 1;
    /**
     * Set once ship selection returns OK, and never cleared after that, so later onResume calls
     * skip the server search.
     */
    private boolean _cancelResume = false;

    /**
     * The found game is saved as JSON text and the level as XML, so onRestoreInstanceState can
     * rebuild both.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (foundGame != null) {
            savedInstanceState.putString("foundGame", foundGame.toString());
        }
        if (levelDef != null) {
            savedInstanceState.putString("levelDef", levelDef.toXMLString(this));
        }
        savedInstanceState.putInt("newGameID", newGameID);
        savedInstanceState.putBoolean("_cancelResume", _cancelResume);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // If the saved JSON does not parse, foundGame stays null, and searchedForGame does nothing
        // with a null result.
        try {
            if (savedInstanceState.containsKey("foundGame")) {
                foundGame = new JSONObject(savedInstanceState.getString("foundGame"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (savedInstanceState.containsKey("levelDef")) {
            levelDef = Level.fromXML(savedInstanceState.getString("levelDef"), this);
        }
        if (savedInstanceState.containsKey("newGameID")) {
            newGameID = savedInstanceState.getInt("newGameID");
        }
        _cancelResume = savedInstanceState.getBoolean("_cancelResume");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.hideSystemUI(this);
        setContentView(R.layout.activity_quick_start_game);
        _rlRoot = (ViewGroup) findViewById(R.id.rlRoot);

        final SharedPreferences prefs = getSharedPreferences(
                "Startup", Context.MODE_PRIVATE);
        // This is the push token saved by PosteroMessagingService, or "" if none has been stored
        // yet. It is passed on to Provider.initGame.
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!_cancelResume) {
            // Provider.findGame runs off the main thread. searchedForGame then handles the result
            // on the main thread, where it can start activities.
            new Thread(new Runnable() {
                public void run() {
                    foundGame = Provider.findGame(QuickStartGameActivity.this);
                    searchedForGame.sendEmptyMessage(0);
                }
            }).start();
            _cancelResume = false;
        }
    }

    /**
     * A Handler built with no arguments attaches to the looper of the thread that creates it. This
     * field is created with the activity, so its messages run on the main thread.
     */
    private Handler searchedForGame = new Handler() {
        public void handleMessage(Message msg) {
            // A null result, from a failed search or a failed restore, leaves the screen as it is.
            if (foundGame != null) {
                try {
                    // On success the player joins the existing game through
                    // HandleGameInviteActivity2, using its gameID.
                    if (foundGame.getBoolean("success")) {
                        int gID = foundGame.getInt("gameID");
                        Intent intent = new Intent(QuickStartGameActivity.this, HandleGameInviteActivity2.class);
                        intent.putExtra("gameID", gID);
                        startActivity(intent);
                    } else {
                        // No open game found: set up a new one on a random level
                        List<Integer> rand = new ArrayList<>();
                        rand.add(R.xml.level1);
                        rand.add(R.xml.level2);
                        rand.add(R.xml.level3);
                        rand.add(R.xml.level4);
                        rand.add(R.xml.level5);
                        rand.add(R.xml.level6);
                        rand.add(R.xml.level7);
                        rand.add(R.xml.level8);
                        // Math.random()*7 is rounded, so the index falls in 0..7. For example, 0.5
                        // gives 3.5, which rounds to 4 and picks level5.
                        long r = Math.round(Math.random() * (rand.size() - 1));
                        int XMLFileID = rand.get((int)r);

                        levelDef = new Level(getResources().getXml(XMLFileID), getApplicationContext());

                        // The int cast of a value in [0,2) gives 0 or 1. With 0, power-ups come
                        // every 25–45 s with at most 2; with 1, every 15–35 s with at most 4.
                        int randNum = (int)(Math.random()*2);
                        if (randNum == 0) {
                            levelDef.powerUpsEnabled = true;
                            levelDef.minPowerUpDelayS = 25;
                            levelDef.maxPowerUpDelayS = 45;
                            levelDef.maxPowerUps = 2;
                            levelDef.resetPowerUpDelays = true;
                        }
                        else if (randNum == 1) {
                            levelDef.powerUpsEnabled = true;
                            levelDef.minPowerUpDelayS = 15;
                            levelDef.maxPowerUpDelayS = 35;
                            levelDef.maxPowerUps = 4;
                            levelDef.resetPowerUpDelays = true;
                        }
                        else
                            levelDef.powerUpsEnabled = false;

                        Intent intent = new Intent(QuickStartGameActivity.this, SpacePort.class);
                        intent.putExtra("selectShip", true);
                        // The level object is handed to SpacePort through Provider, not through
                        // the intent. The intent carries only the number of ships, taken from the
                        // first player.
                        Provider.setPendingLevelDef(levelDef);
                        intent.putExtra("numShips", levelDef.players.get(0).ships.size());
                        startActivityForResult(intent, SELECT_SHIPS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // A result other than RESULT_OK leaves _cancelResume false, so the next onResume searches
        // for a game again.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_SHIPS) {
                _cancelResume = true;
                try {
                    // If "ships" does not parse, the exception is only printed and _playerShips
                    // keeps its earlier value.
                    _playerShips = new JSONArray(data.getStringExtra("ships"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressDialog = ProgressDialog.show(this,
                        getString(R.string.sending),
                        getString(R.string.initialising_game));

                new Thread(new Runnable() {
                    public void run() {
                        int numPlayers = levelDef.players.size();
                        int numShips = levelDef.players.get(0).ships.size();
                        // Key 2 maps to one zero for each player except the first. For example, a
                        // two-player level gives {2: [0]}.
                        Map<Integer, ArrayList<Integer>> powerUps = new HashMap<Integer, ArrayList<Integer>>();
                        ArrayList<Integer> shipPowers = new ArrayList<Integer>();
                        for (int i=0;i<numPlayers-1;i++)
                            shipPowers.add(0);
                        powerUps.put(2, shipPowers);

                        // Stays 0 if the package lookup fails.
                        int versionCode = 0;
                        try {
                            versionCode = getPackageManager()
                                    .getPackageInfo(getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Blocks this worker thread until the server replies. gameSent then reads
                        // newGameID on the main thread.
                        newGameID = Provider.initGame(getApplicationContext(),
                                levelDef.toXMLString(getApplicationContext()),
                                Provider.getPlayerID(QuickStartGameActivity.this),
                                _playerShips, 1, powerUps, versionCode,
                                registrationId, 0, 0);
                        gameSent.sendEmptyMessage(0);

                    }
                }).start();
            }
        }
    }

    /**
     * Any exception from dismissing the progress dialog is only printed, so the result is still
     * handled.
     */
    private Handler gameSent = new Handler() {
        public void handleMessage(Message msg) {
            try {
                progressDialog.dismiss();;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A non-positive id is reported through gameSendError.
            if (newGameID > 0) {
                // The toast is shown before finish(). The "pending" extra in the result tells the
                // caller that a game has been created.
                PosteroToast.ShowToast(QuickStartGameActivity.this, "Game ID [" + String.valueOf(newGameID) + "] " +
                        Provider.getInitGameMessage(), Toast.LENGTH_LONG, _rlRoot);
                Intent startIntent = new Intent();
                startIntent.putExtra("pending", true);
                setResult(Activity.RESULT_OK, startIntent);
                finish();
            } else {
                gameSendError.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Shows Provider's init-game message as an error. The activity stays open, so the player
     * remains on this screen.
     */
    private Handler gameSendError = new Handler() {
        public void handleMessage(Message msg) {
            try {
                progressDialog.dismiss();;
            } catch (Exception e) {
                e.printStackTrace();
            }
            PosteroToast.ShowToast(QuickStartGameActivity.this, getString(R.string.error) + ": " + Provider.getInitGameMessage(),
                    Toast.LENGTH_LONG, _rlRoot);
        }
    };
}
