/*
 * Lets a player set up a multiplayer or offline game: pick a map (generated, a bundled XML level,
 * a saved map or a downloaded community map), a game mode, a power-up level and players, then
 * choose fleets and either send the game to the server or launch it on the device. The Level held
 * in levelDef is the state everything shares. Map choices replace it, generateClick and
 * generatePlayers rebuild its planets and spawn points, and applyGameModes writes mode, power-ups
 * and inventory onto it just before it leaves the screen. Network and parsing work runs on plain
 * threads, and the results come back to the main thread through the Handler fields. Fleets are
 * chosen in SpacePort through selectGameShips and onActivityResult, which then lead to
 * sendGameInit or startOfflineGame.
 */
package fenvetix.postero;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import fenvetix.postero.drawable.NebulaProcedural;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.PlayerDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.Vector3D;

/**
 * Pick lists and the map browser are overlay views added to rlRoot rather than real dialogs. The
 * MapsFragment instances live inside those overlays, so the class implements their interaction
 * callback, which it leaves empty.
 */
public class CreateGameMultiplayerActivity extends FragmentActivity implements MapsFragment.OnFragmentInteractionListener {
    private Spinner spLevel, spNumPlayers, spShipPlacement;
    private LinearLayout llPlanetConfig, llGameMode, llMapSize, llNumShips, llNebulosity, llPreview;
    private LinearLayout llMap, llPowerUps, btnModePro, btnModeNormal, btnModeCarnage, llMapGeneratory, llNumPlayers, llMultiPlayers;
    private TextView txtNumPlanets, txtNumShips, txtNebulosity, txtPowerupMode, txtGameMode, txtMapSize, txtLevel;
    private Button btnGenerate, btnAddPlayer, btnCancel, btnInitGame, btnSelectShips, btnViewTopMaps, btnViewLatestMaps;
    /**
     * Fleet JSON returned by SpacePort for the latest selection. Online it goes to
     * Provider.initGame. Offline each one is appended to _offlineShipCollections, and its length
     * is compared with the ships-per-player choice to re-enable btnInitGame.
     */
    private JSONArray _playerShips;
    private RelativeLayout rlSelectGameMode, rlRoot;
    /**
     * The overlay currently attached to rlRoot. Each picker replaces it, item clicks remove it,
     * and onKeyDown removes it on back when its parent is still rlRoot.
     */
    private View selector;
    /**
     * levelID is -1 for a generated map, a bundled XML resource id after an official map is
     * picked, and 0 after useCommunityMap. It starts at 0 because onCreate does not set it. -1
     * allows up to 4 players and regenerates spawns as players change; any other value requires
     * exactly levelDef.players.size() players.
     */
    private int levelID, newGameID;
    private int numPlanets;
    private Spinner spAllPlayers;
    private Level levelDef;
    /**
     * One of "none", "some" or "many", read by applyGameModes. It starts at "some", and pro mode
     * forces "none".
     */
    private String powerupMode = "some", registrationId;
    /**
     * Stays null until setGameMode runs. applyGameModes copies it into levelDef, and any value
     * other than pro or carnage (null included) gets the normal inventory.
     */
    private Level.GameMode gameMode;
    private List<String> lstNumPlanets, lstPowerUps, lstMapSizes, lstNumShips, lstNebulosity;
    private ArrayList<Integer> levelResourceIDs;
    private ArrayList<String> levelNames;
    private MapsFragment my_maps_fragment, community_maps_fragment, community_maps_latest_fragment;
    private ProgressDialog pd;
    private MapPreviewGLSurfaceView mGLView;
    private GridView gvWeapons;
    private WeaponAdapter _weaponAdapter;
    /**
     * arrPlayers holds the candidates shown in lstFriends. arrSelectedPlayers holds the game's
     * players in order, and its first entry is the local human with canRemove false.
     * startOfflineGame maps index i of this list onto levelDef.players.get(i), so the order
     * matters.
     */
    ArrayList<JSONObject> arrPlayers, arrSelectedPlayers;
    private ListView lstFriends, lstSelectedPlayers;
    private FriendAdapter friendsAdapter;
    private SelectedPlayerAdapter sp;
    PosteroAlertBuilder paExit;
    JSONArray jaFriends;
    /**
     * Request codes that tell onActivityResult whether a result came from SpacePort (SELECT_SHIPS)
     * or from FindPlayerActivity (FIND_PLAYER).
     */
    private static final int FIND_PLAYER = 2, SELECT_SHIPS = 1;
    public static final String PROPERTY_REG_ID = "registration_id";

    final int maxPlayers = 4;
    final int maxPlanets = 5;
    final int maxShips = 3;
    final int minMinPlanetSize = 1;
    final int maxMinPlanetSize = 3;
    final int minMaxPlanetSize = 3;
    final int maxMaxPlanetSize = 6;
    final int minMaxPowerUps = 1;
    final int maxMaxPowerUps = 4;
    final int minMinSpawn = 10;
    final int maxMinSpawn = 20;
    final int minMaxSpawn = 21;
    final int maxMaxSpawn = 40;
    /**
     * Half-extents of a generated map. Planets are clamped to about plus or minus these values,
     * and ships must fit inside them. The map-size picker sets 12 by 7 for Normal and 16 by 10 for
     * Large, and generateClick copies them into levelDef.
     */
    private float maxX = 12, maxY = 7;
    /**
     * Set by the map-source buttons so that savedMapClick knows which fragment's list a clicked
     * position belongs to, and onKeyDown knows which fragment to remove.
     */
    private boolean _blnMyMaps, _blnLatestMaps;

    /**
     * Mean player fleet power worked out in gotMinPower from the selected players' shipPowers.
     */
    private int _averagePower = 0;
    /**
     * Set first from Provider.getPlayerMaxFleetPower, then lowered by gotMinPower to the weakest
     * positive player fleet. It caps fleet power in SpacePort (times 1.07) and is sent with
     * initGame.
     */
    private int _minMaxPower = 0;

    /**
     * Maps a playerID to the add-friend button showing a progress icon, so friendAdded can find
     * that button and restore its icon when the request finishes.
     */
    private ConcurrentHashMap<Integer,View> addingFriends = new ConcurrentHashMap<Integer,View>();

    private boolean _offlineMode = false;

    /**
     * Spawn-zone data written by generatePlayers and handed to the preview. sendGameInit stores
     * both into levelDef. Fixed maps reset both to null, so their preview and game carry no
     * generated zone.
     */
    Float _startAngle, _minSpawnFromCentreDist;
    /**
     * Id from the intent's mapID extra, passed to initGame. It stays 0 when the screen was not
     * opened for a shared map.
     */
    private int _sharedMapID;
    /**
     * Id of the community map last clicked. downloadCommunityMap does nothing unless it is greater
     * than 0.
     */
    private int _downloadMapID;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A Bundle cannot hold a JSONObject, so each selected player is saved as its JSON text and
        // the level as XML through toXMLString. onRestoreInstanceState parses both back.
        ArrayList<String> strings = new ArrayList<String>();
        for (JSONObject o: arrSelectedPlayers) {
            strings.add(o.toString());
        }
        outState.putStringArrayList("arrSelectedPlayers", strings);
        outState.putString("levelDef", levelDef.toXMLString(this));
        outState.putInt("levelID", levelID);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Restores players, then level, then levelID, all inside one try. A JSONException while
        // parsing a player stops the restore there, which leaves arrSelectedPlayers partly filled
        // and levelDef and levelID as onCreate set them.
        try {
            if (savedInstanceState.containsKey("arrSelectedPlayers")) {
                ArrayList<String> strings = savedInstanceState.getStringArrayList("arrSelectedPlayers");
                arrSelectedPlayers = new ArrayList<JSONObject>();
                for (String s: strings) {
                    arrSelectedPlayers.add(new JSONObject(s));
                }
            }

            if (savedInstanceState.containsKey("levelDef")) {
                levelDef = Level.fromXML(savedInstanceState.getString("levelDef"), this);
            }

            if (savedInstanceState.containsKey("levelID")) {
                levelID = savedInstanceState.getInt("levelID");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.hideSystemUI(this);
        setContentView(R.layout.activity_create_game_multiplayer);

        // Offline mode is picked only by the "offline" extra. It decides the candidate list, the
        // label text, whether the add-player button is shown and how fleets are gathered later.
        if (getIntent().getBooleanExtra("offline", false)) {
            _offlineMode = true;
        }

        // The stored registration id is passed to Provider.initGame. When none is stored, the
        // empty default is sent.
        SharedPreferences prefs = getSharedPreferences("Startup", Context.MODE_PRIVATE);
        registrationId = prefs.getString(PROPERTY_REG_ID, "");

        // The starting map comes from the levelID extra and falls back to level1 when that extra
        // is missing or 0. Only levelDef is built here; the levelID field is left at its default.
        int resourceID = R.xml.level1;
        if (getIntent().hasExtra("levelID")) {
            resourceID = getIntent().getIntExtra("levelID", 0);
            if (resourceID == 0) {
                resourceID = R.xml.level1;
            }
        }

        levelDef = new Level(getResources().getXml(resourceID), getApplicationContext());

        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        spLevel = (Spinner) findViewById(R.id.spLevel);
        llPlanetConfig = (LinearLayout) findViewById(R.id.llPlanetConfig);
        llGameMode = (LinearLayout) findViewById(R.id.llGameMode);
        llMapSize = (LinearLayout) findViewById(R.id.llMapSize);
        llNumShips = (LinearLayout) findViewById(R.id.llNumShips);
        llNebulosity = (LinearLayout) findViewById(R.id.llNebulosity);
        llPowerUps = (LinearLayout) findViewById(R.id.llPowerUps);
        spNumPlayers = (Spinner) findViewById(R.id.spNumPlayers);
        spShipPlacement = (Spinner) findViewById(R.id.spShipPlacement);
        btnGenerate = (Button) findViewById(R.id.btnGenerate);
        btnAddPlayer = (Button) findViewById(R.id.btnAddPlayer);
        btnInitGame = (Button) findViewById(R.id.btnInitGame);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        llPreview = (LinearLayout) findViewById(R.id.llPreview);
        btnSelectShips = (Button) findViewById(R.id.btnSelectShips);
        txtLevel = (TextView) findViewById(R.id.txtLevel);
        txtNumPlanets = (TextView) findViewById(R.id.txtNumPlanets);
        txtNumShips = (TextView) findViewById(R.id.txtNumShips);
        txtNebulosity = (TextView) findViewById(R.id.txtNebulosity);
        txtPowerupMode = (TextView) findViewById(R.id.txtPowerupMode);
        txtGameMode = (TextView) findViewById(R.id.txtGameMode);
        txtMapSize = (TextView) findViewById(R.id.txtMapSize);
        llMap = (LinearLayout) findViewById(R.id.llMap);
        llGameMode = (LinearLayout) findViewById(R.id.llGameMode);
        lstFriends = (ListView) findViewById(R.id.lstFriends);
        gvWeapons = (GridView) findViewById(R.id.gvWeapons);
        rlSelectGameMode = (RelativeLayout) findViewById(R.id.rlSelectGameMode);
        btnModePro = (LinearLayout) findViewById(R.id.btnModePro);
        btnModeNormal = (LinearLayout) findViewById(R.id.btnModeNormal);
        btnModeCarnage = (LinearLayout) findViewById(R.id.btnModeCarnage);
        spNumPlayers = (Spinner) findViewById(R.id.spNumPlayers);
        llMapGeneratory = (LinearLayout) findViewById(R.id.llMapGeneratory);
        llNumPlayers = (LinearLayout) findViewById(R.id.llNumPlayers);
        llMultiPlayers = (LinearLayout) findViewById(R.id.llMultiPlayers);

        TextView lblLabel8 = (TextView)findViewById(R.id.txtLabel8);
        // Offline the candidates are a fixed local list, so the button that searches for online
        // players is hidden and the label reads as adding players.
        if (_offlineMode) {
            lblLabel8.setText(getString(R.string.add_players));
            btnAddPlayer.setVisibility(View.GONE);
        } else {
            lblLabel8.setText(getString(R.string.friends));
            btnAddPlayer.setVisibility(View.VISIBLE);
        }

        List<String> lstPlayers = new ArrayList<String>();
        for(int i=2; i<=4; i++) lstPlayers.add(String.valueOf(i));

        SimpleArrayAdapter adapter = new SimpleArrayAdapter(this,
                android.R.layout.simple_spinner_item, lstPlayers, Provider.getFont(getApplicationContext()), R.color.screen_text);

        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spNumPlayers.setAdapter(adapter);
        spNumPlayers.setSelection(0); //2 players

        // Generator controls start disabled and hidden. The "Generated" choice in the map dialog
        // enables them, and fixed maps disable them again.
        llGameMode.setEnabled(true);
        btnGenerate.setEnabled(false);
        btnGenerate.setVisibility(View.GONE);
        llMapGeneratory.setVisibility(View.GONE);
        llPlanetConfig.setEnabled(false);
        llMapSize.setEnabled(false);
        txtNebulosity.setEnabled(false);

        // The refresh icon is drawn at a fifth of its intrinsic size, because setCompoundDrawables
        // uses the bounds set here. For example, a 100 by 60 icon is drawn at 20 by 12.
        ScaleDrawable sd = new ScaleDrawable(getResources().getDrawable(R.drawable.button_icon_refresh), 0, 1, 1);
        Drawable drawable = sd.getDrawable();
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*0.2), (int)(drawable.getIntrinsicHeight()*0.2));
        btnGenerate.setCompoundDrawables(null, null, drawable, null);

