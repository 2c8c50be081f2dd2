/*
 * Runs one match on screen: it builds the HUD over a GL surface view, loads a level definition
 * from the launching intent, and forwards player input such as aim, power, spread, weapon choice,
 * fire and skip to that view. In return it receives game events as a GameEventListener and turns
 * them into control visibility, console lines, toasts and ship status icons. Most callbacks wrap
 * view work in runOnUiThread so it runs on the UI thread whichever thread raises the event. The
 * order is onCreate, then startGame, then a background level load whose completion handler
 * registers the readout and FPS handlers and finally this listener. Weapon selection state
 * (currentWeapon, previousWeapon, weaponFired), look mode and the mid-turn flag are shared across
 * these handlers.
 */
package fenvetix.postero;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import fenvetix.postero.provider.Augment;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.InventoryItem;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.PlayerDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.TutorialMessage;
import fenvetix.postero.provider.WeaponType;

/**
 * Requests only the games client from BaseGameActivity and serves as the game event listener for
 * mGLView once the level has loaded. The protected fields and the empty or trivial protected
 * methods, such as contentView, lookTapped and pauseMenuSurrender, can be replaced by a subclass.
 */
public class GameActivity extends BaseGameActivity implements GameEventListener {

    // add stuff which needs to be passed to gamelogic
    protected JSONObject jSavedState = null;
    /**
     * Passed to mGLView.setLevel together with the saved state. showPauseMenu treats a null value
     * as an offline game and then always offers surrender.
     */
    protected JSONArray _multiplayers = null;
    /**
     * Parsed from the offlineShips intent extra as an array of arrays of ship objects.
     * onShipTapped expects each object to carry offlinePlayerIndex and ID and matches a tapped
     * ship on both. It stays null when the extra is missing or fails to parse.
     */
    protected JSONArray _offlineShips = null;
    /**
     * Cached on the first fuel update so later updates only change the weight and reapply the same
     * params object.
     */
    private LinearLayout.LayoutParams _activeFuelParams;
    /**
     * Cached on the first health update, the same way the fuel params are.
     */
    private LinearLayout.LayoutParams _activeHealthParams;
    /**
     * Built once in onCreate. It supplies the starting inventory, the player and ship definitions
     * used for ship details, the tutorial messages and the mission flag.
     */
    protected Level levelDef;
    /**
     * Dismissed in onDestroy if it is still showing, so the dialog does not outlive the activity's
     * window.
     */
    AlertDialog lastDialog;
    /**
     * Holds the player passed to the last onTurnOver, because the UI runnable posted there reads
     * it later, after the method has returned.
     */
    protected GamePlayer alertPlayer;
    /**
     * Set by a Fire tap and cleared by most later game events. changeWeapon reads it to decide
     * whether leaving the change-ship weapon must reset the ship, which it does only when nothing
     * was fired.
     */
    protected boolean weaponFired = false;
    /**
     * Read from the successCredits intent extra, with 0 when the extra is absent.
     */
    protected int _missionSuccessCredits = 0;
    /**
     * Parent view passed to toasts, alert builders, inventory adapters and ship detail views so
     * they can attach their views to it.
     */
    protected RelativeLayout _rootView;
    // alerts & warnings
    protected LinearLayout llWarning, llSpecials;
    private LinearLayout llAugments, llDampers;
    protected TextView txtWarningText;
    // detail area
    protected RelativeLayout rlShipDetails;
    /**
     * Receives the ship details view exactly once, when shipDetailsView is first created; later
     * taps only update that same view.
     */
    protected LinearLayout llShipDetailsParent;
    protected ShipDetailsView shipDetailsView;
    /**
     * Made visible when a shot ends and when a turn ends.
     */
    LinearLayout glassPlane;
    // inventory
    InventoryAdapter2 _inventoryAdapter;
    /**
     * Layout resource read by setContentView in onCreate. Every findViewById call that follows
     * assumes this layout contains the listed IDs.
     */
    protected int contentView = R.layout.activity_main;
    /**
     * The weapon the HUD is showing. It is set on level load, by changeWeapon and at turn end from
     * the player's selected weapon, and it decides which aiming controls appear.
     */
    protected WeaponType currentWeapon;
    protected boolean _partialTurn = false;
    /**
     * Restored by game ID in onCreate. When present, its state string becomes jSavedState in
     * startGame, unless a saved state was already set.
     */
    protected Provider.PartialTurn partialTurn = null;
    /**
     * Collects every reason passed to onTurnEndingCause during a turn, null included. onTurnOver
     * scans it to pick the turn end message, and beginTurn replaces it.
     */
    protected ArrayList<TurnEndReason> reasonsTurnEnd = new ArrayList<TurnEndReason>();
    /**
     * Created with no Looper, so it binds to the thread that constructs the activity. Each message
     * begins a turn: it clears the turn end reasons, selects the first weapon in the inventory,
     * tells the view to start the turn and marks the activity as mid-turn.
     */
    protected Handler beginTurn = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // Dropping the old reasons here means onTurnOver only sees causes raised after this
            // turn began.
            reasonsTurnEnd = new ArrayList<TurnEndReason>();

            // The weapon is changed before startTurn so the view already holds the new weapon when
            // the turn opens. With an empty inventory the previous weapon stays selected.
            if (mGLView.getInventory() != null && mGLView.getInventory().getFirstWeapon() != null) {
                changeWeapon(mGLView.getInventory().getFirstWeapon());
            }

            mGLView.startTurn();
            // showPauseMenu reads this flag to allow surrender in online games; onTurnOver clears
            // it.
            blnMidTurn = true;
        }
    };
    /**
     * Forwards any message to mGLView.startThrust on the thread that constructed the activity.
     */
    protected Handler beginThrust = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mGLView.startThrust();
        }
    };
    /**
     * previousWeapon is assigned in changeWeapon as the weapon being left. onFire and onShotOver
     * use it to return to a turn-ending weapon after a one-off item has been used.
     */
    private WeaponType justFiredWeapon, previousWeapon;
    // text for corner data
    private TextView txtRemainingTime, txtFPS, txtActiveFuel,
            txtActiveHealth;
    protected TextView txtActiveDefencePower;
    // check boxes
    protected CheckBox chkLook;
    // buttons
    private Button btnFineTune;
    private Button btnIncreaseAngle;
    private Button btnReduceAngle;
    private Button btnIncreaseSpread;
    private Button btnReduceSpread;
    private TextView txtPowerLabel;
    private TextView txtPowerValue;
    private TextView txtAngleLabel, txtAngleValue, txtSpreadLabel, txtSpreadValue;
    private Button btnIncreasePower;
    private Button btnReducePower;
    private Button btnSetTarget;
    protected Button btnFire, btnSkip, btnSkipIntro;
    private Button btnAbort;
    /**
     * The game surface. Nearly every user action and every HUD refresh goes through this view.
     */
    protected MyGLSurfaceView mGLView;
    /**
     * Created in startGame on the main looper. The loader thread posts its single message here
     * once the level has loaded.
     */
    private Handler LevelLoaded;
    protected LinearLayout llSelectWeapon;
    private LinearLayout llShotPower;
    private TextView txtSelectWeapon;
    protected ImageView ivSelectedWeapon;
    private RelativeLayout rlPowerMeter, rlFineTuneControls, rlAngleControls, rlSpreadControls;
    private LinearLayout contextMenuRoot;
    protected ListView lvConsole;
    protected ImageView ivActiveShip;
    private ImageView ivActiveDefence;
    protected TextView txtActiveShipPower;
    // ship change controls
    private Button btnPrevShip, btnNextShip, btnPrevShipTarget, btnNextShipTarget,
            btnCloseShipDetails;
    private RelativeLayout rlChangeShipControls, rlTargetShipControls, rlActiveDefence;
    private TextView txtLoading;
    private View _inventoryRoot;
    /**
     * Logs the skip with the active player's name, or the literal "Player" when there is no active
     * player. It then calls skip and hides the button so it cannot be pressed twice.
     */
    private View.OnClickListener skipClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GamePlayer player = mGLView.getActivePlayer();
            String strPlayerName = "Player";
            if (player != null) {
                strPlayerName = player.name;
            }
            mGLView.LogGameConsole(String.format(
                    getString(R.string.console_item_skip),
                    strPlayerName));
            mGLView.skip();
            btnSkip.setVisibility(View.GONE);
            Provider.playInterfaceSound(GameActivity.this,
                    R.raw.interface_negative);
        }
    };
    /**
     * Rebuilt on every onTurnOver from the collected reasons. It stays null when none of them maps
     * to a message.
     */
    String strPreAlertMessage = null;
    /**
     * Holds the latest out-of-bounds flag. The runnable in onShipOB reads this field rather than
     * the parameter, so if two events are queued, both runnables apply the newest value.
     */
    private boolean _shipOB = false;
    private TurnEndReason reasonTurnEnd = null;
    // toggles to view mode
    private View.OnClickListener lookClick = new View.OnClickListener() {
        // Flips look mode and then calls the lookTapped hook. The sound is chosen from blnLook
        // after setLook has run, so it follows the new state.
        @Override
        public void onClick(View view) {
            setLook(!blnLook);
            lookTapped();

            if (blnLook) {
                Provider.playInterfaceSound(GameActivity.this,
                        R.raw.interface_look_button_on);
            } else {
                Provider.playInterfaceSound(GameActivity.this,
                        R.raw.interface_look_button_off);
            }
        }
    };

    /**
     * Hides the inventory before changing weapon, so the hide sound plays and the menu closes even
     * if changeWeapon shows a toast for a null type.
     */
    private OnInventoryItemClickListener inventoryItemClick = new OnInventoryItemClickListener() {
        @Override
        public void onClick(InventoryItem item) {
            Provider.playInterfaceSound(GameActivity.this,
                    R.raw.interface_weapon_selected);
            hideInventory();
            changeWeapon(item.type);
        }
    };

    // fixed rate of delta
    private float _increasePowerDelta = 0.01f;
    // keep track of how long button has been down
    // to accelerate
    private int _increaseRepeatElapsedMS = 0;
    // fixed rate of delta
    private float _decreasePowerDelta = 0.01f;
    // keep track of how long button has been down
    // to accelerate
    private int _decreaseRepeatElapsedMS = 0;
    /**
     * Works out whether an inventory is open, from either the API 11+ adapter or the older
     * inflated grid. Only the adapter path can close it here; on older APIs a second tap leaves
     * the grid open, and back, Fire, an item tap or shoot time over removes it.
     */
    private View.OnClickListener selectWeapon = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Boolean _blnInventoryVisible;

            if ((_inventoryAdapter != null && _inventoryAdapter.getVisible())
                    || _inventoryRoot != null) {
                _blnInventoryVisible = true;
            } else {
                _blnInventoryVisible = false;
            }

            if (_blnInventoryVisible) {
                if (Build.VERSION.SDK_INT >= 11) {
                    if (_inventoryAdapter.getVisible()) {
                        hideInventory();
                    }
                }
            } else {
                showInventory();
            }
        }
    };
    /**
     * Used for the homing torpedo, whose targeting needs an explicit confirmation. The button is
     * hidden first so the confirmation is sent once per shown button.
     */
    private View.OnClickListener setTargetClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            btnSetTarget.setVisibility(View.GONE);
            mGLView.LogGameConsole(String
                    .format(getString(R.string.console_item_targetset),
                            mGLView.getActivePlayer().name));
            mGLView.confirmTargetSet();
            Provider.playInterfaceSound(GameActivity.this,
                    R.raw.interface_target_set);
        }
    };

    /**
     * Steps the view to the previous own ship for the change-ship weapon and shows Fire again,
     * since any ship chosen this way can be confirmed.
     */
    private View.OnClickListener prevShipClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mGLView.viewPrevShip();
            btnFire.setVisibility(View.VISIBLE);
            Provider.playInterfaceSound(GameActivity.this,
                    R.raw.interface_previous);
        }
    };
    /**
     * Moves the hack target forward for the damper and sensor hacks and shows Fire again.
     */
    private View.OnClickListener nextShipTargetClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mGLView.targetNextShip();
            btnFire.setVisibility(View.VISIBLE);
            Provider.playInterfaceSound(GameActivity.this,
                    R.raw.interface_next);
        }
    };
    /**
     * Moves the hack target back and shows Fire again.
     */
    private View.OnClickListener prevShipTargetClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mGLView.targetPrevShip();
            btnFire.setVisibility(View.VISIBLE);
            Provider.playInterfaceSound(GameActivity.this,
                    R.raw.interface_previous);
        }
    };
    /**
     * Steps to the next own ship for the change-ship weapon and shows Fire again.
     */
    private View.OnClickListener nextShipClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mGLView.viewNextShip();
            btnFire.setVisibility(View.VISIBLE);
            Provider.playInterfaceSound(GameActivity.this,
                    R.raw.interface_next);
        }
    };

    /**
     * Set by any Fire tap, and by an abortable weapon spawning during a partial turn. Nothing
     * shown here resets it.
     */
    protected boolean _shotFiredAtAll = false;
    /**
     * Acts only while Fire is visible. A turn-ending weapon hides every aiming control and leaves
     * look mode; any other weapon switches into look mode. After that the inventory closes, the
     * ship and target pickers hide, and the view fires.
     */
    private View.OnClickListener fireClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (btnFire.getVisibility() == View.VISIBLE) {
                Provider.playInterfaceSound(GameActivity.this,
                        R.raw.interface_click_discrete);
                Boolean _blnInventoryVisible;

                // Whether the weapon ends the turn decides the branch; items that do not end it
                // leave the turn running for a further action.
                if (Inventory.EndsTurn(currentWeapon)) {
                    llSelectWeapon.setVisibility(View.GONE);
                    rlPowerMeter.setVisibility(View.GONE);
                    rlSpreadControls.setVisibility(View.GONE);
                    btnFineTune.setSelected(false);
                    btnFineTune.setVisibility(View.GONE);
                    rlFineTuneControls.setVisibility(View.GONE);
                    mGLView.setFineTune(false);
                    rlAngleControls.setVisibility(View.GONE);
                    btnSkip.setVisibility(View.GONE);
                    chkLook.setVisibility(View.GONE);
                    setLook(false);
                } else {
                    setLook(true);
                }

                if ((_inventoryAdapter != null && _inventoryAdapter.getVisible())
                        || _inventoryRoot != null) {
                    _blnInventoryVisible = true;
                } else {
                    _blnInventoryVisible = false;
                }

                if (_blnInventoryVisible) {
                    hideInventory();
                }

                btnFire.setVisibility(View.GONE);
                rlChangeShipControls.setVisibility(View.GONE);
                rlTargetShipControls.setVisibility(View.GONE);
                // Fires only after the controls are hidden, so listener events raised while firing
                // start from a clean HUD.
                mGLView.fire();

                // Lets the adapter rebuild its items after the shot. It is skipped when no adapter
                // has been built yet.
                if (_inventoryAdapter != null) {
                    _inventoryAdapter.recompile();
                }

                weaponFired = true;
                _shotFiredAtAll = true;
            }
        }
    };
    /**
     * Posted to the UI thread by the FPS handler once _fps holds the new text.
     */
    private Runnable updateFPS = new Runnable() {

        @Override
        public void run() {
            GameActivity.this.txtFPS.setText(_fps);
        }
    };
    /**
     * Written by the FPS handler just before updateFPS is posted, and read inside that runnable.
     */
    private String _fps;
    /**
     * Called for each readout message from the view. It shows or hides the timer only when the
     * visibility flag changes, flashes it while under two seconds remain, and shows the time
     * rounded to fifths of a second.
     */
    private Runnable updateReadouts = new Runnable() {

        private float remainingTime;

        @Override
        public void run() {

            // Held in a field of the runnable. Each call overwrites it, and nothing else reads it.
            remainingTime = mGLView.getRemainingTime();

            // At zero or below the timer is hidden and the value is clamped to 0, so it never
            // shows a negative number.
            if (remainingTime <= 0f) {
                if (GameActivity.this._blnTimeVisible) {
                    GameActivity.this.txtRemainingTime
                            .setVisibility(View.INVISIBLE);
                }

                GameActivity.this._blnTimeVisible = false;
                remainingTime = 0f;
            } else {
                if (!GameActivity.this._blnTimeVisible) {
                    GameActivity.this.txtRemainingTime
                            .setVisibility(View.VISIBLE);
                }

                GameActivity.this._blnTimeVisible = true;
            }

            // Under two seconds the colour alternates between red and white on each call, so the
            // flashing speed follows how often readouts arrive. At two seconds or more it goes
            // back to white.
            if (remainingTime < 2f) {
                if (GameActivity.this._redTime) {
                    GameActivity.this.txtRemainingTime.setTextColor(Color.WHITE);
                    GameActivity.this._redTime = false;
                } else {
                    GameActivity.this.txtRemainingTime.setTextColor(Color.RED);
                    GameActivity.this._redTime = true;
                }
            } else {
                if (GameActivity.this._redTime) {
                    GameActivity.this.txtRemainingTime.setTextColor(Color.WHITE);
                }

                GameActivity.this._redTime = false;
            }

            // Rounding to fifths: with 1.37 s left, 1.37 times 5 is 6.85, which rounds to 7, and 7
            // divided by 5 shows 1.4.
            GameActivity.this.txtRemainingTime.setText(String
                    .valueOf(Math.round(remainingTime * 5) / 5f));
        }
    };
    /**
     * Tracks whether the timer is currently red, so the next call can switch it to the other
     * colour.
     */
    private boolean _redTime = false;
    /**
     * Mirrors the timer's visibility so setVisibility is only called when that visibility changes.
     */
    private boolean _blnTimeVisible = false;
    /**
     * Tracks whether the pause dialog is open, so back either opens the menu or closes it and
     * resumes the game.
     */
    private boolean _blnPauseMenuVisible = false;
    /**
     * Built once on first pause and reused. Only its negative button is reset on each showing.
     */
    private PosteroAlertBuilder _pauseMenuAlert;
    /**
     * Backing list for the console adapter. New lines are appended at the end and the oldest is
     * removed from index 0.
     */
    private ArrayList<String> consoleMessages = new ArrayList<String>();
    private SimpleArrayAdapter _consoleAdapter;
    /**
     * Bound to the thread that constructed the activity. Each message removes the oldest console
     * line, so every line stays about three seconds, in order of arrival.
     */
    private Handler purgeTopConsoleMessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            consoleMessages.remove(0);
            _consoleAdapter.notifyDataSetChanged();
        }
    };

    /**
     * _missionXP comes from the missionXP extra, defaulting to 0. _gameID is only set when the
     * gameID extra is positive, so 0 means no game ID.
     */
    protected int _missionXP, _gameID;
    protected GameResult _gameResult;
    /**
     * Set from the listener arguments before the UI runnable is posted. A second tap before that
     * runnable runs replaces both values.
     */
    protected int tappedShipID;
    protected int tappedShipOfflinePlayerIndex;
    /**
     * Stored before the runnable is posted, so the meter uses the most recent power even if
     * several updates are queued.
     */
    float shotPowerPC;

    /**
     * Wires the HUD to the surface view, builds the level from the intent, restores any partial
     * turn, and finally calls startGame. startGame relies on levelDef, _offlineShips, _gameID and
     * partialTurn all being set by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The client request only takes effect before super.onCreate, where BaseGameActivity sets
        // up its helper.
        setRequestedClients(BaseGameActivity.CLIENT_GAMES);
        super.onCreate(savedInstanceState);

        Provider.stopMenuMusic();
        MyApplication.hideSystemUI(this);

        setContentView(contentView);

        _rootView = (RelativeLayout) findViewById(R.id.rootView);
        txtLoading = (TextView) findViewById(R.id.txtLoading);
        mGLView = (MyGLSurfaceView) findViewById(R.id.glsurfaceview);
        contextMenuRoot = (LinearLayout) findViewById(R.id.contextMenuRoot);
        txtRemainingTime = (TextView) findViewById(R.id.txtRemainingTime);
        txtFPS = (TextView) findViewById(R.id.txtFPS);
        chkLook = (CheckBox) findViewById(R.id.chkLook);
        btnFineTune = (Button) findViewById(R.id.btnFineTune);
        btnFire = (Button) findViewById(R.id.btnFire);
        btnSetTarget = (Button) findViewById(R.id.btnSetTarget);
        txtSelectWeapon = (TextView) findViewById(R.id.txtSelectWeapon);
        llSelectWeapon = (LinearLayout) findViewById(R.id.llSelectWeapon);
        ivSelectedWeapon = (ImageView) findViewById(R.id.ivSelectedWeapon);

        llWarning = (LinearLayout) findViewById(R.id.llWarning);
        llDampers = (LinearLayout) findViewById(R.id.llDampers);

        txtWarningText = (TextView) findViewById(R.id.txtWarningText);
        btnSkip = (Button) findViewById(R.id.btnSkip);
        btnSkipIntro = (Button) findViewById(R.id.btnSkipIntro);
        btnAbort = (Button) findViewById(R.id.btnAbort);
        glassPlane = (LinearLayout) findViewById(R.id.glassPlane);
        llShotPower = (LinearLayout) findViewById(R.id.llShotPower);
        btnIncreaseAngle = (Button) findViewById(R.id.btnIncreaseAngle);
        btnReduceAngle = (Button) findViewById(R.id.btnReduceAngle);
        btnIncreasePower = (Button) findViewById(R.id.btnIncreasePower);
        btnReducePower = (Button) findViewById(R.id.btnReducePower);
        btnIncreaseSpread = (Button) findViewById(R.id.btnIncreaseSpread);
        btnReduceSpread = (Button) findViewById(R.id.btnReduceSpread);
        rlPowerMeter = (RelativeLayout) findViewById(R.id.rlPowerMeter);
        rlAngleControls = (RelativeLayout) findViewById(R.id.rlAngleControls);
        rlSpreadControls = (RelativeLayout) findViewById(R.id.rlSpreadControls);
        txtAngleLabel = (TextView) findViewById(R.id.txtAngleLabel);
        txtAngleValue = (TextView) findViewById(R.id.txtAngleValue);
        txtSpreadLabel = (TextView) findViewById(R.id.txtSpreadLabel);
        txtSpreadValue = (TextView) findViewById(R.id.txtSpreadValue);
        txtPowerLabel = (TextView) findViewById(R.id.txtPowerLabel);
        txtPowerValue = (TextView) findViewById(R.id.txtPowerValue);
        lvConsole = (ListView) findViewById(R.id.lvConsole);
        // The adapter wraps consoleMessages directly, so onConsoleMessage only needs to change the
        // list and call notifyDataSetChanged.
        _consoleAdapter = new SimpleArrayAdapter(this,
                R.layout.console_item, consoleMessages,
                Provider.getFont(getApplicationContext()),
                R.color.screen_text);
        lvConsole.setAdapter(_consoleAdapter);
        btnPrevShip = (Button) findViewById(R.id.btnPrevShip);
        btnNextShip = (Button) findViewById(R.id.btnNextShip);
        btnPrevShipTarget = (Button) findViewById(R.id.btnPrevShipTarget);
        btnNextShipTarget = (Button) findViewById(R.id.btnNextShipTarget);
        btnCloseShipDetails = (Button) findViewById(R.id.btnCloseShipDetails);
        rlShipDetails = (RelativeLayout) findViewById(R.id.rlShipDetails);
        llShipDetailsParent = (LinearLayout) findViewById(R.id.llShipDetailsParent);
        txtActiveFuel = (TextView) findViewById(R.id.txtActiveFuel);
        txtActiveHealth = (TextView) findViewById(R.id.txtActiveHealth);
        ivActiveShip = (ImageView) findViewById(R.id.ivActiveShip);
        ivActiveDefence = (ImageView) findViewById(R.id.ivActiveDefence);
        rlActiveDefence = (RelativeLayout) findViewById(R.id.rlActiveDefence);
        txtActiveDefencePower = (TextView) findViewById(R.id.txtActiveDefencePower);
        llSpecials = (LinearLayout) findViewById(R.id.llSpecials);
        llAugments = (LinearLayout) findViewById(R.id.llAugments);
        txtActiveShipPower = (TextView) findViewById(R.id.txtActiveShipPower);
        rlChangeShipControls = (RelativeLayout) findViewById(R.id.rlChangeShipControls);
        rlTargetShipControls = (RelativeLayout) findViewById(R.id.rlTargetShipControls);
        rlFineTuneControls = (RelativeLayout) findViewById(R.id.rlFineTuneControls);
        TextView lblActiveHealth = (TextView) findViewById(R.id.lblActiveHealth);
        TextView lblActiveFuel = (TextView) findViewById(R.id.lblActiveFuel);

        // One game font for all HUD text, fetched once and applied to each label and button below.
        Typeface mTypeFace = Provider.getFont(this);

        txtRemainingTime.setTypeface(mTypeFace);
        txtFPS.setTypeface(mTypeFace);
        chkLook.setTypeface(mTypeFace);
        btnFineTune.setTypeface(mTypeFace);
        btnFire.setTypeface(mTypeFace);
        btnSetTarget.setTypeface(mTypeFace);
        txtSelectWeapon.setTypeface(mTypeFace);
        txtWarningText.setTypeface(mTypeFace);
        btnSkip.setTypeface(mTypeFace);
        btnSkipIntro.setTypeface(mTypeFace);
        lblActiveHealth.setTypeface(mTypeFace);
        lblActiveFuel.setTypeface(mTypeFace);
        txtActiveDefencePower.setTypeface(mTypeFace);
        txtAngleLabel.setTypeface(mTypeFace);
        txtAngleValue.setTypeface(mTypeFace);
        txtSpreadLabel.setTypeface(mTypeFace);
        txtSpreadValue.setTypeface(mTypeFace);
        txtPowerLabel.setTypeface(mTypeFace);
        txtPowerValue.setTypeface(mTypeFace);
        btnCloseShipDetails.setTypeface(mTypeFace);
        txtLoading.setTypeface(mTypeFace);

        btnFire.setOnClickListener(fireClick);
        btnSetTarget.setOnClickListener(setTargetClick);

        llSelectWeapon.setOnClickListener(selectWeapon);
        btnSkip.setOnClickListener(skipClick);
        chkLook.setOnClickListener(lookClick);
        btnPrevShip.setOnClickListener(prevShipClick);
        btnNextShip.setOnClickListener(nextShipClick);
        btnPrevShipTarget.setOnClickListener(prevShipTargetClick);
        btnNextShipTarget.setOnClickListener(nextShipTargetClick);

        // close ship
        btnCloseShipDetails.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShipDetails();
            }
        });

        // Hides the abort button before telling the view, so one tap aborts once.
        btnAbort.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAbort.setVisibility(View.GONE);
                mGLView.LogGameConsole(getString(R.string.console_item_weapon_aborted));
                mGLView.abortWeapon();
            }
        });

        // Toggles the fine tune panel and keeps the button's selected state and the view's fine
        // tune flag in step with it. Only switching on is logged to the console.
        btnFineTune.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlFineTuneControls.getVisibility() == View.GONE) {
                    rlFineTuneControls.setVisibility(View.VISIBLE);
                    btnFineTune.setSelected(true);
                    mGLView.setFineTune(true);
                    GamePlayer player = mGLView.getActivePlayer();
                    String strPlayerName = "Player";
                    if (player != null) {
                        strPlayerName = player.name;
                    }
                    mGLView
                            .LogGameConsole(String
                                    .format(getString(R.string.console_item_finetune),
                                            strPlayerName));
                } else {
                    rlFineTuneControls.setVisibility(View.GONE);
                    btnFineTune.setSelected(false);
                    mGLView.setFineTune(false);
                }
            }
        });

        // Press-and-hold control. The power handlers count 70 ms for each repeat, the same value
        // as the second argument here. Each repeat nudges the angle by a fixed 0.005 and plays a
        // click.
        btnIncreaseAngle.setOnTouchListener(new RepeatListener(300, 70,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mGLView.increaseShotAngle(0.005f);
                        view.setPressed(true);
                        Provider.playInterfaceSound(GameActivity.this,
                                R.raw.interface_next);
                    }
                }, null));

        // Like the increase-angle control, but steps the other way; its second listener clears the
        // pressed state on release.
        btnReduceAngle.setOnTouchListener(new RepeatListener(300, 70,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mGLView.decreaseShotAngle(0.005f);
                        view.setPressed(true);
                        Provider.playInterfaceSound(GameActivity.this,
                                R.raw.interface_previous);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        clickedView.setPressed(false);
                    }
                }));

        // Power accelerates the longer the button is held: each repeat adds 0.01 plus 0.033 for
        // every second held. At 0 ms the step is 0.01; after 1000 ms it is 0.033 plus 0.01, which
        // is 0.043.
        btnIncreasePower.setOnTouchListener(new RepeatListener(300, 70,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mGLView.increaseShotPower(((float) _increaseRepeatElapsedMS
                                * 0.033f / 1000f)
                                + 0.01f);
                        // Counts the hold time one interval per repeat; the release listener sets
                        // it back to 0 so the next press starts slow.
                        _increaseRepeatElapsedMS += 70;
                        view.setPressed(true);
                        Provider.playInterfaceSound(GameActivity.this,
                                R.raw.interface_next);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        _increaseRepeatElapsedMS = 0;
                        clickedView.setPressed(false);
                    }
                }));

        // Mirror of the increase-power control with its own elapsed counter, so holding one button
        // does not speed up the other.
        btnReducePower.setOnTouchListener(new RepeatListener(300, 70,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mGLView.decreaseShotPower(((float) _decreaseRepeatElapsedMS
                                * 0.033f / 1000f)
                                + 0.01f);
                        _decreaseRepeatElapsedMS += 70;
                        view.setPressed(true);
                        Provider.playInterfaceSound(GameActivity.this,
                                R.raw.interface_previous);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        _decreaseRepeatElapsedMS = 0;
                        clickedView.setPressed(false);
                    }
                }));

        // Spread moves by a fixed 1 per repeat and does not accelerate.
        btnIncreaseSpread.setOnTouchListener(new RepeatListener(300, 70,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mGLView.increaseShotSpread(1f);
                        view.setPressed(true);
                        Provider.playInterfaceSound(GameActivity.this,
                                R.raw.interface_next);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        _increaseRepeatElapsedMS = 0;
                        clickedView.setPressed(false);
                    }
                }));

        btnReduceSpread.setOnTouchListener(new RepeatListener(300, 70,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mGLView.decreaseShotSpread(1f);
                        view.setPressed(true);
                        Provider.playInterfaceSound(GameActivity.this,
                                R.raw.interface_previous);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        _decreaseRepeatElapsedMS = 0;
                        clickedView.setPressed(false);
                    }
                }));

        // Hides the button before skipping so the intro is skipped once; onIntroFinished hides it
        // again in any case.
        btnSkipIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Provider.playInterfaceSound(GameActivity.this,
                        R.raw.interface_negative);
                btnSkipIntro.setVisibility(View.GONE);
                mGLView.skipIntro();
            }
        });

        // Default 0 when the extra is absent.
        _missionXP = getIntent().getIntExtra("missionXP", 0);
        _missionSuccessCredits = getIntent().getIntExtra("successCredits", 0);

        // if its a regular game, rebuild the game
        if (getIntent().getStringExtra("levelDef") != null) {
            // The level XML arrives as a string extra and is read with a pull parser over a
            // StringReader.
            XmlPullParser mParser = null;
            try {
                mParser = XmlPullParserFactory.newInstance()
                        .newPullParser();
                mParser.setInput(new StringReader(getIntent().getStringExtra(
                        "levelDef")));
            } catch (XmlPullParserException e) {
                Provider.logError2(getApplicationContext(), e, "");
            }
            levelDef = new Level(mParser, getApplicationContext());
        } else if (getIntent().getIntExtra("levelID", 0) != 0) {
            // Otherwise an XML resource ID can be given. A value of 0 means absent and falls
            // through to the default level.
            levelDef = new Level(getResources().getXml(
                    getIntent().getIntExtra("levelID", 0)),
                    getApplicationContext());

            // overwrite the player 1 definition if it's a quest
            if (levelDef._isMission) {
                // For missions, only the first non-bot player is overwritten with the local player
                // ID and saved call sign; the break stops there, so other human slots keep their
                // XML values.
                for (PlayerDef player : levelDef.players) {
                    if (!player.isBot) {
                        // overwrite the call sign
                        player.playerID = Provider.getPlayerID(this);
                        // Falls back to "Player 1" when the saved player state has no callSign.
                        player.name = Provider
                                .getPlayerState(this)
                                .optString(
                                        "callSign",
                                        "Player 1");
                        break;
                    }
                }
            }
        } else if (levelDef == null) {
            // levelDef has no earlier assignment in this method, so this branch loads the default
            // level whenever neither extra is present.
            levelDef = new Level(getResources().getXml(R.xml.level2),
                    getApplicationContext());
        }

        // Malformed JSON is only printed. _offlineShips then stays null and ship taps are matched
        // against levelDef alone.
        try {
            String strOfflineShips = getIntent().getStringExtra("offlineShips");

            if (strOfflineShips != null) {
                _offlineShips = new JSONArray(strOfflineShips);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getIntent().getIntExtra("gameID", 0) > 0) {
            _gameID = getIntent().getIntExtra("gameID", 0);
        }

        // Looked up by _gameID, which is 0 when no game ID was given.
        partialTurn = Provider
                .RestorePartialTurn(_gameID, GameActivity.this);

        if (partialTurn != null) {
            _partialTurn = true;
        }

        // Runs last, because startGame reads every value set above.
        startGame();
    }

    /**
     * Starts in-game music on each resume; onPause and onDetachedFromWindow stop it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Provider.playInGameMusic(getApplicationContext());
    }

    /**
     * Sets up the level and loads it off the UI thread. The completion handler must exist before
     * the loader thread starts, because the thread posts to it; setLevel runs on the calling
     * thread before loadStuff runs on the new one.
     */
    private void startGame() {
        // restore the state
        try {
            // A saved state that is already set takes priority over the partial turn.
            if (jSavedState == null && _partialTurn) {
                jSavedState = new JSONObject(partialTurn.state);
            }

            // Bound to the main looper, so handleMessage runs on the UI thread although the
            // message comes from the loader thread. It picks a starting weapon, torpedo if the
            // inventory has one and laser otherwise, then registers the handlers and the listener.
            LevelLoaded = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    txtLoading.setVisibility(View.GONE);

                    if (levelDef.inventory.hasItem(WeaponType.torpedo)) {
                        currentWeapon = WeaponType.torpedo;
                        ivSelectedWeapon.setImageResource(Inventory
                                .GetWeaponDrawable(currentWeapon));
                    } else {
                        currentWeapon = WeaponType.laser;
                        ivSelectedWeapon.setImageResource(Inventory
                                .GetWeaponDrawable(currentWeapon));
                    }

                    // Created inside handleMessage on the main thread, so this handler is bound to
                    // the main looper. Each readout message runs updateReadouts on the UI thread.
                    mGLView.setReadoutUpdateHandler(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            GameActivity.this.runOnUiThread(updateReadouts);
                        }
                    });

                    mGLView.setFPSHandler(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // The frame rate arrives in msg.what; 58 becomes the text "58 fps".
                            GameActivity.this._fps = String.valueOf(msg.what)
                                    .concat(" fps");
                            GameActivity.this.runOnUiThread(updateFPS);
                        }
                    });

                    // Registered last, so game events reach this activity only once the weapon
                    // image and the readout handlers are in place.
                    mGLView.setGameEventListener(GameActivity.this);
                }
            };

            // The loading label stays up until the completion handler hides it.
            txtLoading.setVisibility(View.VISIBLE);
            mGLView.setLevel(levelDef, jSavedState, _gameID,
                    _multiplayers,
                    _offlineShips);

            // load the level off the UI thread
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mGLView.loadStuff();
                    LevelLoaded.sendEmptyMessage(0);
                }
            }).start();
        } catch (final Exception e) {
            // Only catches errors thrown on this thread, such as a bad partial turn state. Errors
            // inside the loader thread are not caught here.
            Provider.logError2(getApplicationContext(), e, "");
        }
    }

    /**
     * Sounds are stopped both here and on detach, so audio does not continue once the screen is
     * paused or gone.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Provider.stopInGameMusic();
        mGLView.stopAllSounds();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Provider.stopInGameMusic();
        mGLView.stopAllSounds();
    }

    /**
     * Dismisses a still-showing dialog so it is not left attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.dismiss();
        }
    }

    /**
     * Shows the skip-intro button and, if the inventory holds a weapon, selects the first one.
     * Each runs in its own UI runnable, in that order.
     */
    @Override
    public void onGameInitialised() {

        GameActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                btnSkipIntro.setVisibility(View.VISIBLE);
            }
        });

        if (mGLView.getInventory() != null
                && mGLView.getInventory().getFirstWeapon() != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeWeapon(mGLView.getInventory().getFirstWeapon());
                }
            });
        }
    }

    /**
     * The fuel bar's share of its row follows the layout weight relative to its siblings.
     * Reapplying the params triggers a new layout.
     */
    @Override
    public void onActiveFuelChanged(final float fuelPC) {

        GameActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (_activeFuelParams == null) {
                    _activeFuelParams = (LinearLayout.LayoutParams) txtActiveFuel
                            .getLayoutParams();
                }

                _activeFuelParams.weight = fuelPC;
                txtActiveFuel.setLayoutParams(_activeFuelParams);
            }
        });
    }

    /**
     * Same approach as the fuel bar, applied to the health bar.
     */
    @Override
    public void onActiveHealthChanged(final float healthPC) {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_activeHealthParams == null) {
                    _activeHealthParams = (LinearLayout.LayoutParams) txtActiveHealth
                            .getLayoutParams();
                }

                _activeHealthParams.weight = healthPC;
                txtActiveHealth.setLayoutParams(_activeHealthParams);
            }
        });
    }

    /**
     * Maps a message ID to a string and shows it as a toast. Only the cloaked mine ID is mapped;
     * any other ID shows nothing.
     */
    @Override
    public void onMessage(final int messageResourceID) {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("ShowToast")
            public void run() {
                String strMessage = null;

                switch (messageResourceID) {
                    case R.id.postero_message_id_cloaked_mine_triggered:
                        strMessage = getString(R.string.cloaked_mine_triggered);
                        break;
                    default:
                        break;
                }

                if (strMessage != null) {
                    PosteroToast.ShowToast(GameActivity.this, strMessage,
                            Toast.LENGTH_SHORT, GameActivity.this._rootView);
                }
            }
        });
    }

    /**
     * Hides the skip-intro button, tells the view the intro is done and enters look mode.
     */
    @Override
    public void onIntroFinished() {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSkipIntro.setVisibility(View.GONE);
                mGLView.setIntroFinished();
                setLook(true);
            }
        });
    }

    /**
     * Shows the details of a tapped ship. Offline ship definitions are checked first by player
     * index and ship ID; only when none matches are the level's own ship definitions checked, by
     * ID alone.
     */
    @Override
    public void onShipTapped(int shipID, int offlinePlayerIndex) {
        this.tappedShipID = shipID;
        this.tappedShipOfflinePlayerIndex = offlinePlayerIndex;
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                boolean blnFound = false;

                if (_offlineShips != null) {
                    for (int i = 0; i < _offlineShips.length(); i++) {
                        try {
                            JSONArray shipsDef = _offlineShips
                                    .getJSONArray(i);

                            for (int n = 0; n < shipsDef.length(); n++) {
                                JSONObject shipDef = shipsDef
                                        .getJSONObject(n);

                                // The break only leaves the inner array, so the outer loop still
                                // scans the remaining arrays. A JSONException skips the rest of
                                // one array but not the others.
                                if (shipDef.getInt("offlinePlayerIndex") == tappedShipOfflinePlayerIndex
                                        && shipDef.getInt("ID") == tappedShipID) {
                                    // The detail view is created and attached once, then refreshed
                                    // in place on later taps.
                                    if (shipDetailsView == null) {
                                        shipDetailsView = new ShipDetailsView(
                                                GameActivity.this, shipDef,
                                                R.layout.player_ship_details_ingame,
                                                R.layout.equip_property_item_ingame, _rootView);
                                        llShipDetailsParent
                                                .addView(shipDetailsView
                                                        .getView());
                                    } else {
                                        shipDetailsView.updateShip(shipDef);
                                    }

                                    rlShipDetails.setVisibility(View.VISIBLE);
                                    blnFound = true;
                                    break;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Fallback for ships with no offline entry, such as levels with no offline ships
                // at all.
                if (!blnFound) {
                    for (int i = 0; i < levelDef.players.size(); i++) {
                        for (int n = 0; n < levelDef.players.get(i).ships
                                .size(); n++) {
                            ShipDef shipDef = levelDef.players
                                    .get(i).ships.get(n);

                            if (shipDef.getID() == tappedShipID) {
                                if (shipDetailsView == null) {
                                    shipDetailsView = new ShipDetailsView(
                                            GameActivity.this, shipDef,
                                            R.layout.player_ship_details_ingame,
                                            R.layout.equip_property_item_ingame, _rootView);
                                    llShipDetailsParent.addView(shipDetailsView
                                            .getView());
                                } else {
                                    shipDetailsView.updateShip(shipDef);
                                }

                                rlShipDetails.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onTouchStarted() {

    }

    /**
     * Fire becomes available after the first touch only in aim mode; other touch modes leave it
     * hidden.
     */
    @Override
    public void onFirstTouchComplete() {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGLView.getTouchMode() == MyRenderer.TouchMode.aim) {
                    btnFire.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Updates the aiming readouts while in aim mode. Controls are revealed on the first update:
     * fine tune always, spread only for the canon, and the power meter for any weapon other than
     * the laser and heal laser.
     */
    @Override
    public void shotSetupChanged(final float powerPC, final float angle,
                                 final float spread) {
        shotPowerPC = powerPC;

        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGLView.getTouchMode() == MyRenderer.TouchMode.aim) {
                    if (GameActivity.this.btnFineTune.getVisibility() == View.GONE) {
                        // first run
                        btnFineTune.setVisibility(View.VISIBLE);
                    }

                    if (currentWeapon == WeaponType.canon) {
                        if (GameActivity.this.rlSpreadControls.getVisibility() == View.GONE) {
                            rlSpreadControls.setVisibility(View.VISIBLE);
                        }
                    }

                    if (GameActivity.this.rlAngleControls.getVisibility() == View.GONE) {
                        // first run
                        rlAngleControls.setVisibility(View.VISIBLE);
                        if (currentWeapon != WeaponType.laser
                                && currentWeapon != WeaponType.healLaser) {
                            rlPowerMeter.setVisibility(View.VISIBLE);
                        }
                    }

                    // update the power meter
                    LinearLayout.LayoutParams myLin = (LinearLayout.LayoutParams) llShotPower
                            .getLayoutParams();
                    // The meter width is power times 300 divided by 100, in dp. A power of 50
                    // gives 150 dp, converted to pixels for the screen density.
                    myLin.width = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, (shotPowerPC * 300)
                                    / 100, getResources().getDisplayMetrics());
                    llShotPower.setLayoutParams(myLin);
                    // Shown speed is twice the power, rounded: a power of 50 reads "100m/s".
                    txtPowerValue.setText(String.valueOf(Math
                            .round(shotPowerPC * 2)) + "m/s");
                    // The angle is converted to degrees and shifted by 180; an angle of minus half
                    // pi gives minus 90 plus 180, which is 90, shown with a degree sign.
                    txtAngleValue.setText(String.valueOf(Math.round(Math
                            .toDegrees(angle) + 180))
                            + (char) 0x00B0);

                    if (currentWeapon == WeaponType.canon) {
                        txtSpreadValue.setText(String.valueOf(Math
                                .round(spread))
                                + (char) 0x00B0);
                    }
                }
            }
        });
    }

    @Override
    public void creditsPickedUp(int amount) {
    }

    /**
     * When shooting time runs out, every aiming control, Fire and any open inventory are hidden.
     * The console line is written directly rather than from the UI runnable.
     */
    @Override
    public void onShootTimeOver(GamePlayer gamePlayer) {
        weaponFired = false;

        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rlPowerMeter.setVisibility(View.GONE);
                btnFineTune.setSelected(false);
                btnFineTune.setVisibility(View.GONE);
                rlFineTuneControls.setVisibility(View.GONE);
                mGLView.setFineTune(false);
                rlAngleControls.setVisibility(View.GONE);
                rlSpreadControls.setVisibility(View.GONE);
                btnFire.setVisibility(View.GONE);
                weaponFired = false;

                if ((_inventoryAdapter != null && _inventoryAdapter
                        .getVisible())
                        || _inventoryRoot != null) {
                    hideInventory();
                }
            }
        });
        mGLView.LogGameConsole(String.format(
                getString(R.string.console_item_shoottime_over),
                gamePlayer.name));
    }

    /**
     * Inside this method weaponFired names the WeaponType parameter, not the boolean field. The
     * type is copied to justFiredWeapon so the UI runnable and onShotOver can read it.
     */
    @Override
    public void onFire(WeaponType weaponFired) {
        justFiredWeapon = weaponFired;

        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After an item that does not end the turn, other than change-ship, the HUD goes
                // back to the weapon held before it, or to the first weapon if that one is gone.
                // previousWeapon is then updated to the used item by changeWeapon.
                if (!Inventory.EndsTurn(justFiredWeapon)
                        && previousWeapon != null
                        && justFiredWeapon != WeaponType.changeShip) {
                    if (mGLView.getInventory().hasItem(previousWeapon)) {
                        changeWeapon(previousWeapon);
                    } else {
                        changeWeapon(mGLView.getInventory().getFirstWeapon());
                    }
                }

                // The two hacks are reported by toast only; the console branch below skips them.
                if (justFiredWeapon == WeaponType.sensorHack) {
                    PosteroToast.ShowToast(GameActivity.this, getString(R.string.sensor_hacked),
                            Toast.LENGTH_SHORT, _rootView);
                } else if (justFiredWeapon == WeaponType.damperHack) {
                    PosteroToast.ShowToast(GameActivity.this, getString(R.string.damper_hacked),
                            Toast.LENGTH_SHORT, _rootView);
                }

                refreshShipStatus(mGLView.getActivePlayer());
            }
        });

        // Console wording is chosen in order: defences, then mines, then weapons that end the
        // turn, and otherwise a generic "used" line.
        String strWeaponName = Inventory.getWeaponName(justFiredWeapon, this);

        if (Inventory.isDefenceType(weaponFired)) {
            mGLView.LogGameConsole(String.format(getString(R.string.console_item_defence_used),
                    mGLView.getActivePlayer().name, strWeaponName));
        } else if (weaponFired == WeaponType.mineField
                || weaponFired == WeaponType.cloakedMine
                || weaponFired == WeaponType.cloakedMineField) {
            mGLView.LogGameConsole(String.format(getString(R.string.console_item_mine_laid),
                    mGLView.getActivePlayer().name, strWeaponName));
        } else if (Inventory.EndsTurn(justFiredWeapon)) {
            mGLView.LogGameConsole(String.format(getString(R.string.console_item_fired),
                    mGLView.getActivePlayer().name, strWeaponName));
        } else if (justFiredWeapon != WeaponType.damperHack && justFiredWeapon != WeaponType.sensorHack) {
            mGLView.LogGameConsole(String.format(getString(R.string.console_item_used),
                    mGLView.getActivePlayer().name, strWeaponName));
        }

    }

    /**
     * Once every weapon has expired nothing is left to abort, so the abort button is hidden.
     */
    @Override
    public void onWeaponsAllExpired() {
        mGLView.LogGameConsole(getString(R.string.console_item_allweaponsexpired));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnAbort.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Resets the HUD after a shot. The two runnables are posted in this order and run in it: first
     * look mode and hiding weapon selection, then the control reset and weapon reselection.
     */
    @Override
    public void onShotOver(GamePlayer gamePlayer) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llSelectWeapon.setVisibility(View.GONE);
                setLook(true);
            }
        });

        weaponFired = false;

        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    rlPowerMeter.setVisibility(View.GONE);
                    rlSpreadControls.setVisibility(View.GONE);
                    btnFineTune.setSelected(false);
                    btnFineTune.setVisibility(View.GONE);
                    rlFineTuneControls.setVisibility(View.GONE);
                    mGLView.setFineTune(false);
                    rlAngleControls.setVisibility(View.GONE);

                    // Skip is offered only to a human active player.
                    if (!mGLView.getActivePlayer().getIsBot()) {
                        btnSkip.setVisibility(View.VISIBLE);
                    }
                    chkLook.setVisibility(View.VISIBLE);
                    glassPlane.setVisibility(View.VISIBLE);
                    btnAbort.setVisibility(View.GONE);

                    btnFire.setVisibility(View.GONE);

                    // Reselects only if the fired weapon is no longer in the inventory, for
                    // example after its last use. It prefers previousWeapon when that is still
                    // owned and ends the turn, and otherwise the first weapon.
                    if (justFiredWeapon != null) {
                        if (!mGLView.getInventory().hasItem(justFiredWeapon)) {
                            justFiredWeapon = null;
                            if (previousWeapon != null
                                    && mGLView.getInventory().hasItem(
                                    previousWeapon)
                                    && Inventory
                                    .EndsTurn(previousWeapon)) {
                                changeWeapon(previousWeapon);
                            } else if (mGLView.getInventory()
                                    .getFirstWeapon() != null
                                    && Inventory
                                    .EndsTurn(previousWeapon)) {
                                changeWeapon(mGLView.getInventory()
                                        .getFirstWeapon());
                            }
                        }
                    }
                } catch (Exception e) {
                    Provider.logError2(getApplicationContext(), e, "");
                }
            }
        });
    }

    @Override
    public void onThrustStarted() {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSkip.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The homing torpedo always needs explicit confirmation, so its Set Target button appears
     * whatever isValid says. Other weapons show Fire only for a valid target.
     */
    @Override
    public void onTargetSet(boolean isValid) {
        weaponFired = false;

        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentWeapon == WeaponType.homingTorpedo) {
                    btnSetTarget.setVisibility(View.VISIBLE);
                } else {
                    if (isValid) {
                        btnFire.setVisibility(View.VISIBLE);
                    } else {
                        btnFire.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onAimStarted() {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnSkip.setVisibility(View.GONE);

                // Warns the player at the start of aiming when the active ship's sensor is hacked.
                if (mGLView.getActivePlayer().activeShip.getSensorHacked()) {
                    PosteroToast.ShowToast(GameActivity.this, "!WARNING! Sensor hacked!",
                            Toast.LENGTH_LONG, GameActivity.this._rootView);
                }
            }
        });
        weaponFired = false;
    }

    @Override
    public void onFuelUsedUp(String playerName) {
        mGLView.LogGameConsole(String.format(getString(R.string.console_item_fuelusedup),
                playerName));
    }

    @Override
    public void onMoveTimeOver(String playerName) {
        mGLView.LogGameConsole(String.format(
                getString(R.string.console_item_movetimeover),
                playerName));
    }

    @Override
    public void onShipDestroyed(String destroyedPlayerName) {
        mGLView.LogGameConsole(String.format(
                getString(R.string.console_item_shipdestroyed),
                destroyedPlayerName));
    }

    /**
     * Adds every reason, null included, to the per-turn list. A console line is written only for
     * the mapped cases; other reasons are stored but produce no line.
     */
    @Override
    public void onTurnEndingCause(final TurnEndReason reason) {
        String strConsoleMessage = null;

        reasonsTurnEnd.add(reason);

        if (reason != null) {
            switch (reason) {
                case EnemyShipCrashed:
                    strConsoleMessage = getString(R.string.ship_destroyed);
                    break;
                case EnemyShipDestroyedByRamming:
                    strConsoleMessage = getString(R.string.ship_destroyed);
                    break;
                case FriendlyShipCrashed:
                    strConsoleMessage = getString(R.string.ship_crashed);
                    break;
                case EnemyShipDestroyed:
                    strConsoleMessage = getString(R.string.ship_destroyed);
                    break;
                case FriendlyShipDestroyed:
                    strConsoleMessage = getString(R.string.ship_destroyed);
                    break;
                case ShipLost:
                    strConsoleMessage = getString(R.string.ship_lost);
                    break;
                case ShipHit:
                    strConsoleMessage = getString(R.string.ship_hit);
                    break;
            }

            if (strConsoleMessage != null) {
                mGLView.LogGameConsole(strConsoleMessage);
            }
        }
    }

    /**
     * Shows abort only for abortable weapons fired by a human. During a partial turn it also hides
     * skip, shows weapon selection again only if the weapon leaves the turn running, and marks a
     * shot as fired.
     */
    @Override
    public void onWeaponSpawned(WeaponType weaponType) {
        if (Inventory.isAbortable(weaponType) && !mGLView.getActivePlayer().getIsBot()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    btnAbort.setVisibility(View.VISIBLE);
                    if (_partialTurn) {
                        btnSkip.setVisibility(View.GONE);
                        if (Inventory.EndsTurn(weaponType)) {
                            llSelectWeapon.setVisibility(View.GONE);
                        } else {
                            llSelectWeapon.setVisibility(View.VISIBLE);
                        }
                        _shotFiredAtAll = true;
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the defence, special and augment icons for the active player on the UI thread.
     */
    @Override
    public void onActiveShipStatusChanged() {
        Log.d("gameEvent", "onActiveShipStatusChanged");
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshShipStatus(mGLView.getActivePlayer());
            }
        });
    }

    @Override
    public void onSecondaryFire(WeaponType weaponType) {
        mGLView.LogGameConsole(getString(R.string.console_item_secondaryfire));
    }

    @Override
    public void playerStatusChanged() {
    }

    /**
     * Starts or stops the out-of-bounds warning. The flashing text fades from 0 to 1 over 100 ms,
     * reverses, repeats forever, and uses a hardware layer while it runs.
     */
    @Override
    public void onShipOB(boolean blnIsOB) {
        this._shipOB = blnIsOB;

        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_shipOB) {
                    txtWarningText.setText(getString(R.string.ship_ob));
                    // Changes the frame delay for all ValueAnimators to 50 ms while the warning
                    // shows; turning the warning off or ending the turn puts it back to 17 ms.
                    ValueAnimator.setFrameDelay(50);
                    Animation animation = new AlphaAnimation(0, 1);
                    txtWarningText.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    animation.setDuration(100);
                    animation.setStartOffset(20);
                    animation.setRepeatMode(Animation.REVERSE);
                    animation.setRepeatCount(Animation.INFINITE);
                    txtWarningText.startAnimation(animation);
                    llWarning.setVisibility(View.VISIBLE);
                    GamePlayer player = mGLView.getActivePlayer();
                    String strPlayerName = "Player";
                    if (player != null) {
                        strPlayerName = player.name;
                    }
                    mGLView
                            .LogGameConsole(String
                                    .format(getString(R.string.console_item_shipob),
                                            strPlayerName));
                } else {
                    ValueAnimator.setFrameDelay(17);
                    llWarning.setVisibility(View.GONE);
                    txtWarningText.clearAnimation();
                    txtWarningText.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }
        });
    }

    /**
     * Warns when the active ship's damper is hacked as damping begins.
     */
    @Override
    public void onDampenStart() {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGLView.getActivePlayer().activeShip.getDamperHacked()) {
                    PosteroToast.ShowToast(GameActivity.this, "!WARNING! Damper hacked!",
                            Toast.LENGTH_LONG, GameActivity.this._rootView);

                }
            }
        });
    }

    @Override
    public void onDampenComplete() {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onFlightDampenComplete() {
    }

    @Override
    public void onSignInSucceeded() {

    }

    @Override
    public void onSignInFailed() {

    }

    // look mode helper methods
    // ////////////////////////
    private boolean blnLook;
    /**
     * True between beginTurn and onTurnOver. It lets online games offer surrender only during a
     * live turn.
     */
    private boolean blnMidTurn;

    /**
     * Sets look mode and keeps the checkbox text colour, checked state and the view's look flag in
     * step. Turning it on also closes ship details and sets the label from the touch mode.
     */
    protected void setLook(boolean look) {
        this.blnLook = look;

        if (look) {
            chkLook.setTextColor(getResources()
                    .getColor(R.color.screen_text));
            rlShipDetails.setVisibility(View.GONE);
            updateLookText();
        } else {
            chkLook.setTextColor(getResources().getColor(
                    R.color.screen_text_off));
            chkLook.setText(getString(R.string.look_mode));
        }

        chkLook.setChecked(look);
        mGLView.setLook(look);
    }

    /**
     * Labels the look checkbox with the action the current touch mode leads to. Modes not listed,
     * such as replay, keep the current label.
     */
    protected void updateLookText() {
        switch (mGLView.getTouchMode()) {
            case startThrust:
                chkLook.setText(R.string.start_move);
                break;
            case thrust:
                chkLook.setText(R.string.start_move);
                break;
            case startTurn:
                chkLook.setText(R.string.start_aim);
                break;
            case aim:
                chkLook.setText(R.string.start_aim);
                break;
            case setTarget:
                chkLook.setText(R.string.start_set_target);
                break;
        }
    }

    protected void lookTapped() {
    }

    // weapon selection
    // ////////////////////////
    @SuppressWarnings("deprecation")
    private void changeWeapon(WeaponType changeTo) {
        // Leaving the change-ship weapon before firing returns the view to the original ship, and
        // leaving a hack resets its target. Both checks use currentWeapon before it is replaced
        // below.
        if (currentWeapon == WeaponType.changeShip && !weaponFired) {
            mGLView.resetShip();
        }

        if (currentWeapon == WeaponType.damperHack || currentWeapon == WeaponType.sensorHack) {
            mGLView.resetTargetShip();
        }

        // A newly selected weapon starts unfired.
        weaponFired = false;

        // previousWeapon always holds the weapon that was current before this call, even when
        // changeTo is the same weapon.
        previousWeapon = currentWeapon;
        currentWeapon = changeTo;

        if (changeTo != WeaponType.homingTorpedo) {
            btnSetTarget.setVisibility(View.GONE);
        } else {
            btnFire.setVisibility(View.GONE);
        }

        btnFineTune.setSelected(false);
        btnFineTune.setVisibility(View.GONE);
        rlFineTuneControls.setVisibility(View.GONE);
        mGLView.setFineTune(false);
        rlAngleControls.setVisibility(View.GONE);
        rlPowerMeter.setVisibility(View.GONE);

        // Defensive and boost items have no aiming step, so Fire shows at once. All other weapons
        // wait for onFirstTouchComplete or onTargetSet to show it.
        if (changeTo == WeaponType.advancedSensor || changeTo == WeaponType.cloak
                || changeTo == WeaponType.shieldDefence || changeTo == WeaponType.laserDefence
                || changeTo == WeaponType.gattlingDefence || changeTo == WeaponType.hullBoost
                || changeTo == WeaponType.fuelBoost || changeTo == WeaponType.splashBoost) {
            btnFire.setVisibility(View.VISIBLE);
        } else {
            btnFire.setVisibility(View.GONE);

            if (changeTo == WeaponType.mineField || changeTo == WeaponType.cloakedMine
                    || changeTo == WeaponType.cloakedMineField || changeTo == WeaponType.homingTorpedo) {
            }
        }

        // Refreshes the look label, which depends on the view's touch mode.
        updateLookText();

        // A null type means nothing is left. currentWeapon becomes null, the view is not told, and
        // the player sees a toast.
        if (changeTo == null) {
            PosteroToast.ShowToast(this, getString(R.string.out_of_weapons),
                    Toast.LENGTH_SHORT, _rootView);
        } else {
            // Items that do not end the turn label the button Activate; weapons that do end it
            // label it Fire.
            if (!Inventory.EndsTurn(currentWeapon)) {
                btnFire.setText(R.string.activate);
            } else {
                btnFire.setText(R.string.fire);
            }

            if (changeTo == WeaponType.changeShip) {
                rlChangeShipControls.setVisibility(View.VISIBLE);
            } else {
                rlChangeShipControls.setVisibility(View.GONE);
            }

            // Hacks need an enemy target, so the target picker shows and the first target is
            // selected at once.
            if (changeTo == WeaponType.damperHack || changeTo == WeaponType.sensorHack) {
                rlTargetShipControls.setVisibility(View.VISIBLE);
                mGLView.targetNextShip();
            } else {
                rlTargetShipControls.setVisibility(View.GONE);
            }

            rlSpreadControls.setVisibility(View.GONE);
            ivSelectedWeapon.setImageResource(Inventory
                    .GetWeaponDrawable(currentWeapon));
            // Each space in the weapon name becomes a line break, so multi-word names stack in the
            // label.
            txtSelectWeapon.setText(Inventory
                    .getWeaponName(currentWeapon, this)
                    .replace(" ", "\n"));
            // The view changes weapon last, after the HUD has been reset for the new type.
            mGLView.changeWeapon(changeTo);
        }
    }

    /**
     * Opens the weapon menu. On API 11+ one InventoryAdapter2 is built lazily and shown for the
     * active ship; onTurnOver drops it so the next turn builds a new one. Older APIs inflate a
     * grid into the context menu root.
     */
    private void showInventory() {
        Provider.playInterfaceSound(this, R.raw.interface_weapon_wheel_shown);

        if (Build.VERSION.SDK_INT >= 11) {
            if (_inventoryAdapter == null) {
                Inventory inventory = mGLView.getInventory();

                _inventoryAdapter = new InventoryAdapter2(this,
                        R.layout.inventory_item_new,
                        R.layout.inventory_item_special_new, inventory, _rootView);

                // set listener for when inventory selected
                _inventoryAdapter.setOnItemClickListener(inventoryItemClick);
            }

            _inventoryAdapter.show(mGLView.getActiveShipDef());
        } else {
            // The grid is built only when none is attached; hideInventory removes it and clears
            // _inventoryRoot, so the next call inflates a fresh one.
            if (_inventoryRoot == null) {
                Inventory inventory = mGLView.getInventory();
                _inventoryRoot = getLayoutInflater().inflate(
                        R.layout.inventory, null);
                contextMenuRoot.addView(_inventoryRoot);
                GridView gvInventory = (GridView) _inventoryRoot
                        .findViewById(R.id.gvInventory);
                InventoryAdapter itemAdapter = new InventoryAdapter(this,
                        R.layout.inventory_item, inventory,
                        mGLView.getActiveShipDef());
                itemAdapter
                        .setOnItemClickListener(inventoryItemClick);
                gvInventory.setAdapter(itemAdapter);
            }
        }
    }

    /**
     * Closes whichever menu form exists and always plays the hide sound.
     */
    private void hideInventory() {
        Provider.playInterfaceSound(this, R.raw.interface_weapon_wheel_hidden);

        if (Build.VERSION.SDK_INT >= 11 && _inventoryAdapter != null) {
            _inventoryAdapter.hide();
        } else {
            contextMenuRoot.removeView(_inventoryRoot);
            _inventoryRoot = null;
        }
    }

    /**
     * Shows the lowest-order unseen tutorial message for a trigger. Its OK button calls this
     * method again, so all such messages appear one after another. For the "fire" trigger the game
     * is paused before each message and resumed on each OK.
     */
    protected void showMessages(final String when) {

        TutorialMessage message = getNextTutorialMessage(when);

        if (message != null) {
            // With two "fire" messages the game is paused, message one shows, OK pauses again and
            // shows message two, then a resume follows; OK on message two finds nothing more and
            // resumes again.
            if (when.equals("fire")) {
                mGLView.pauseGame();
            }
            PosteroAlertBuilder quitDialogue = new PosteroAlertBuilder(this, _rootView);
            quitDialogue.setTitle(message.title);
            quitDialogue.setMessage(message.message);
            quitDialogue.setPositiveButton(getString(android.R.string.ok),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            showMessages(when);
                            if (when.equals("fire")) {
                                mGLView.resumeGame();
                            }
                        }
                    });

            if (message.image_resource_id > 0) {
                quitDialogue.setImageResource(message.image_resource_id);
                quitDialogue.setWidthRatio(0.6f);
            } else {
                quitDialogue.setWidthRatio(0.6f);
            }

            // Marked seen before showing, so the chained call from OK picks the next message
            // instead of this one.
            message.seen = true;
            quitDialogue.setIsTutorial(true);
            quitDialogue.show();
        }
    }

    /**
     * Returns the unseen message for the trigger with the smallest order, or null. Because the
     * test is strictly greater, a tie keeps the first one in list order.
     */
    private TutorialMessage getNextTutorialMessage(String when) {

        TutorialMessage message = null;

        if (levelDef.tutorialMessages != null) {
            for (TutorialMessage m : levelDef.tutorialMessages) {
                if (m.when.equals(when) && !m.seen) {
                    if (message == null || message.order > m.order) {
                        message = m;
                    }
                }
            }
        }

        return message;
    }

    /**
     * ensures the ship hud matches the current game state
     */
    protected void refreshShipStatus(GamePlayer playerTemp) {
        // The most recently activated special. Its matching defence or special icon gets a 500 ms
        // pop-in animation.
        WeaponType specialSpawned = mGLView.lastActivatedSpecial();

        // The defence icon is hidden when another player's ship has the jammer augment. The later
        // checks show no specials or augments for a missing player or active ship.
        if (playerTemp != null
                && playerTemp.activeShip != null
                && playerTemp.activeShip.getDefence() != null
                && !(playerTemp.activeShip.getShipDef().getAugmentJammer() && playerTemp
                .getID() != Provider.getPlayerID(this))) {
            WeaponType defenceType = Inventory
                    .getWeaponType(playerTemp.activeShip.getDefence());
            ivActiveDefence.setImageResource(Inventory
                    .GetWeaponDrawable(defenceType));

            if (specialSpawned != null && defenceType == specialSpawned) {
                Animation a = AnimationUtils.loadAnimation(this, R.anim.pop_in);
                a.setDuration(500);
                ivActiveDefence.startAnimation(a);
            }

            rlActiveDefence.setVisibility(View.VISIBLE);
        } else {
            rlActiveDefence.setVisibility(View.GONE);
        }

        // The special and augment rows are cleared and rebuilt on every call, so nothing from an
        // earlier player or ship remains.
        llSpecials.removeAllViews();

        if (playerTemp != null && playerTemp.activeShip != null
                && !(playerTemp.activeShip.getShipDef().getAugmentJammer() && playerTemp
                .getID() != Provider.getPlayerID(this))) {
            for (WeaponType type : mGLView.getActiveSpecials()) {
                addSpecialIcon(type, specialSpawned);
            }
        }

        llAugments.removeAllViews();

        // Under the jammer, a ship not owned by the local player shows only the jammer augment;
        // otherwise every active augment of the view is listed.
        if (playerTemp != null && playerTemp.activeShip != null
                && playerTemp.activeShip.getShipDef().getAugmentJammer()
                && playerTemp.getID() != Provider.getPlayerID(this)) {
            addAugmentIcon(Augment.AugmentType.jammer);
        } else if (playerTemp != null && playerTemp.activeShip != null) {
            for (Augment.AugmentType type : mGLView.getActiveAugments()) {
                addAugmentIcon(type);
            }
        }
    }

    /**
     * Builds one special icon: a 50 dp hex background with 12 dp padding on each side, leaving 26
     * dp for the image. It pops in when it matches the newly activated special.
     */
    private void addSpecialIcon(WeaponType type, WeaponType specialSpawned) {
        ImageView iv = new ImageView(this);
        int iconSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                        .getDisplayMetrics());
        int iconPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
                        .getDisplayMetrics());
        iv.setLayoutParams(new LinearLayout.LayoutParams(iconSize,
                iconSize));
        iv.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        iv.setBackgroundResource(R.drawable.ui_hex_small);
        iv.setImageResource(Inventory.GetWeaponDrawable(type));

        if (specialSpawned != null && type == specialSpawned) {
            Animation a = AnimationUtils.loadAnimation(this, R.anim.pop_in);
            a.setDuration(500);
            iv.startAnimation(a);
        }

        llSpecials.addView(iv);
    }

    /**
     * Same sizing as the special icons, with the augment's drawable and no animation.
     */
    private void addAugmentIcon(Augment.AugmentType type) {
        ImageView iv = new ImageView(this);
        int iconSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                        .getDisplayMetrics());
        int iconPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
                        .getDisplayMetrics());
        iv.setLayoutParams(new LinearLayout.LayoutParams(iconSize,
                iconSize));
        iv.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        iv.setBackgroundResource(R.drawable.ui_hex_small);
        iv.setImageResource(Augment.getAugmentDrawable(type));
        llAugments.addView(iv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Only hides the panel; the details view stays attached for reuse on the next tap.
     */
    private void closeShipDetails() {
        rlShipDetails.setVisibility(View.GONE);
    }

    /**
     * Back closes the topmost layer first: ship details, then the inventory, then it toggles the
     * pause menu, resuming the game when closing it.
     */
    @Override
    public void onBackPressed() {
        if (rlShipDetails.getVisibility() == View.VISIBLE) {
            closeShipDetails();
        } else if (_inventoryRoot != null
                || (_inventoryAdapter != null && _inventoryAdapter
                .getVisible())) {
            hideInventory();
        } else {
            if (!_blnPauseMenuVisible) {
                showPauseMenu();
            } else {
                _pauseMenuAlert.hide();
                mGLView.resumeGame();
                _blnPauseMenuVisible = false;
            }
        }
    }

    /**
     * Pauses the game and shows the pause dialog. The dialog is built once, but its surrender
     * button is set again on each call, because whether surrender is allowed can change between
     * pauses.
     */
    private void showPauseMenu() {
        _blnPauseMenuVisible = true;
        mGLView.pauseGame();

        if (_pauseMenuAlert == null) {
            _pauseMenuAlert = new PosteroAlertBuilder(
                    this, _rootView);
            _pauseMenuAlert.setTitle(getString(R.string.game_paused));

            _pauseMenuAlert.setPositiveButton(getString(R.string.resume),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            mGLView.resumeGame();
                            _blnPauseMenuVisible = false;
                        }
                    });

            _pauseMenuAlert.setImageResource(R.drawable.paused);
        }

        boolean blnVisible = false;

        // Missions and games with no multiplayer data may always surrender.
        if (levelDef._isMission || _multiplayers == null) {
            blnVisible = true;
        } else if (blnMidTurn
                && mGLView.getTouchMode() != MyRenderer.TouchMode.replay
                && mGLView.getPlayers().size() > 0
                && mGLView.getActivePlayer().ships.size() > 0) {
            // online games only allow surrender during a live turn with ships left
            blnVisible = true;
        }

        // Passing null removes the negative button, so surrender is not offered on this showing.
        if (!blnVisible) {
            _pauseMenuAlert.setNegativeButton(null, null);
        } else {
            _pauseMenuAlert.setNegativeButton(
                    getString(R.string.surrender),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            pauseMenuSurrender();
                            _blnPauseMenuVisible = false;
                        }
                    });
        }

        _pauseMenuAlert.show();
    }

    /**
     * Surrender just closes the activity here; a subclass can override it to do more.
     */
    protected void pauseMenuSurrender() {
        finish();
    }

    // end turn
    // ////////////////////////
    @Override
    public void onTurnOver(GamePlayer gamePlayer, boolean staleMate) {

        // Ends the live turn for the pause menu before the UI work is posted. alertPlayer keeps
        // the player for the runnable below.
        blnMidTurn = false;

        Log.d("onTurnOver", "turn over");
        alertPlayer = gamePlayer;

        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLook(true);

                // Dropping the adapter makes the next showInventory build a new one from the
                // inventory current at that time.
                if (_inventoryAdapter != null) {
                    _inventoryAdapter = null;
                }

                llWarning.setVisibility(View.GONE);
                txtWarningText.clearAnimation();
                txtWarningText.setLayerType(View.LAYER_TYPE_NONE, null);
                // Restores the animator frame delay changed by the out-of-bounds warning.
                ValueAnimator.setFrameDelay(17);

                refreshShipStatus(alertPlayer);

                strPreAlertMessage = null;

                weaponFired = false;

                // special messages for bad junk
                for (TurnEndReason reason : reasonsTurnEnd) {
                    // The last mapped reason wins. For ShipHit then FriendlyShipCrashed the
                    // message is ship crashed; ShipHit alone has no case here and gives the
                    // default all-done message.
                    if (reason != null) {
                        switch (reason) {
                            case EnemyShipCrashed:
                                strPreAlertMessage = getString(R.string.ship_destroyed);
                                break;
                            case EnemyShipDestroyedByRamming:
                                strPreAlertMessage = getString(R.string.ship_destroyed);
                                break;
                            case FriendlyShipCrashed:
                                strPreAlertMessage = getString(R.string.ship_crashed);
                                break;
                            case EnemyShipDestroyed:
                                strPreAlertMessage = getString(R.string.ship_destroyed);
                                break;
                            case FriendlyShipDestroyed:
                                strPreAlertMessage = getString(R.string.ship_destroyed);
                                break;
                            case ShipLost:
                                strPreAlertMessage = getString(R.string.ship_lost);
                                break;
                        }
                    }
                }

                String strTurnEndMessage = strPreAlertMessage;

                if (strTurnEndMessage == null) {
                    strTurnEndMessage = getString(R.string.all_done);
                }

                mGLView.LogGameConsole(String.format(getString(R.string.console_item_turnended),
                        strTurnEndMessage));
                // The HUD weapon becomes the weapon this player had selected, and its image is
                // updated below.
                currentWeapon = alertPlayer.selectedWeaponType;

                btnSkip.setVisibility(View.GONE);
                glassPlane.setVisibility(View.VISIBLE);
                btnFire.setVisibility(View.GONE);

                ivSelectedWeapon.setImageResource(Inventory
                        .GetWeaponDrawable(currentWeapon));
            }
        });

    }

    /**
     * Unless the game ended by disconnect, it logs the winner's name with the shoot-time-over
     * console string, or the game-drawn text when there is no winner.
     */
    @Override
    public void onGameOver(final GamePlayer gamePlayer, boolean disconnect, boolean draw) {
        if (!disconnect) {
            mGLView.LogGameConsole(String.format(
                    getString(R.string.console_item_shoottime_over),
                    gamePlayer != null ? gamePlayer.name : getString(R.string.game_drawn)));
        }

    }

    /**
     * Uses "?" when no player is active.
     */
    @Override
    public void onTargetDestroyed() {
        GamePlayer player = mGLView.getActivePlayer();
        String strPlayerName = "?";

        if (player != null) {
            strPlayerName = player.name;
        }

        mGLView.LogGameConsole(String.format(
                getString(R.string.console_item_targetdestroyed),
                strPlayerName));
    }

    /**
     * Adds a bracketed console line on the UI thread through the list view's queue and schedules
     * its removal three seconds later.
     */
    @Override
    public void onConsoleMessage(final String message) {
        lvConsole.post(new Runnable() {
            @Override
            public void run() {
                consoleMessages.add("[-- " + message + " --]");
                _consoleAdapter.notifyDataSetChanged();
            }
        });
        // The three second delay starts now, not when the line is added, and each message removes
        // whichever line is oldest at that time.
        purgeTopConsoleMessage.sendEmptyMessageDelayed(0, 3000);
    }
}