        levelResourceIDs = new ArrayList<Integer>();
        levelNames = new ArrayList<String>();

        // levelResourceIDs and levelNames are parallel lists. The official-map list shows
        // levelNames and then reads both lists at the clicked position, so entries must be added
        // in pairs.
        levelResourceIDs.add(R.xml.level1); levelNames.add("Map 1 (2 player)");
        levelResourceIDs.add(R.xml.level2); levelNames.add("Map 2 (2 player)");
        levelResourceIDs.add(R.xml.level3); levelNames.add("Map 3 (2 player)");
        levelResourceIDs.add(R.xml.level4); levelNames.add("Map 4 (2 player)");
        levelResourceIDs.add(R.xml.level5); levelNames.add("Map 5 (2 player)");
        levelResourceIDs.add(R.xml.level6); levelNames.add("Map 6 (2 player)");
        levelResourceIDs.add(R.xml.level7); levelNames.add("Map 7 (3 player)");
        levelResourceIDs.add(R.xml.level8); levelNames.add("Map 8 (2 player)");

        // The ships-per-player label mirrors the first player of the current map. gotMinPower and
        // selectGameShips also read the ship count from player 0.
        txtNumShips.setText(String.valueOf(levelDef.players.get(0).ships.size()));
        llNumShips.setEnabled(false);

        // The first call creates the GL preview and adds it to llPreview; later calls only swap
        // the level shown. It also rebuilds the weapon grid.
        displayPreview();

        // The three map fragments are created once and reused each time their dialog opens. The
        // community fragments route item clicks to savedMapClick here; the my-maps fragment gets
        // it when its dialog is shown.
        my_maps_fragment = new MapsFragment();
        my_maps_fragment.setMode(MapsFragment.MapsMode.MyMaps);
        my_maps_fragment.setRootView(rlRoot);

        community_maps_fragment = new MapsFragment();
        community_maps_fragment.setMode(MapsFragment.MapsMode.CommunityMaps);
        community_maps_fragment.setRootView(rlRoot);
        community_maps_fragment.overrideOnItemClickListener(savedMapClick);

        community_maps_latest_fragment = new MapsFragment();
        community_maps_latest_fragment.setMode(MapsFragment.MapsMode.CommunityMapsLatest);
        community_maps_latest_fragment.setRootView(rlRoot);
        community_maps_latest_fragment.overrideOnItemClickListener(savedMapClick);

        llMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                LayoutInflater inflater = getLayoutInflater();
                // The map-source chooser is an overlay inflated into rlRoot. Each of its four
                // buttons removes it before showing the next view, so only one overlay is attached
                // at a time.
                selector = inflater.inflate(R.layout.dialog_select_map_type, rlRoot,false);
                Button btnGenerated = (Button) selector.findViewById(R.id.btnGenerated);
                Button btnOfficial = (Button) selector.findViewById(R.id.btnOfficial);
                Button btnMyMaps = (Button) selector.findViewById(R.id.btnMyMaps);
                Button btnCommunityMaps = (Button) selector.findViewById(R.id.btnCommunityMaps);

                btnGenerated.setTypeface(Provider.getFont(CreateGameMultiplayerActivity.this));
                btnOfficial.setTypeface(Provider.getFont(CreateGameMultiplayerActivity.this));
                btnMyMaps.setTypeface(Provider.getFont(CreateGameMultiplayerActivity.this));
                btnCommunityMaps.setTypeface(Provider.getFont(CreateGameMultiplayerActivity.this));

                btnGenerated.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                        // Marking levelID as -1 switches player limits and regeneration to
                        // generated-map rules. The map controls are enabled, and generateClick
                        // then builds a fresh map straight away so the preview never shows the
                        // previous fixed map under generated settings.
                        levelID = -1;
                        rlRoot.removeView(selector);

                        llPlanetConfig.setEnabled(true);
                        btnGenerate.setEnabled(true);
                        btnGenerate.setVisibility(View.VISIBLE);
                        llMapGeneratory.setVisibility(View.VISIBLE);
                        llNumShips.setEnabled(true);
                        llMapSize.setEnabled(true);
                        txtNebulosity.setEnabled(true);
                        txtLevel.setText(getString(R.string.generated));
                        spNumPlayers.setEnabled(true);

                        generateClick.onClick(btnGenerate);
                    }
                });

                btnOfficial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                        rlRoot.removeView(selector);
                        LayoutInflater inflater = getLayoutInflater();
                        // The chooser is replaced by a list of the bundled maps. Its click handler
                        // rebuilds levelDef from the matching XML resource.
                        selector = inflater.inflate(R.layout.dialog_list_select, (ViewGroup) rlRoot, false);
                        ListView lstItems = (ListView) selector.findViewById(R.id.lstItems);
                        TextView txtTitle = (TextView) selector.findViewById(R.id.txtTitle);

                        SimpleArrayAdapter adapter = new SimpleArrayAdapter(CreateGameMultiplayerActivity.this,
                                android.R.layout.simple_spinner_dropdown_item, levelNames,
                                Provider.getFont(CreateGameMultiplayerActivity.this), R.color.screen_text);

                        lstItems.setAdapter(adapter);

                        lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);
                                // For an official map, levelID holds the XML resource id itself.
                                // Because that value is neither -1 nor 0, fixed-map rules apply
                                // from here on.
                                levelID = levelResourceIDs.get(position);
                                txtLevel.setText(levelNames.get(position));
                                llNumShips.setEnabled(false);
                                rlRoot.removeView(selector);

                                llPlanetConfig.setEnabled(false);
                                btnGenerate.setEnabled(false);
                                btnGenerate.setVisibility(View.GONE);
                                llMapGeneratory.setVisibility(View.GONE);
                                llMapSize.setEnabled(false);

                                // A fresh Level replaces the whole definition, so an inventory set
                                // earlier by setGameMode is lost here. applyGameModes sets it
                                // again in gotMinPower and sendGameInit before the level is used.
                                levelDef = new Level(getResources().getXml(levelID), getApplicationContext());
                                txtNumShips.setText(String.valueOf(levelDef.players.get(0).ships.size()));

                                // The map's nebulosity level (0, 1 or 2) is shown as a label. Any
                                // other value shows as none. generatePlayers maps these labels
                                // back to levels only for generated maps.
                                switch (levelDef.emissionNebulosityLevel) {
                                    case 0:
                                        txtNebulosity.setText(getString(R.string.none));
                                        break;
                                    case 1:
                                        txtNebulosity.setText(getString(R.string.some));
                                        break;
                                    case 2:
                                        txtNebulosity.setText(getString(R.string.lots));
                                        break;
                                    default:
                                        txtNebulosity.setText(getString(R.string.none));
                                        break;
                                }

                                _startAngle = null;
                                _minSpawnFromCentreDist = null;

                                // The player spinner is set to the map's fixed count and locked. A
                                // 2-player map selects index 0.
                                spNumPlayers.setSelection(levelDef.players.size() - 2); //Index 0 is 2 players
                                spNumPlayers.setEnabled(false);

                                displayPreview();
                            }
                        });
                        rlRoot.addView(selector);
                        txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
                        txtLevel.setTypeface(Provider.getFont(getApplicationContext()));
                    }
                });

                btnMyMaps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                        // _blnMyMaps tells savedMapClick to read the clicked map from
                        // my_maps_fragment, and tells onKeyDown to remove that fragment on back.
                        _blnMyMaps = true;
                        _blnLatestMaps = false;
                        rlRoot.removeView(selector);
                        LayoutInflater inflater = getLayoutInflater();
                        selector = inflater.inflate(R.layout.dialog_for_fragment, rlRoot, false);
                        TextView txtTitle = (TextView) selector.findViewById(R.id.txtTitle);

                        // The fragment is given the new dialog's root and placed into that
                        // dialog's container. The container belongs to the selector inflated just
                        // above.
                        my_maps_fragment.setRootView((ViewGroup)selector.findViewById(R.id.root));
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, my_maps_fragment).commit();
                        txtTitle.setText(R.string.my_maps);

                        rlRoot.addView(selector);
                        my_maps_fragment.overrideOnItemClickListener(savedMapClick);
                        txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
                        txtLevel.setTypeface(Provider.getFont(getApplicationContext()));
                    }
                });

                btnCommunityMaps.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                        _blnMyMaps = false;
                        rlRoot.removeView(selector);
                        LayoutInflater inflater = getLayoutInflater();
                        selector = inflater.inflate(R.layout.dialog_for_fragment_community_maps, rlRoot, false);

                        TextView txtTitle = (TextView) selector.findViewById(R.id.txtTitle);
                        // The community dialog has two tabs: top maps, shown by default, and
                        // latest maps. Each tab swaps the fragment in R.id.container and sets
                        // _blnLatestMaps so savedMapClick reads from the right fragment.
                        btnViewTopMaps = (Button) selector.findViewById(R.id.btnViewTop);
                        btnViewLatestMaps = (Button) selector.findViewById(R.id.btnViewLatest);

                        community_maps_fragment.setRootView((ViewGroup)selector.findViewById(R.id.root));
                        community_maps_latest_fragment.setRootView((ViewGroup)selector.findViewById(R.id.root));

                        btnViewTopMaps.setSelected(true);
                        btnViewTopMaps.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                                _blnLatestMaps = false;
                                btnViewTopMaps.setSelected(true);
                                btnViewLatestMaps.setSelected(false);
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, community_maps_fragment).commit();
                            }
                        });

                        btnViewLatestMaps.setSelected(false);
                        btnViewLatestMaps.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                                _blnLatestMaps = true;
                                btnViewLatestMaps.setSelected(true);
                                btnViewTopMaps.setSelected(false);
                                getSupportFragmentManager().beginTransaction().replace(R.id.container, community_maps_latest_fragment).commit();
                            }
                        });

                        // Every opening of the community dialog resets to the top-maps tab, so the
                        // flag and the fragment shown agree.
                        _blnLatestMaps = false;
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, community_maps_fragment).commit();
                        txtTitle.setText(R.string.community_maps);

                        rlRoot.addView(selector);

                        txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
                        txtLevel.setTypeface(Provider.getFont(getApplicationContext()));
                        btnViewTopMaps.setTypeface(Provider.getFont(getApplicationContext()));
                        btnViewLatestMaps.setTypeface(Provider.getFont(getApplicationContext()));
                    }
                });

                // The chooser built above becomes the active overlay. The clicked button's handler
                // replaces it.
                rlRoot.addView(selector);
            }
        });

        lstNumPlanets = new ArrayList<String>();
        // Labels 1 to 5. generateClick parses the chosen label back to an int as the number of
        // planets to try to place.
        for(int i=1; i<=5; i++) lstNumPlanets.add(String.valueOf(i));

        llPlanetConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                LayoutInflater inflater = getLayoutInflater();
                selector = inflater.inflate(R.layout.dialog_list_select, rlRoot, false);
                ListView lstItems = (ListView) selector.findViewById(R.id.lstItems);
                TextView txtTitle = (TextView) selector.findViewById(R.id.txtTitle);
                txtTitle.setText(getString(R.string.max_number_of_planets));

                SimpleArrayAdapter adapter = new SimpleArrayAdapter(CreateGameMultiplayerActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, lstNumPlanets,
                        Provider.getFont(getApplicationContext()), R.color.screen_text);

                lstItems.setAdapter(adapter);

                lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only the label changes here. The planet count takes effect the next time
                        // generateClick runs.
                        txtNumPlanets.setText(lstNumPlanets.get(position));
                        rlRoot.removeView(selector);
                    }
                });
                rlRoot.addView(selector);
                txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
                txtLevel.setTypeface(Provider.getFont(getApplicationContext()));
            }
        });

        lstPowerUps = new ArrayList<String>();
        // The labels are localized strings. The click handler maps them back to the fixed keys
        // "none", "some" and "many" that applyGameModes expects.
        lstPowerUps.add(getString(R.string.none));
        lstPowerUps.add(getString(R.string.some));
        lstPowerUps.add(getString(R.string.many));

        llPowerUps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                LayoutInflater inflater = getLayoutInflater();
                selector = inflater.inflate(R.layout.dialog_list_select, rlRoot, false);
                ListView lstItems = (ListView) selector.findViewById(R.id.lstItems);
                TextView txtTitle = (TextView) selector.findViewById(R.id.txtTitle);
                txtTitle.setText(getString(R.string.power_ups));

                SimpleArrayAdapter adapter = new SimpleArrayAdapter(CreateGameMultiplayerActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, lstPowerUps,
                        Provider.getFont(getApplicationContext()), R.color.screen_text);

                lstItems.setAdapter(adapter);

                lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);
                        txtPowerupMode.setText(lstPowerUps.get(position));
                        // The match is done by lowercase comparison with the same localized
                        // strings. Any label that matches neither many nor some becomes "none".
                        String selectedText = lstPowerUps.get(position).toLowerCase();
                        if (selectedText.equals(getString(R.string.many).toLowerCase())) {
                            powerupMode = "many";
                        } else if (selectedText.equals(getString(R.string.some).toLowerCase())) {
                            powerupMode = "some";
                        } else {
                            powerupMode = "none";
                        }
                        rlRoot.removeView(selector);
                    }
                });
                rlRoot.addView(selector);
                txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
                txtLevel.setTypeface(Provider.getFont(getApplicationContext()));
            }
        });

        btnModePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);
                // setGameMode hides the mode panel, updates the label and tint, and swaps
                // levelDef's inventory for the chosen mode.
                setGameMode("pro");
            }
        });
        btnModeNormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);
                setGameMode("normal");
            }
        });
        btnModeCarnage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);
                setGameMode("carnage");
            }
        });

        llGameMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                // The mode panel stays open until a mode button calls setGameMode or back is
                // pressed.
                rlSelectGameMode.setVisibility(View.VISIBLE);
            }
        });

        lstMapSizes = new ArrayList<String>();
        lstMapSizes.add("Normal");
        lstMapSizes.add("Large");

        llMapSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                LayoutInflater inflater = getLayoutInflater();
                selector = inflater.inflate(R.layout.dialog_list_select, rlRoot, false);
                ListView lstItems = (ListView) selector.findViewById(R.id.lstItems);
                TextView txtTitle = (TextView) selector.findViewById(R.id.txtTitle);
                txtTitle.setText("Map Size");

                SimpleArrayAdapter adapter = new SimpleArrayAdapter(CreateGameMultiplayerActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, lstMapSizes,
                        Provider.getFont(getApplicationContext()), R.color.screen_text);

                lstItems.setAdapter(adapter);

                lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);
                        // The map is regenerated only when the size really changes. Picking Large
                        // while Normal is shown sets the bounds to 16 by 10 and rebuilds planets
                        // and players. Picking the size already shown keeps the current map.
                        if (!txtMapSize.getText().equals(lstMapSizes.get(position))) { //Reset if size changed
                            txtMapSize.setText(lstMapSizes.get(position));

                            if (lstMapSizes.get(position).toLowerCase().equals("large")) {
                                maxX = 16;
                                maxY = 10;
                            } else {
                                maxX = 12;
                                maxY = 7;
                            }
                            generateClick.onClick(llMapSize);
                        }
                        rlRoot.removeView(selector);
                    }
                });
                rlRoot.addView(selector);

                txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
                txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
                txtLevel.setTypeface(Provider.getFont(getApplicationContext()));
            }
        });
        
        lstNumShips = new ArrayList<String>();
        // Labels 1 to 3. generatePlayers parses the chosen label as the number of ships to place
        // for each player.
        for(int i=1; i<=3; i++) lstNumShips.add(String.valueOf(i));

        llNumShips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                LayoutInflater inflater = getLayoutInflater();
                selector = inflater.inflate(R.layout.dialog_list_select, rlRoot, false);
                ListView lstItems = (ListView) selector.findViewById(R.id.lstItems);
                TextView txtTitle = (TextView) selector.findViewById(R.id.txtTitle);
                txtTitle.setText("Ships Per Player");

                SimpleArrayAdapter adapter = new SimpleArrayAdapter(CreateGameMultiplayerActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, lstNumShips,
                        Provider.getFont(getApplicationContext()), R.color.screen_text);

                lstItems.setAdapter(adapter);

                lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);
                        txtNumShips.setText(lstNumShips.get(position));

                        int numShips = Integer.parseInt(lstNumShips.get(position));

                        // Online, the game can be sent only when the fleet already chosen has
                        // exactly as many ships as the new per-player count. For example, a 2-ship
                        // fleet re-enables the button only when 2 is picked.
                        if (_playerShips != null) {
                            if (_playerShips.length() == numShips && !_offlineMode) {//If user has selected more ships than required, prevent initialisation
                                btnInitGame.setEnabled(true);
                                btnSelectShips.setBackgroundResource(R.drawable.ui_button_standard);
                            }
                        }
                        rlRoot.removeView(selector);

                        // Players and spawn points are rebuilt with the new ship count over the
                        // current planets; the planets are not regenerated.
                        generatePlayers();
                        if (txtNebulosity.getText().toString().toLowerCase() != getString(R.string.none).toLowerCase()) {
                            displayPreview();
                        }
                    }
                });
                rlRoot.addView(selector);

                txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
            }
        });

        lstNebulosity = new ArrayList<String>();
        // Only None and Some are offered. generatePlayers compares the label case-insensitively
        // with the localized some and lots strings.
        lstNebulosity.add("None");
        lstNebulosity.add("Some");

        llNebulosity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                LayoutInflater inflater = getLayoutInflater();
                selector = inflater.inflate(R.layout.dialog_list_select, rlRoot, false);
                ListView lstItems = (ListView) selector.findViewById(R.id.lstItems);
                TextView txtTitle = (TextView) selector.findViewById(R.id.txtTitle);
                TextView txtDescription = (TextView) selector.findViewById(R.id.txtDescription);
                LinearLayout llDescription = (LinearLayout) selector.findViewById(R.id.llDescription);

                txtTitle.setText(getString(R.string.emission_nebulosity));
                txtDescription.setText(getString(R.string.emission_nebulosity_description));

                SimpleArrayAdapter adapter = new SimpleArrayAdapter(CreateGameMultiplayerActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, lstNebulosity,
                        Provider.getFont(getApplicationContext()), R.color.screen_text);

                lstItems.setAdapter(adapter);

                lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);

                        // A changed choice rebuilds the whole map through generateClick, whose
                        // call to generatePlayers creates the nebula definition for the new level.
                        if (!txtNebulosity.getText().equals(lstNebulosity.get(position))) {
                            txtNebulosity.setText(lstNebulosity.get(position));
                            generateClick.onClick(llNebulosity); //Will generate nebulosity texture as well
                        }
                        rlRoot.removeView(selector);

                    }
                });

                rlRoot.addView(selector);
                txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
                txtDescription.setTypeface(Provider.getFont(getApplicationContext()));
                llDescription.setVisibility(View.VISIBLE);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_negative);
                // Cancel closes the screen without a prompt. Back goes through paExit instead.
                finish();
            }
        });

        spAllPlayers = (Spinner) findViewById(R.id.spAllPlayers);
        lstSelectedPlayers = (ListView) findViewById(R.id.lstSelectedPlayers);

        List<String> lstShipPlacement = new ArrayList<String>();
        lstShipPlacement.add("Random");
        lstShipPlacement.add("Manual");

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, lstShipPlacement);
        adapter2.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spShipPlacement.setAdapter(adapter2);

        // The list starts empty. Offline it is filled below with the local human. Online,
        // loadPlayers replaces it with a new list.
        arrSelectedPlayers = new ArrayList<JSONObject>();
        btnGenerate.setOnClickListener(generateClick);

        btnAddPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                // FindPlayerActivity returns either a player's JSON or the literal "match".
                // onActivityResult adds either one to the selected players.
                Intent intent = new Intent(CreateGameMultiplayerActivity.this, FindPlayerActivity.class);
                startActivityForResult(intent, FIND_PLAYER);
            }
        });

        if (_offlineMode) {
            btnInitGame.setEnabled(true);
        } else {
            btnInitGame.setEnabled(false);
        }

        btnInitGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);

                selectGameShips();
            }
        });

        if (!_offlineMode) {
            // The dialog stays up while loadPlayers fetches friends; playersLoaded dismisses it.
            pd = ProgressDialog.show(this, "Hold on", "Loading players...");
            loadPlayers();
        } else { //Offline
            try {
                // Offline candidates are one human entry and three bots with botSkill 0.7, 1.0 and
                // 1.3. Each gets a new id from Provider.getNewID, and startOfflineGame copies
                // botSkill onto its levelDef player.
                arrPlayers = new ArrayList<JSONObject>();

                JSONObject jsonFriend = new JSONObject();
                jsonFriend.put("playerID", Provider.getNewID());
                jsonFriend.put("name", "Human Player");
                arrPlayers.add(jsonFriend);

                jsonFriend = new JSONObject();
                jsonFriend.put("playerID", Provider.getNewID());
                jsonFriend.put("name", "Bot (Easy)");
                jsonFriend.put("isBot", true);
                jsonFriend.put("botSkill", 0.7f);
                arrPlayers.add(jsonFriend);

                jsonFriend = new JSONObject();
                jsonFriend.put("playerID", Provider.getNewID());
                jsonFriend.put("name", "Bot (Medium)");
                jsonFriend.put("isBot", true);
                jsonFriend.put("botSkill", 1.0f);
                arrPlayers.add(jsonFriend);

                jsonFriend = new JSONObject();
                jsonFriend.put("playerID", Provider.getNewID());
                jsonFriend.put("name", "Bot (Hard)");
                jsonFriend.put("isBot", true);
                jsonFriend.put("botSkill", 1.3f);
                arrPlayers.add(jsonFriend);

                // The local human is a separate entry with its own id. canRemove false hides its
                // remove and add-friend buttons and makes onRemoveClick skip it.
                JSONObject human = new JSONObject();
                human.put("playerID", Provider.getNewID());
                human.put("name", "Human Player");
                human.put("canRemove", false);
                arrSelectedPlayers.add(human);

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // playersLoaded is called directly here instead of after a fetch. Its message is
            // handled on the main looper once onCreate has returned, so the adapters are built
            // after every view is set up.
            playersLoaded.sendEmptyMessage(0);
        }

        // btnSelectShips and btnInitGame both start fleet selection through selectGameShips.
        btnSelectShips.setOnClickListener(selectShips);

        txtLevel.setTypeface(Provider.getFont(getApplicationContext()));
        txtNumPlanets.setTypeface(Provider.getFont(getApplicationContext()));
        txtNumShips.setTypeface(Provider.getFont(getApplicationContext()));
        txtNebulosity.setTypeface(Provider.getFont(getApplicationContext()));
        txtPowerupMode.setTypeface(Provider.getFont(getApplicationContext()));
        txtMapSize.setTypeface(Provider.getFont(getApplicationContext()));
        btnAddPlayer.setTypeface(Provider.getFont(getApplicationContext()));
        btnCancel.setTypeface(Provider.getFont(getApplicationContext()));
        btnGenerate.setTypeface(Provider.getFont(getApplicationContext()));
        btnInitGame.setTypeface(Provider.getFont(getApplicationContext()));
        btnSelectShips.setTypeface(Provider.getFont(getApplicationContext()));

        TextView lblTemp = (TextView) findViewById(R.id.txtLabel1); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel2); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel3); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel4); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel5); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel6); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel7); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel8); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel9); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel10); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel11); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel12); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel13); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtLabel14); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.lblModeLabel1); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.lblModeLabel2); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.lblModeLabel3); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.lblModeLabel4); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.lblModeLabel5); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.lblModeLabel6); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtGameMode); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));
        lblTemp = (TextView) findViewById(R.id.txtWeaponryLabel); lblTemp.setTypeface(Provider.getFont(getApplicationContext()));

        // Back-press confirmation. Yes closes the screen, and No only dismisses the prompt.
        paExit = new PosteroAlertBuilder(CreateGameMultiplayerActivity.this, rlRoot);
        paExit.setMessage("Cancel this game?");
        paExit.setTitle("Cancel");
        paExit.setPositiveButton(getString(android.R.string.yes), new View.OnClickListener() {
            public void onClick(View arg0) {
                CreateGameMultiplayerActivity.this.finish();
            }
        });
        paExit.setNegativeButton(getString(android.R.string.no), new View.OnClickListener() {
            public void onClick(View arg0) {
            }
        });

        if (getIntent().hasExtra("mapID")) { //Loading a shared map
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The shared map is fetched off the main thread. initWithCustomMap then
                    // takes it and updates the views on the main thread, or reports an error when
                    // no level was returned.
                    _sharedMapID = getIntent().getIntExtra("mapID", 0);
                    Level sharedMap = null;
                    // The myMap extra picks the player's own stored map; otherwise the map is
                    // fetched from the community service. A failed fetch leaves sharedMap null,
                    // which initWithCustomMap reports as an error.
                    if (getIntent().getBooleanExtra("myMap", false)) {
                        sharedMap = Provider.getMap(CreateGameMultiplayerActivity.this, _sharedMapID);
                    } else {
                        try { sharedMap = Provider.getCommunityMap(CreateGameMultiplayerActivity.this, _sharedMapID); }
                        catch (Exception ex) { ex.printStackTrace(); };
                    }
                    initWithCustomMap.obtainMessage(0, sharedMap).sendToTarget();
                }
            }).start();
        }

        final Button btnHelp = (Button) findViewById(R.id.btnHelp);
        // A final local view is fetched here so the nested walkthrough handlers below can capture
        // it.
        final RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
                // The help is a four-step chain. Each step's dismiss handler builds and shows the
                // next highlight, and the last step's handler adds nothing.
                final WalkthroughHighlight walkthroughHighlight = new WalkthroughHighlight(CreateGameMultiplayerActivity.this, llMap, rlRoot, true);
                walkthroughHighlight.setProgress(1, 4);
                walkthroughHighlight.setShowDismissButton(getString(R.string.next) + ">");
                walkthroughHighlight.setText(getString(R.string.help_select_map), WalkthroughHighlight.TextPosition.Centre);
                walkthroughHighlight.setOverrideClickHandler(new Handler() {
                    public void handleMessage(Message msg) {
                        WalkthroughHighlight walkthroughHighlight1 = new WalkthroughHighlight(CreateGameMultiplayerActivity.this, findViewById(R.id.rlPlayers), rlRoot, true);
                        walkthroughHighlight1.setProgress(2, 4);
                        walkthroughHighlight1.setShowDismissButton(getString(R.string.next) + ">");
                        walkthroughHighlight1.setText(getString(R.string.help_add_player), WalkthroughHighlight.TextPosition.TopRight);
                        walkthroughHighlight1.setOverrideClickHandler(new Handler() {
                            public void handleMessage(Message msg) {
                                WalkthroughHighlight walkthroughHighlight2 = new WalkthroughHighlight(CreateGameMultiplayerActivity.this, findViewById(R.id.llGamePlayers), rlRoot, true);
                                walkthroughHighlight2.setProgress(3, 4);
                                walkthroughHighlight2.setShowDismissButton(getString(R.string.next) + ">");
                                walkthroughHighlight2.setText(getString(R.string.help_game_players), WalkthroughHighlight.TextPosition.TopLeft);
                                walkthroughHighlight2.setOverrideClickHandler(new Handler() {
                                    public void handleMessage(Message msg) {
                                        WalkthroughHighlight walkthroughHighlight3 = new WalkthroughHighlight(CreateGameMultiplayerActivity.this, findViewById(R.id.llRight), rlRoot, true);
                                        walkthroughHighlight3.setProgress(4, 4);
                                        walkthroughHighlight3.setShowDismissButton(getString(R.string.done) + ">");
                                        walkthroughHighlight3.setText(getString(R.string.help_game_settings), WalkthroughHighlight.TextPosition.Left);
                                        walkthroughHighlight3.setOverrideClickHandler(new Handler() {
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                            }
                                        });
                                        walkthroughHighlight3.show();
                                    }
                                });
                                walkthroughHighlight2.show();
                            }
                        });
                        walkthroughHighlight1.show();
                    }
                });
                walkthroughHighlight.show();
            }
        });
    }

    /**
     * Receives the shared map loaded in onCreate, or null on failure. Unlike useCommunityMap, it
     * leaves levelID and spNumPlayers as they are, so the player-count rules in force before still
     * apply.
     */
    private final Handler initWithCustomMap = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, getString(R.string.error), Toast.LENGTH_SHORT, rlRoot);
            } else {
                levelDef = (Level) msg.obj;
                txtLevel.setText("custom");
                llNumShips.setEnabled(false);

                llPlanetConfig.setEnabled(false);
                btnGenerate.setEnabled(false);
                btnGenerate.setVisibility(View.GONE);
                llMapGeneratory.setVisibility(View.GONE);
                llMapSize.setEnabled(false);
                llNebulosity.setEnabled(false);

                txtNumShips.setText(String.valueOf(levelDef.players.get(0).ships.size()));
                _startAngle = null;
                _minSpawnFromCentreDist = null;
                displayPreview();
            }
        }

    };

    /**
     * Kept as a field so onActivityResult can call it with a null view, which starts fleet
     * selection for the next human player offline.
     */
    private final View.OnClickListener selectShips = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
            selectGameShips();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // selectGameShips disables this button before opening SpacePort. Re-enabling it on return
        // lets the player choose again after a cancelled selection.
        btnSelectShips.setEnabled(true); //Add safety net
    }

    /**
     * Checks the player count before fleet selection. A fixed map needs exactly its own number of
     * players, and any map needs at least 2. A generated map skips the first check because its
     * players are rebuilt from the selected list.
     */
    private void selectGameShips() {
        if ((levelID != -1) && (levelDef.players.size() != arrSelectedPlayers.size())) {
            PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, "Selected map is for " + String.valueOf(levelDef.players.size()) + " players.", Toast.LENGTH_LONG, rlRoot);
            return;
        }
        if (arrSelectedPlayers.size() == 0) {
            PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, "Select some players", Toast.LENGTH_LONG, rlRoot);
            return;
        }
        if (arrSelectedPlayers.size() == 1) {
            PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, "Select at least 2 players", Toast.LENGTH_LONG, rlRoot);
            return;
        }

        // Disabled so a second tap cannot start another selection while the power lookup runs.
        // onResume re-enables it.
        btnSelectShips.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fleet cap is looked up off the main thread for the per-player ship count,
                // which is read from player 0. gotMinPower continues on the main thread.
                int maxPlayerShips = levelDef.players.get(0).ships.size();
                _minMaxPower = Provider.getPlayerMaxFleetPower(CreateGameMultiplayerActivity.this, maxPlayerShips);
                gotMinPower.sendEmptyMessage(0);
            }
        }).start();
    }


    /**
     * Runs only when a positive map id was taken from the clicked item. The worker assigns
     * levelDef directly and then hands off to mapDownloadedHandler, or to mapDownloadFailedHandler
     * when the fetch throws.
     */
    private void downloadCommunityMap() {
        if (_downloadMapID > 0) {
            pd = new ProgressDialog(this);
            pd.setTitle(R.string.please_wait);
            pd.setMessage(getString(R.string.downloading_map));
            pd.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        levelDef = Provider.getCommunityMap(CreateGameMultiplayerActivity.this, _downloadMapID);
                        mapDownloadedHandler.sendEmptyMessage(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mapDownloadFailedHandler.sendEmptyMessage(0);
                    }
                }
            }).start();
        }
    }

    /**
     * Applies an entry from the player's own maps, whose JSON carries a caption and the level as
     * XML text under "levelDef". The XML is parsed from a StringReader into a new Level and then
     * handed to the Level overload. The generator controls are disabled first, so they stay
     * disabled even if parsing fails.
     */
    private void useCommunityMap(final JSONObject map) {
        if (map != null) {
            try {
                txtLevel.setText(map.getString("caption"));
                llNumShips.setEnabled(false);
                rlRoot.removeView(selector);

                llPlanetConfig.setEnabled(false);
                btnGenerate.setEnabled(false);
                btnGenerate.setVisibility(View.GONE);
                llMapGeneratory.setVisibility(View.GONE);
                llMapSize.setEnabled(false);
                llNebulosity.setEnabled(false);

                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(map.getString("levelDef")));

                    levelDef = new Level(parser, getApplicationContext());
                    useCommunityMap(levelDef);

                } catch (XmlPullParserException ex) {
                    Provider.logError2(getApplicationContext(), ex, "");
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void useCommunityMap(Level map) {
        // A saved or community map is a fixed map, so players are no longer generated over it.
        levelID = 0;
        // The ship label and the locked player spinner follow the loaded map. A 4-player map
        // selects index 2.
        txtNumShips.setText(String.valueOf(map.players.get(0).ships.size()));
        spNumPlayers.setSelection(map.players.size() - 2); //Index 0 is 2 players
        spNumPlayers.setEnabled(false);

        _startAngle = null;
        _minSpawnFromCentreDist = null;

        displayPreview();
    }

    /**
     * Runs on the main thread after the cap lookup. It sums each selected player's first
     * maxPlayerShips entries of shipPowers. For example, with 2 ships and shipPowers [10, 15, 30]
     * the sum is 25. Players without powers, or summing to 0, do not lower _minMaxPower, which
     * drops to the smallest positive sum.
     */
    private final Handler gotMinPower = new Handler() {
        public void handleMessage(Message msg) {
            int maxPlayerShips = levelDef.players.get(0).ships.size();
            int sumPower = 0;

            for (JSONObject player : arrSelectedPlayers) {
                JSONArray shipPowers = player.optJSONArray("shipPowers");
                int playerPower = 0;
                if (shipPowers != null) {
                    for (int i = 0; i < maxPlayerShips; i++) {
                        if (i >= shipPowers.length()) break;
                        playerPower += shipPowers.optInt(i);
                    }
                }
                if (playerPower > 0) {
                    sumPower += playerPower;
                    if (_minMaxPower == 0 || _minMaxPower > playerPower) {
                        _minMaxPower = playerPower;
                    }
                }
            }
            // The mean divides by every selected player, including those skipped above. Sums of 25
            // and 0 across two players give 12 under integer division.
            if (sumPower > 0) {
                _averagePower = sumPower / arrSelectedPlayers.size();
            }

            applyGameModes(); //Required so powerup mode and inventory is set up

            Intent intent = new Intent(CreateGameMultiplayerActivity.this, SpacePort.class);
            intent.putExtra("selectShip", true);
            if (!_offlineMode) {
                // Online the fleet may be up to 7% stronger than the weakest fleet: a cap of 100
                // becomes 107. Offline no cap is passed.
                intent.putExtra("maxPower", (int) (_minMaxPower * 1.07f));
            }
            // Offline, offlinePlayerShipsSelected points at the levelDef player whose fleet is
            // being picked next. Online it stays 0, so the first map player is named.
            intent.putExtra("player", levelDef.players.get(offlinePlayerShipsSelected).name);
            intent.putExtra("playerIndex", offlinePlayerShipsSelected);
            // SpacePort takes the level from Provider, not from the intent. It must be set before
            // the activity starts.
            Provider.setPendingLevelDef(levelDef);
            intent.putExtra("numShips", maxPlayerShips);
            startActivityForResult(intent, SELECT_SHIPS);
        }

    };

    private final Handler mapDownloadedHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs after the worker has already replaced levelDef with the downloaded map. The
            // rest matches the my-maps path, then useCommunityMap sets the fixed-map state.
            pd.dismiss();
            txtLevel.setText(levelDef._caption);
            llNumShips.setEnabled(false);
            rlRoot.removeView(selector);

            llPlanetConfig.setEnabled(false);
            btnGenerate.setEnabled(false);
            btnGenerate.setVisibility(View.GONE);
            llMapGeneratory.setVisibility(View.GONE);
            llMapSize.setEnabled(false);
            llNebulosity.setEnabled(false);

            useCommunityMap(levelDef);
        }
    };

    private final Handler mapDownloadFailedHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The progress dialog is closed on failure too. levelDef and the labels keep the
            // previous map.
            pd.dismiss();
            PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, getString(R.string.error), Toast.LENGTH_SHORT, rlRoot);
        }
    };

    private AdapterView.OnItemClickListener savedMapClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // My maps hands back the full map JSON, which is applied at once. Community lists give
            // only an id, and the map is downloaded. If the id cannot be read, _downloadMapID
            // keeps its previous value, and downloadCommunityMap acts on that value.
            if (_blnMyMaps) {
                JSONObject map = my_maps_fragment.getMap(position);
                getSupportFragmentManager().beginTransaction().remove(my_maps_fragment).commit();
                useCommunityMap(map);
            } else {
                if (_blnLatestMaps) {
                    try {
                        JSONObject map = community_maps_latest_fragment.getMap(position);
                        _downloadMapID = map.getInt("id");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    getSupportFragmentManager().beginTransaction().remove(community_maps_latest_fragment).commit();
                    downloadCommunityMap();
                } else {
                    try {
                        JSONObject map = community_maps_fragment.getMap(position);
                        _downloadMapID = map.getInt("id");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    getSupportFragmentManager().beginTransaction().remove(community_maps_fragment).commit();
                    downloadCommunityMap();
                }
            }
        }
    };

    /**
     * Pro mode turns power-ups off and locks their picker. Carnage and normal unlock the picker
     * but keep the current powerupMode. The background tint shows the mode, and normal clears it.
     */
    private void setGameMode(String mode) {
        rlSelectGameMode.setVisibility(View.GONE);
        txtGameMode.setText(Provider.toTitleCase(mode));

        if (mode.equals("pro")) {
            gameMode = Level.GameMode.pro;
            llPowerUps.setEnabled(false);
            powerupMode = "none";
            txtPowerupMode.setText("None");
            llGameMode.getBackground().setColorFilter(getResources().getColor(R.color.tint_promode), PorterDuff.Mode.MULTIPLY);
        } else if (mode.equals("carnage")) {
            gameMode = Level.GameMode.carnage;
            llPowerUps.setEnabled(true);
            llGameMode.getBackground().setColorFilter(getResources().getColor(R.color.tint_carnage), PorterDuff.Mode.MULTIPLY);
        } else {
            gameMode = Level.GameMode.normal;
            llPowerUps.setEnabled(true);
            llGameMode.getBackground().setColorFilter(null);
        }

        // The mode's inventory is copied now so the weapon grid shows it at once. applyGameModes
        // copies it again later, because changing the map replaces levelDef.
        if (gameMode == Level.GameMode.pro) {
            Level levelDef2 = new Level(getResources().getXml(R.xml.base_level_pro), getApplicationContext());
            levelDef.inventory = levelDef2.inventory;
        } else if (gameMode == Level.GameMode.carnage) {
            Level levelDef2 = new Level(getResources().getXml(R.xml.base_level_carnage), getApplicationContext());
            levelDef.inventory = levelDef2.inventory;
        } else {
            Level levelDef2 = new Level(getResources().getXml(R.xml.base_level_normal), getApplicationContext());
            levelDef.inventory = levelDef2.inventory;
        }

        displayWeapons();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_SHIPS && resultCode == RESULT_OK) {
            try {
                // SpacePort returns the fleet as JSON text in the "ships" extra. Both buttons are
                // hidden afterwards so the same fleet cannot be sent twice; gameSendError shows
                // them again.
                _playerShips = new JSONArray(data.getStringExtra("ships"));
                btnSelectShips.setVisibility(View.GONE);
                btnInitGame.setVisibility(View.GONE);
                if (_offlineMode) {
                    // The first human's fleet starts the collection; each later human's is added
                    // after it.
                    if (offlinePlayerShipsSelected == 0) {
                        // A new collection is started only for the first human, so one run of
                        // selections builds one list of fleets in order.
                        _offlineShipCollections = new JSONArray();
                    }
                    _offlineShipCollections.put(_playerShips);

                    // Only humans pick fleets. With a human, a bot and a second human selected,
                    // two results are needed, so startOfflineGame runs after the second one.
                    int numBots = 0;
                    for (int i=0; i<arrSelectedPlayers.size(); i++) {
                        if (arrSelectedPlayers.get(i).optBoolean("isBot", false)) {
                            numBots++;
                        }
                    }

                    offlinePlayerShipsSelected++;
                    if (offlinePlayerShipsSelected == (arrSelectedPlayers.size() - numBots)) {
                        startOfflineGame();
                    } else {
                        // This loops back through selectGameShips and SpacePort, now with the next
                        // playerIndex.
                        selectShips.onClick(null);
                    }

                } else {
                    // Online only the local player picks a fleet, which is sent straight away.
                    sendGameInit();
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        } else if (requestCode == FIND_PLAYER) {
            // The system UI is hidden again after returning from the search screen, whatever the
            // result.
            MyApplication.hideSystemUI(this);
            if (resultCode == RESULT_OK) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_text_pop_in);
                try {
                    String player = data.getStringExtra("foundPlayer");
                    JSONObject jsonPlayer;

                    // The literal "match" stands for an auto-match slot. It is stored with match
                    // true and playerID 0, and SelectedPlayerAdapter shows it as the auto-match
                    // label without an add-friend button.
                    if (player.equals("match")) {
                        jsonPlayer = new JSONObject();
                        jsonPlayer.put("match", true);
                        jsonPlayer.put("playerID", 0);

                    } else {
                        jsonPlayer = new JSONObject(player);
                    }

                    // The same cap used by friend selection applies: up to 4 players on a
                    // generated map, otherwise up to the map's player count.
                    if ((levelID == -1 && arrSelectedPlayers.size() < 4) ||
                        (levelID != -1 &&  arrSelectedPlayers.size() < levelDef.players.size())) {
                        arrSelectedPlayers.add(jsonPlayer);
                        sp.notifyDataSetChanged();

                        // On a generated map, spawn arcs and ships are rebuilt for the new player
                        // count over the existing planets.
                        if (levelID == -1)  {
                            generatePlayers();
                            displayPreview();
                        }
                    }

                    else {
                        PosteroToast.ShowToast(this, "Maximum players already reached", Toast.LENGTH_SHORT, rlRoot);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Counts how many human fleets have been picked offline. The same value is the levelDef player
     * index handed to SpacePort next.
     */
    private int offlinePlayerShipsSelected = 0;
    /**
     * Offline fleets, one per human in pick order. It is passed to the game as JSON text under
     * "offlineShips".
     */
    private JSONArray _offlineShipCollections = new JSONArray();

    /**
     * Builds the offline game. Bot flags, skill and names are copied from the selected list onto
     * levelDef's players by index. The average ship power of the human fleets is worked out, bot
     * ships are given a base and stats scaled to that average, and the level is launched.
     */
    private void startOfflineGame() {
        Intent game = new Intent(this, MainActivityTestVersion.class);

        int totalShipCount = 0;
        int totalFleetPower = 0;
        int averageShipPower = 0;
        int humans = 0;

        try {
            for (int i=0; i<arrSelectedPlayers.size(); i++) {
                levelDef.players.get(i).isBot = arrSelectedPlayers.get(i).optBoolean("isBot", false);
                // Humans have no botSkill entry and get 0.
                levelDef.players.get(i).botSkill = (float)arrSelectedPlayers.get(i).optDouble("botSkill", 0);

                // A missing name falls back to a 1-based label: a bot at index 2 becomes "Bot 3",
                // and a human at index 0 becomes "Player 1".
                String name = arrSelectedPlayers.get(i).optString("name", null);

                if (name == null) {
                    if (levelDef.players.get(i).isBot) {
                        name = "Bot " + String.valueOf(i+1);
                    } else {
                        name = "Player " + String.valueOf(i+1);
                    }
                }

                levelDef.players.get(i).name = name;

                // Only human fleets count toward the average. _offlineShipCollections holds one
                // fleet per human, in player order, as the game reads them.
                if (!levelDef.players.get(i).isBot) {
                    // The n-th human in player order takes the n-th fleet. This matches the order
                    // in which onActivityResult appended them.
                    JSONArray fleet = _offlineShipCollections.getJSONArray(humans++);
                    for (int j = 0; j < fleet.length(); j++) {
                        totalShipCount++;
                        totalFleetPower += ShipBuilder.getPower(fleet.getJSONObject(j));
                    }
                }
            }

            // Integer mean over every human ship. Two fleets of three ships totalling 60 give an
            // average of 10.
            averageShipPower = totalFleetPower / totalShipCount;


            for (int i=0; i<arrSelectedPlayers.size(); i++) {
                if (levelDef.players.get(i).isBot) {
                    //Build bot ships
                    int botShipsPower[] = new int[levelDef.players.get(i).ships.size()];
                    int botShipsBase[] = new int[levelDef.players.get(i).ships.size()];

                    for (int j = 0; j < levelDef.players.get(i).ships.size(); j++) {
                        // Each bot ship's budget is the human average scaled by a random factor in
                        // [0.75, 1.25). An average of 16 gives budgets from 12 to 20.
                        botShipsPower[j] = (int)Math.round(averageShipPower * (Math.random() * 0.5 + 1.0 - 0.25));

                        // The base is chosen by budget band. At 15 or less, base 1 or 7 with equal
                        // odds. From 16 to 20, base 2 with 65% odds, otherwise 4. Above 20, base
                        // 3. Only these five bases have a case in the switch below; any other base
                        // throws, and the outer catch stops the launch.
                        if (botShipsPower[j] <= 15) {
                            if (Math.random() > 0.5) {
                                botShipsBase[j] = 1; //B1
                            } else {
                                botShipsBase[j] = 7;
                            }
                        } else if (botShipsPower[j] <= 20) {
                            if (Math.random() > 0.35f) {
                                botShipsBase[j] = 2; //B3
                            } else {
                                botShipsBase[j] = 4;
                            }
                        } else {
                            botShipsBase[j] = 3; //T9
                        }
                    }

                    ShipDef shipDef;

                    for (int j = 0; j < levelDef.players.get(i).ships.size(); j++) {
                        shipDef = levelDef.players.get(i).ships.get(j);
                        // The base and the switch's movement values overwrite what the map gave
                        // this ship. The four max values then bound the stat points below.
                        shipDef.baseID = botShipsBase[j];

                        int hullMaxValue = 0, firepowerMaxValue = 0, fuelMaxValue = 0, sensorsMaxValue = 0;
                        switch (botShipsBase[j]) {
                            case 1: //B1
                                shipDef.maxAcceleration = 1.8f;
                                shipDef.dampen = 1.75f;
                                shipDef.hitRadius = 0.2f;
                                hullMaxValue = 5;
                                firepowerMaxValue = 5;
                                fuelMaxValue = 5;
                                sensorsMaxValue = 5; break;
                            case 2: //B3
                                shipDef.maxAcceleration = 1.8f;
                                shipDef.dampen = 1.75f;
                                shipDef.hitRadius = 0.215f;
                                hullMaxValue = 5;
                                firepowerMaxValue = 5;
                                fuelMaxValue = 5;
                                sensorsMaxValue = 5; break;
                            case 3: //T9
                                shipDef.maxAcceleration = 1.8f;
                                shipDef.dampen = 1f;
                                shipDef.hitRadius = 0.23f;
                                hullMaxValue = 7;
                                firepowerMaxValue = 7;
                                fuelMaxValue = 7;
                                sensorsMaxValue = 7; break;
                            case 4: //Mining
                                shipDef.maxAcceleration = 1.8f;
                                shipDef.dampen = 1.75f;
                                shipDef.hitRadius = 0.18f;
                                hullMaxValue = 9;
                                firepowerMaxValue = 3;
                                fuelMaxValue = 5;
                                sensorsMaxValue = 3; break;
                            case 7: //Anti-meteor
                                shipDef.maxAcceleration = 1.8f;
                                shipDef.dampen = 1.75f;
                                shipDef.hitRadius = 0.18f;
                                hullMaxValue = 6;
                                firepowerMaxValue = 3;
                                fuelMaxValue = 6;
                                sensorsMaxValue = 5; break;
                            default:
                                throw new Exception("Unhandled bot ship base");
                        }

                        JSONArray arrUpdates = new JSONArray();
                        JSONObject update;

                        // Hull and firepower each take 80% up to just under 100% of their max,
                        // truncated. Fuel takes half of what is left, capped at its max, and
                        // sensors take the rest, capped at theirs. Budget 16 on base 2 gives hull
                        // 4, firepower 4, remaining 8, fuel 4 and sensors 4.
                        int pointsRemaining = botShipsPower[j];

                        update = new JSONObject();
                        update.put("ID", ShipBuilder.getEquipPropId(ShipBuilder.EquipPropType.hull));
                        int hull = (int)(hullMaxValue * (Math.random() * 0.2f + 0.8f));
                        update.put("Value", hull);
                        update.put("MaxMaxValue", hullMaxValue);
                        arrUpdates.put(update);

                        update = new JSONObject();
                        update.put("ID", ShipBuilder.getEquipPropId(ShipBuilder.EquipPropType.firepower));
                        int fp = (int)(firepowerMaxValue * (Math.random() * 0.2f + 0.8f));
                        update.put("Value", fp);
                        update.put("MaxMaxValue", firepowerMaxValue);
                        pointsRemaining = pointsRemaining - hull - fp;
                        arrUpdates.put(update);

                        update = new JSONObject();
                        update.put("ID", ShipBuilder.getEquipPropId(ShipBuilder.EquipPropType.fuel));
                        int fuel = Math.min(pointsRemaining / 2, fuelMaxValue);
                        update.put("Value", fuel);
                        update.put("MaxMaxValue", fuelMaxValue);
                        arrUpdates.put(update);

                        update = new JSONObject();
                        update.put("ID", ShipBuilder.getEquipPropId(ShipBuilder.EquipPropType.sensor));
                        update.put("Value", Math.min(pointsRemaining - fuel, sensorsMaxValue));
                        update.put("MaxMaxValue", sensorsMaxValue);
                        arrUpdates.put(update);

                        // The four updates, each with ID, Value and MaxMaxValue, are applied to
                        // the ship definition in one call.
                        ShipDef.updateProps(shipDef, arrUpdates);
                    }   //ships
                }
            } //players

            applyGameModes(); //Required so powerup mode and inventory is set up

            // The game gets the level as XML and every human fleet as JSON. This screen then
            // finishes, so back from the game does not return here.
            game.putExtra("levelDef", levelDef.toXMLString(this));
            game.putExtra("offlineShips", _offlineShipCollections.toString());
            startActivity(game);
            finish();

        } catch (Exception ex) {
            // Any failure, including the unhandled-base exception, is only logged. The screen
            // stays open and the game does not start.
            ex.printStackTrace();
        }
    }

    /**
     * Returns a new array holding every element except the one at pos. A pos outside the array
     * gives a full copy.
     */
    public static JSONArray RemoveJSONArray(JSONArray jarray, int pos) {
        JSONArray result = new JSONArray();
        try {
            for(int i=0; i<jarray.length(); i++){
                if(i!=pos)
                    result.put(jarray.get(i));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rows for the selected players. Each row has a name, a remove button and an add-friend
     * button. _friends is the friend list from loadPlayers, used to hide add-friend for players
     * who are already friends. Clicks go to the PlayerActionListener set by playersLoaded.
     */
    private class SelectedPlayerAdapter extends ArrayAdapter<JSONObject>{
        private int _itemViewResource;
        private PlayerActionListener _onActionListener;
        private Context _context;
        private JSONArray _friends;

        public SelectedPlayerAdapter(final Context context, int itemViewResource, ArrayList<JSONObject> arr, JSONArray friends) {
            super(context, itemViewResource, arr);
            _itemViewResource = itemViewResource;
            _context = context;
            _friends = friends;
        }

        public void setActionListener(final PlayerActionListener listener) {
            _onActionListener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject player = getItem(position);
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so each row's
            // buttons are set up from a clean state.
            View itemView = inflater.inflate(_itemViewResource, parent, false);

            TextView txtName = (TextView)itemView.findViewById(R.id.txtName);
            ImageButton btnRemove = (ImageButton)itemView.findViewById(R.id.btnRemove);
            ImageButton btnAddFriend = (ImageButton)itemView.findViewById(R.id.btnAddFriend);

            try {
                int playerID = player.getInt("playerID");

                // Auto-match slots have no real player, so they show a fixed label and cannot be
                // added as a friend.
                if (player.has("match") && player.getBoolean("match") == true) {
                    txtName.setText(_context.getString(R.string.auto_match_player));
                    btnAddFriend.setVisibility(View.GONE);
                } else {
                    txtName.setText(player.getString("name"));

                    if (_friends != null) {
                        for (int j = 0; j < _friends.length(); j++) {
                            final JSONObject friend = _friends.getJSONObject(j);
                            if (playerID == friend.getInt("playerID")) {
                                btnAddFriend.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // canRemove defaults to true. Only entries that set it to false, the local human,
                // lose both buttons; bots keep remove but cannot be added as friends.
                if (player.optBoolean("canRemove", true) == false) {
                    btnRemove.setVisibility(View.GONE);
                    btnAddFriend.setVisibility(View.GONE);
                } else {
                    btnRemove.setOnClickListener(new PlayerActionListenerInternal(playerID));
                    if (player.optBoolean("isBot", false)) {
                        //Bot
                        btnAddFriend.setVisibility(View.GONE);
                    } else {
                        btnAddFriend.setOnClickListener(new PlayerAddActionListenerInternal(playerID));
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            txtName.setTypeface(Provider.getFont(getApplicationContext()));

            return itemView;
        }

        private class PlayerActionListenerInternal implements View.OnClickListener {
            private int _playerID;
            /**
             * Each listener keeps the id of the row it was made for, so a click reports that
             * player even though rows are rebuilt.
             */
            public PlayerActionListenerInternal(final int player_ID) {
                _playerID = player_ID;
            }

            @Override
            public void onClick(View view) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_negative_button_alt);
                if (_onActionListener != null)
                    _onActionListener.onRemoveClick(_playerID);
            }
        }

        private class PlayerAddActionListenerInternal implements View.OnClickListener {
            private int _playerID;
            public PlayerAddActionListenerInternal(final int player_ID) {
                _playerID = player_ID;
            }

            @Override
            public void onClick(View view) {
                Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_positive);
                if (_onActionListener != null)
                    _onActionListener.onAddClick(_playerID, view);
            }
        }

    }

    /**
     * Fetches friends on a worker thread and makes them the candidates. arrSelectedPlayers is
     * replaced with a list holding only the local human, under the server's player id.
     * playersLoaded then builds the adapters on the main thread.
     */
    private void loadPlayers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                jaFriends = Provider.getFriends(CreateGameMultiplayerActivity.this, true);
                arrPlayers = new ArrayList<JSONObject>();

                for (int i=0; i<jaFriends.length(); i++) {
                    try {
                        arrPlayers.add(jaFriends.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                arrSelectedPlayers = new ArrayList<JSONObject>();
                JSONObject human = null;
                try {
                    human = new JSONObject();
                    human.put("playerID", Provider.getPlayerID(CreateGameMultiplayerActivity.this));
                    human.put("name", "Human Player");
                    human.put("canRemove", false);
                    arrSelectedPlayers.add(human);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                playersLoaded.sendEmptyMessage(0);
            }
        }).start();

    }

    private final Handler playersLoaded = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // Online the dialog from onCreate is closed here. Offline pd is null, so the check
                // skips it.
                if (pd != null) if (pd.isShowing()) pd.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            friendsAdapter = new FriendAdapter(CreateGameMultiplayerActivity.this, R.layout.create_game_friend, arrPlayers);
            friendsAdapter.setActionListener(new PlayerActionListener() {
                @Override
                public void onSelected(int playerID, int fromIndex) {
                    // The player cap is checked before any change: up to 4 on a generated map,
                    // otherwise the map's count.
                    if ((levelID == -1 && arrSelectedPlayers.size() < 4) ||
                            (levelID != -1 && arrSelectedPlayers.size() < levelDef.players.size())) {
                        try {
                            int selectedIndex = -1;
                            JSONObject player = null;

                            for (int i = 0; i < arrPlayers.size(); i++) {
                                if (arrPlayers.get(i).getInt("playerID") == playerID) {
                                    selectedIndex = i;
                                    break;
                                }
                            }

                            // A match moves the candidate into the selected list. Online it is
                            // removed from the candidates; offline it stays, so a bot can be
                            // picked more than once. fromIndex records where the row was, so
                            // removal can put it back there.
                            if (selectedIndex >= 0) {
                                if (_offlineMode) { //Allow multiple instances of bot players
                                    player = arrPlayers.get(selectedIndex);
                                } else {
                                    player = arrPlayers.remove(selectedIndex);
                                }

                                player.put("fromIndex", fromIndex);
                                arrSelectedPlayers.add(player);
                                friendsAdapter.notifyDataSetChanged();
                                sp.notifyDataSetChanged();

                                // Only generated maps rebuild spawns when players change. Fixed
                                // maps keep their own player definitions.
                                if (levelID == -1) {
                                    generatePlayers();
                                    displayPreview();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, "Maximum players already reached", Toast.LENGTH_SHORT, rlRoot);
                    }
                }
            });

            lstFriends.setAdapter(friendsAdapter);
            sp = new SelectedPlayerAdapter(CreateGameMultiplayerActivity.this, R.layout.create_game_player, arrSelectedPlayers, jaFriends);
            sp.setActionListener(new PlayerActionListener() {
                @Override
                public void onAddClick(int playerID, View viewSender) {
                    // The button is remembered by player id and shows a progress icon while
                    // Provider.addFriend runs on a worker thread. friendAdded then gets the id as
                    // the message's what.
                    addingFriends.put(playerID, viewSender);

                    ((ImageView)viewSender).setImageResource(R.drawable.progress_circular_indeterminate);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Provider.addFriend(getApplicationContext(), playerID);
                            friendAdded.sendEmptyMessage(playerID);
                        }
                    }).start();
                }

                @Override
                public void onRemoveClick(int playerID) {
                    // Removes the first selected entry with this id, unless it has canRemove
                    // false. Online the player goes back to its former candidate position, or to
                    // the end when the list is now shorter: fromIndex 5 with 3 candidates appends
                    // it.
                    int selectedIndex = -1;
                    try {
                        for (int i = 0; i < arrSelectedPlayers.size(); i++) {
                            if (arrSelectedPlayers.get(i).getInt("playerID") == playerID) {
                                selectedIndex = i;
                                break;
                            }
                        }
                        if (selectedIndex >= 0) {

                            if (arrSelectedPlayers.get(selectedIndex).optBoolean("canRemove", true)) {
                                JSONObject player = arrSelectedPlayers.remove(selectedIndex);
                                if (player.has("fromIndex")) {
                                    int fromIndex = player.getInt("fromIndex");
                                    if (!_offlineMode) {
                                        if (fromIndex < arrPlayers.size()) {
                                            arrPlayers.add(fromIndex, player);
                                        } else {
                                            arrPlayers.add(player);
                                        }   //if
                                    }   //if
                                }

                                if (levelID == -1) {
                                    generatePlayers();
                                    displayPreview();
                                }
                            }
                        }   //if
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Both lists are refreshed even when nothing was removed.
                    sp.notifyDataSetChanged();
                    friendsAdapter.notifyDataSetChanged();

                }
            });
            lstSelectedPlayers.setAdapter(sp);
        }

    };

    /**
     * Builds a new random map. It starts from base_level_normal, picks a background, places
     * planets and then players, and shows the preview. Player count, planet count, ship count,
     * size and nebulosity all come from the current labels and fields.
     */
    private final View.OnClickListener generateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Provider.playInterfaceSound(CreateGameMultiplayerActivity.this, R.raw.interface_general_button);
            levelDef = new Level(getResources().getXml(R.xml.base_level_normal), getApplicationContext());

            // i is uniform in [0, 15). Each whole step below 13 picks backgrounds 1 to 13, and the
            // last two steps both pick background 14, so i = 13.7 gives background 14.
            float i = (float) (Math.random() * 15);

            if (i < 1) levelDef.background = R.drawable.background1;
            else if (i < 2) levelDef.background = R.drawable.background2;
            else if (i < 3) levelDef.background = R.drawable.background3;
            else if (i < 4) levelDef.background = R.drawable.background4;
            else if (i < 5) levelDef.background = R.drawable.background5;
            else if (i < 6) levelDef.background = R.drawable.background6;
            else if (i < 7) levelDef.background = R.drawable.background7;
            else if (i < 8) levelDef.background = R.drawable.background8;
            else if (i < 9) levelDef.background = R.drawable.background9;
            else if (i < 10) levelDef.background = R.drawable.background10;
            else if (i < 11) levelDef.background = R.drawable.background11;
            else if (i < 12) levelDef.background = R.drawable.background12;
            else if (i < 13) levelDef.background = R.drawable.background13;
            else levelDef.background = R.drawable.background14;

            // The generated level takes the bounds picked with the map size.
            levelDef.maxX = maxX;
            levelDef.maxY = maxY;

            int maxPlanets = Integer.parseInt(String.valueOf(txtNumPlanets.getText()));
            levelDef.planets = new ArrayList<PlanetDef>();
            Random rand = new Random();

            for (int j = 0; j < maxPlanets; j++) {
                float[] colour = new float[4];

                // The planet colour starts from a base brightness between 0.3 and 0.8. Every
                // channel gets a random fraction of it, then one channel, chosen by r in thirds,
                // is raised to the full base.
                float basePlanetColour = (float) (Math.random() * 0.5 + 0.3f);
                float r = (float) Math.random();
                colour[0] = (float) (basePlanetColour * Math.random());
                colour[1] = (float) (basePlanetColour * Math.random());
                colour[2] = (float) (basePlanetColour * Math.random()); //Ensure two primary colours are low
                colour[3] = 1;

                if (r < 0.33f) {
                    colour[0] = basePlanetColour;
                } else if (r < 0.66f) {
                    colour[1] = basePlanetColour;
                } else {
                    colour[2] = basePlanetColour;
                }

                //Add some planets
                boolean blnOverlap;
                // Up to 50 tries per planet. The radius is uniform in [1, 6). The centre is
                // Gaussian with spread (max - radius) / 3 on each axis and is clamped to plus or
                // minus (max + radius). For maxX 12 and radius 3 the spread is 3 and the clamp is
                // plus or minus 15.
                for (int k=0; k<50; k++) { //Try max 50 positions
                    float radius = (float) (Math.random() * 5 + 1);
                    Vector3D position = new Vector3D();
                    position.x = (float)rand.nextGaussian()*(levelDef.maxX  - radius) / 3;
                    position.y = (float)rand.nextGaussian()*(levelDef.maxY - radius) / 3;
                    position.z = 0;

                    position.x = Math.max(levelDef.maxX * -1 - radius, Math.min(levelDef.maxX + radius, position.x));
                    position.y = Math.max(levelDef.maxY * -1 - radius, Math.min(levelDef.maxY + radius, position.y));

                    PlanetDef p = new PlanetDef(Provider.getNewID(), 7.3f * radius * radius + 10, position, radius, colour);

                    int planetResourceID = 0;

                    // Size bands choose a texture and a matching tint. Each band's random draw has
                    // one value with no texture (3 of 0-3, 8 of 0-8, 4 of 0-4), and those planets
                    // keep their generated colour.
                    if (p.getRadius() <= 2) {
                        int r2 = (int)(Math.random() * 4);
                        if (r2 == 0) {
                            planetResourceID = R.drawable.moon_colour;
                            p.setColor(new float[] {0.65f, 0.65f, 0.65f, 1});
                        } else if (r2 == 1) {
                            planetResourceID = R.drawable.pluto_colour;
                            p.setColor(new float[] {0.62f, 0.65f, 0.66f, 1});
                        } else if (r2 == 2) {
                            planetResourceID = R.drawable.mercury_colour;
                            p.setColor(new float[] {0.68f, 0.49f, 0.18f, 1});
                        }
                    } else if (p.getRadius() <= 4) {
                        int r2 = (int)(Math.random() * 9);
                        if (r2== 0) {
                            planetResourceID = R.drawable.earth_combi_colour;
                            p.setColor(new float[] {0.11f, 0.33f, 0.43f, 1});
                        } else if (r2 == 1) {
                            planetResourceID = R.drawable.mars_colour;
                            p.setColor(new float[] {0.56f, 0.3f, 0.25f, 1});
                        } else if (r2 == 2) {
                            planetResourceID = R.drawable.venus_colour;
                            p.setColor(new float[] {0.68f, 0.4f, 0.09f, 1});
                        } else if (r2 == 3) {
                            planetResourceID = R.drawable.dank_colour;
                            p.setColor(new float[] {0.5f, 0.5f, 0.5f, 1});
                        } else if (r2 == 4) {
                            planetResourceID = R.drawable.dante_colour;
                            p.setColor(new float[] {0.66f, 0.39f, 0.23f, 1});
                        } else if (r2 == 5) {
                            planetResourceID = R.drawable.jinx_colour;
                            p.setColor(new float[] {0.6f, 0.54f, 0.34f, 1});
                        } else if (r2 == 6) {
                            planetResourceID = R.drawable.serendip_colour;
                            p.setColor(new float[] {0.18f, 0.36f, 0.33f, 1});
                        } else if (r2 == 7) {
                            planetResourceID = R.drawable.dagobah_colour;
                            p.setColor(new float[] {0.6f, 0.56f, 0.48f, 1});
                        }
                    }
                    else {
                        int r2 = (int)(Math.random() * 5);
                        if (r2== 0) {
                            planetResourceID = R.drawable.jupiter_colour;
                            p.setColor(new float[] {0.82f, 0.56f, 0.32f, 1});
                        } else if (r2 == 1) {
                            planetResourceID = R.drawable.neptune_colour;
                            p.setColor(new float[] {0.37f, 0.53f, 0.92f, 1});
                        } else if (r2 == 2) {
                            planetResourceID = R.drawable.saturn_colour;
                            p.setColor(new float[] {0.87f, 0.71f, 0.5f, 1});
                        } else if (r2 == 3) {
                            planetResourceID = R.drawable.uranus_colour;
                            p.setColor(new float[] {0.61f, 0.73f, 0.77f, 1});
                        }
                    }

                    if (planetResourceID != 0) p.setTextureResourceID(planetResourceID);

                    // The first position that does not overlap an accepted planet is kept. If all
                    // 50 tries overlap, this planet is dropped, so a map can end up with fewer
                    // planets than chosen.
                    blnOverlap = overlapsExistingPlanet(p);
                    if (!blnOverlap) levelDef.planets.add(p);
                    if (!blnOverlap || k>=50) break;
                }
            }

            // Players are placed after planets, because ship placement rejects positions that
            // overlap planets.
            generatePlayers();
            displayPreview();
        }
    };


    /**
     * Creates one PlayerDef per selected player, each with the chosen number of ships, on a random
     * rotation. The circle is split into equal arcs with equal gaps, and each ship is placed at a
     * random angle in its player's arc and a random distance from the centre. Then the nebulosity
     * label sets the level's emission nebula.
     */
    private void generatePlayers() {

        int numberOfPlayers = arrSelectedPlayers.size();
        int maxShips = Integer.parseInt(String.valueOf(txtNumShips.getText()));

        levelDef.players = new ArrayList<PlayerDef>();

        _startAngle = (float)(Math.random() * 2 * Math.PI);
        // The gaps total 1.05 radians, shared among players. With 2 players each gap is 0.525 and
        // each arc is (2π - 1.05) / 2, about 2.617. Player 0 spans start + 0.525 to start + 3.142,
        // and player 1 spans start + 3.667 to start + 6.284.
        float arcBuffer = 1.05f / numberOfPlayers; //Gap between player arcs, divided equally by number of players
        float totalArcSize = (float)((Math.PI * 2 - arcBuffer * numberOfPlayers) / numberOfPlayers);

        // Ships spawn at least min(maxX, maxY) / 1.5 from the centre. On a normal 12 by 7 map that
        // is about 4.67, and the outer limit is hypot(12, 7), about 13.89.
        _minSpawnFromCentreDist = Math.min(levelDef.maxX, levelDef.maxY) / 1.5f;

        for (int i = 0; i < numberOfPlayers; i++) {
            float arcStart = _startAngle + i * totalArcSize + (i+1)*arcBuffer;
            float arcEnd = arcStart + totalArcSize;

            PlayerDef p = new PlayerDef();
            p.ships = new ArrayList<ShipDef>();

            // Default names are zero-based ("Player 0"). The offline launch overwrites them from
            // the selected list.
            p.name = "Player " + String.valueOf(i);
            levelDef.players.add(p);

            int j = 0;
            for (j = 0; j < maxShips; j++) {

                ShipDef s;
                boolean hasOverlap;
                // A candidate ship is kept only when it lies within bounds and, with a 0.4 margin,
                // clears planets and ships already placed. Otherwise a new random position is
                // tried.
                do {
                    s = new ShipDef();
                    s.position = new Vector3D();

                    float angle = (float)(arcStart + (Math.random() * (arcEnd - arcStart)));

                    // The angle is wrapped back into one turn. Because x uses sin and y uses cos,
                    // angles are measured from the positive y axis.
                    if (angle > Math.PI*2) angle = (float)(angle - Math.PI*2);
                    float maxSpawnFromCentreDist = (float)(_minSpawnFromCentreDist + (float)Math.random() * (Math.hypot(levelDef.maxX, levelDef.maxY) - _minSpawnFromCentreDist));

                    s.position.x = (float)(maxSpawnFromCentreDist * Math.sin(angle));
                    s.position.y = (float)(maxSpawnFromCentreDist * Math.cos(angle));
                    s.position.z = 0;

                    s.velocity = new Vector3D();

                    s.maxAcceleration = 1.8f;
                    s.dampen = 1.75f;
                    s.hitRadius = 0.2f;
                    s.maxBurnTime = 3;
                    s.startingEnergy = 0.999f;
                    s.blnDampenWhenOutOfFuel = true;
                    s.startingAngle = (float)(Math.random() * 360);

                    hasOverlap = !shipWithinBounds(s);

                    if (!hasOverlap) {
                        hasOverlap = shipOverlapsPlanetOrOtherShip(s, 0.4f);
                    }
                    if (!hasOverlap) p.ships.add(s);

                } while (hasOverlap);
            }

        }

        // Lots gives strength 1 and level 2, Some gives 0.5 and level 1, anything else gives level
        // 0. A new nebula is generated only for a positive strength, so with level 0 the base
        // level's emission nebula is left as it was.
        float nebulosity = 0;
        if (txtNebulosity.getText().toString().toLowerCase().equals(getString(R.string.lots).toLowerCase())) {
            nebulosity = 1;
            levelDef.emissionNebulosityLevel = 2;
        } else if (txtNebulosity.getText().toString().toLowerCase().equals(getString(R.string.some).toLowerCase())) {
            nebulosity = 0.5f;
            levelDef.emissionNebulosityLevel = 1;
        } else {
            levelDef.emissionNebulosityLevel = 0;
        }

        if (nebulosity > 0) {
            levelDef.emissionNebula = NebulaProcedural.GenerateDef(nebulosity, levelDef);
        }
    }


    /**
     * The margin is 10% of maxX and is used on both axes. On a 12 by 7 map it is 1.2, so y must
     * lie strictly between -5.8 and 5.8.
     */
    private boolean shipWithinBounds(ShipDef ship) {
        float buffer = levelDef.maxX * 0.1f;
        return (ship.position.x + buffer < levelDef.maxX && ship.position.x - buffer > -levelDef.maxX && ship.position.y + buffer < levelDef.maxY && ship.position.y - buffer > -levelDef.maxY);
    }

    private void displayPreview() {
        if (mGLView == null) {
            mGLView = new MapPreviewGLSurfaceView(this);
            llPreview.addView(mGLView);
        }
        // The preview gets the spawn-zone data alongside the level. Both values are null for fixed
        // maps.
        mGLView.setLevel(levelDef, _startAngle, _minSpawnFromCentreDist);

        displayWeapons();
    }

    private void displayWeapons() {
        try {
            // Every inventory item is marked enabled before display. A new adapter is built on
            // each call from the current inventory and the player's state.
            JSONObject invState = levelDef.inventory.getStateJSON();
            JSONArray items = invState.getJSONArray("arrItems");

            JSONObject item;
            for (int i=0; i<items.length(); i++) {
                item = items.getJSONObject(i);
                item.put("Enabled", true);
                //Enable all weapons
            }

            _weaponAdapter = new WeaponAdapter(this, items, Provider.getPlayerState(getApplicationContext()), rlRoot);
            _weaponAdapter.setItemLayout(R.layout.weapon_item_newgame);
            gvWeapons.setAdapter(_weaponAdapter);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the online game. It checks player counts, applies mode settings, then calls
     * Provider.initGame on a worker thread with the level XML, the local fleet and the player ids.
     * gameSent or gameSendError reports the result. An early return here leaves btnInitGame
     * disabled.
     */
    private void sendGameInit() {
        btnInitGame.setEnabled(false);
        if (levelDef.players.size() <= 1) {
            PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, "You may not play with yourself", Toast.LENGTH_LONG, rlRoot);
            return;
        }
        if ((levelID != -1) && (levelDef.players.size() != arrSelectedPlayers.size())) {
            PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, "Selected map is for " + String.valueOf(levelDef.players.size()) + " players.", Toast.LENGTH_LONG, rlRoot);
            return;
        }
        if (arrSelectedPlayers.size() == 0) {
            PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, "Select some players", Toast.LENGTH_LONG, rlRoot);
            return;
        }

        applyGameModes();

        pd = ProgressDialog.show(this, getString(R.string.sending), getString(R.string.initialising_game));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Player ids are listed in selection order, so an auto-match slot contributes 0.
                // The list is stored under key 2.
                Map<Integer, ArrayList<Integer>> players = new HashMap<Integer, ArrayList<Integer>>();
                ArrayList<Integer> playersList = new ArrayList<Integer>();

                try {
                    for (JSONObject selectedPlayer : arrSelectedPlayers) {
                        playersList.add(selectedPlayer.getInt("playerID"));
                    }

                    players.put(2, playersList);

                    // The app's version code is sent along. If the package lookup fails, 0 is
                    // sent.
                    int versionCode = 0;
                    try {
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException ex) {
                        ex.printStackTrace();
                    }

                    // The generated spawn zone travels inside the level. For fixed maps these are
                    // null.
                    levelDef.zoneStartAngle = _startAngle;
                    levelDef.zoneMinSpawnFromCentreDist = _minSpawnFromCentreDist;

                    newGameID = Provider.initGame(getApplicationContext(), levelDef.toXMLString(getApplicationContext()), Provider.getPlayerID(CreateGameMultiplayerActivity.this), _playerShips, 1, players, versionCode, registrationId, _minMaxPower, _sharedMapID);
                    gameSent.sendEmptyMessage(0);

                } catch (JSONException e) {
                    e.printStackTrace();
                    gameSendError.sendEmptyMessage(0);
                }
            }
        }).start();

    }
    private final Handler gameSent = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // Dismissing is guarded, because the dialog may no longer be attached when the
                // message arrives.
                pd.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only a positive ID counts as success and closes the screen; otherwise the error is
            // reported through gameSendError.
            if (newGameID > 0) {
                PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, "Game ID [" + String.valueOf(newGameID) + "] " + Provider.getInitGameMessage(), Toast.LENGTH_LONG, rlRoot);
                CreateGameMultiplayerActivity.this.finish();
            } else {
                gameSendError.sendEmptyMessage(0);
            }
        }

    };

    private final Handler gameSendError = new Handler() {
        public void handleMessage(Message msg) {
            try {
                pd.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Both outcomes show Provider.getInitGameMessage, so the server's message is shown on
            // error as well as on success.
            PosteroToast.ShowToast(CreateGameMultiplayerActivity.this, getString(R.string.error) + ": " + Provider.getInitGameMessage(), Toast.LENGTH_LONG, rlRoot);
            // The buttons hidden when the fleet came back are shown again, so the game can be sent again.
            btnSelectShips.setVisibility(View.VISIBLE);
            btnInitGame.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Writes the screen's settings onto levelDef. "some" sets 25-45 s delays and at most 2
     * power-ups, "many" sets 15-35 s and at most 4, and "none" only turns power-ups off. The
     * mode's inventory is copied from its base level, and pro also copies requirements. It is
     * called before every hand-off, because a map change replaces levelDef.
     */
    private void applyGameModes() {

        if (powerupMode.equals("none")) {
            levelDef.powerUpsEnabled = false;
        } else if (powerupMode.equals("some")) {
            levelDef.powerUpsEnabled = true;
            levelDef.minPowerUpDelayS = 25;
            levelDef.maxPowerUpDelayS = 45;
            levelDef.maxPowerUps = 2;
            levelDef.resetPowerUpDelays = true;
        } else if (powerupMode.equals("many")) {
            levelDef.powerUpsEnabled = true;
            levelDef.minPowerUpDelayS = 15;
            levelDef.maxPowerUpDelayS = 35;
            levelDef.maxPowerUps = 4;
            levelDef.resetPowerUpDelays = true;
        }

        levelDef._gameMode = this.gameMode;

        if (gameMode == Level.GameMode.pro) {
            Level def = new Level(getResources().getXml(R.xml.base_level_pro), getApplicationContext());
            levelDef.inventory = def.inventory;
            levelDef.requirements = def.requirements;
        } else if (gameMode == Level.GameMode.carnage) {
            Level def = new Level(getResources().getXml(R.xml.base_level_carnage), getApplicationContext());
            levelDef.inventory = def.inventory;
        } else {
            Level def = new Level(getResources().getXml(R.xml.base_level_normal), getApplicationContext());
            levelDef.inventory = def.inventory;
        }

    }

    /**
     * Circle-to-circle test against every planet accepted so far; the first hit ends the scan.
     */
    private boolean overlapsExistingPlanet(PlanetDef planet) {
        boolean overlaps = false;
        for (PlanetDef otherPlanet : levelDef.planets) {
            if (MathUtils.collideCircleCircle(planet.getPosition(), otherPlanet.getPosition(),
                    planet.getRadius(), otherPlanet.getRadius())) {
                overlaps = true;
                break;
            }
        }
        return overlaps;
    }

    /**
     * Tests the ship, with its hit radius widened by buffer, against each planet in levelDef. From
     * inside that planet loop it also tests against the ships already in levelDef.players, using
     * their own hit radius.
     */
    private boolean shipOverlapsPlanetOrOtherShip(ShipDef ship, float buffer) {
        boolean overlaps = false;

        for (PlanetDef planet : levelDef.planets) {
            if (MathUtils.collideCircleCircle(ship.position, planet.getPosition(), ship.hitRadius + buffer, planet.getRadius())) {
                overlaps = true;
                break;
            }
            for (PlayerDef player : levelDef.players) {
                for (ShipDef anotherShip : player.ships) {
                    if (MathUtils.collideCircleCircle(ship.position, anotherShip.position, ship.hitRadius + buffer, anotherShip.hitRadius)) {
                        overlaps = true;
                        break;
                    }
                }
            }
        }

        return overlaps;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the open overlay and its fragment, then the mode panel, and otherwise
        // toggles the exit prompt. Returning true keeps the system from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.selector != null) {
                if (this.selector.getParent() == this.rlRoot) {
                    rlRoot.removeView(this.selector);
                    try {
                        // The fragment is removed according to the last map source chosen.
                        // Failures, such as a fragment that was never added, are ignored.
                        if (_blnMyMaps) {
                            getSupportFragmentManager().beginTransaction().remove(my_maps_fragment).commit();
                        } else {
                            getSupportFragmentManager().beginTransaction().remove(community_maps_fragment).commit();
                        }
                    } catch (Exception ex) {
                        //ignore
                    }
                    MyApplication.hideSystemUI(this);
                    return true;
                }
            }

            if (this.rlSelectGameMode.getVisibility() == View.VISIBLE) {
                this.rlSelectGameMode.setVisibility(View.GONE);
                return true;
            }

            if (!paExit.isVisible()) paExit.show();
            else paExit.hide();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final Handler friendAdded = new Handler() {
        public void handleMessage(Message msg) {
            // The message's what carries the player id. The button stored by onAddClick is taken
            // out of the map and gets its add icon back.
            int newFriendID = msg.what;

            ((ImageView)addingFriends.remove(newFriendID)).setImageResource(R.drawable.ui_add);

            friendsAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Nothing here responds to fragment interactions.
     */
    @Override
    public void onFragmentInteraction(String id) {

    }
}
