package fenvetix.postero;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Augment;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

/**
 * Extends BaseGameActivity so that getApiClient is available for the achievement unlocked when the
 * generator reaches its cap.
 */
public class EditPlayerShip extends BaseGameActivity {

	/**
	 * ID of the item whose unlock dialog is open; upgradeWeaponClick sets it and upgradeWeapon
	 * reads it once the user confirms.
	 */
	private int _upgradeWeaponID;
	/**
	 * Chosen in the customisation unlock dialog; true makes unlockCust apply the item to every
	 * ship in _shipIDsToUnlockFor at the multiplied rate instead of to this ship alone.
	 */
	private boolean _unlockForAllShips;
	/**
	 * Property ID taken from the tapped upgrade button so that the confirm callback can pass it to
	 * upgradeProp.
	 */
	private int _upgradePropID;
	/**
	 * Deep copy of the ship's Customisation object, taken before a locked item is previewed;
	 * revertLastCustomisation restores it, and null means no snapshot is held.
	 */
	private JSONObject _lastCust;
	/**
	 * Player-wide state from Provider. Its credits, xp and walkthroughProgress values are read
	 * here, and every purchase writes the reduced credits back through savePlayerStateLocal.
	 */
	private JSONObject _playerState;
	private RelativeLayout rlSpecialWeaponsParent;
	private RelativeLayout rlEquipParent;
	private ShipDef _shipDef;
	/**
	 * Extra generator capacity from equipped aux generator augments, 2 per equip. refreshWeapons
	 * recounts it from scratch, and emptyPort and selectWeaponClick adjust it in place when a port
	 * changes.
	 */
	private int _auxPower;
	private EquipPropertyAdapter equipPropAdapter;
	private LinearLayout llMaterial;
	private LinearLayout llEffects;
	private LinearLayout llPreview;
	private ShipViewerGL shipViewer;
	private LinearLayout llPlayerInfo;
	private TextView txtShipLevel;
	private Drawable _sddPower;
	private TextView txtPowerBarLabel;
	private TextView txtBaseType;
	private EditText txtShipName;
	private ListView lvEquipProps;
	private TextView lblPropCredit;
	private TextView lblMaxPropCredit;
	private RelativeLayout rlPropCreditParent;
	/**
	 * Full width of the power bar in dp. refreshPower converts it to pixels and scales both bar
	 * segments against MaxMaxEquipCredit plus _auxPower.
	 */
	private final float POWER_BAR_WIDTH = 120F;
	private final int MAX_EQUIP_WEAPONS = 4;
	/**
	 * Per-ship price factor used when a customisation is bought for several ships at once; the
	 * total is cost times this factor times the number of ships.
	 */
	private final float ALL_SHIPS_COST_MULTIPLIER = 0.75f;
	private TextView txtXPLabel;
	private TextView txtXP;

	private ImageView ivShipIcon;
	private Button btnUpgradePower;

	private ProgressDialog pdLoading;
	private RelativeLayout rlAbilities;
	private Typeface face;

	private GridView gvSpecialWeapons;
	private GridView gvEquipWeapons;
	private GridView gvAugments;

	private Button btnSystems;
	private Button btnHardware;
	private Button btnCustomise;

	private WeaponAdapter _weaponAdapter;
	/**
	 * Adapter for the hardware port grid; it is backed by equippedWeapons rather than by the full
	 * weapons list.
	 */
	WeaponAdapter _ewAdapter;
	/**
	 * Request code for the base picker, which is started when no ship ID was supplied;
	 * onActivityResult matches on it.
	 */
	private final int SELECT_SHIP_BASE = 1;
	/**
	 * 0 while the ship has never been saved; SaveShip replaces it with the positive ID returned by
	 * Provider.updateShip.
	 */
	private int shipID = 0;
	/**
	 * The ship being edited. Every panel reads from this object and writes back to it, and
	 * SaveShip sends the whole object to Provider.updateShip.
	 */
	private JSONObject ship;
	/**
	 * The ship's weapons array, shared by the three chooser adapters; how many ports hold each
	 * entry is tracked in that entry's NumEquips.
	 */
	private JSONArray weapons;

	/**
	 * Power consumed: the sum of property Values plus Power minus OnboardPower for each equipped
	 * item that is not an aux generator. It is checked against MaxEquipCredit plus _auxPower.
	 */
	private int powerUsed;
	private Button btnSave;
	private Button btnCancel;
	private Button btnScrap;
	private Button btnNone;
	private GridView gvSpecialAbilities;
	WeaponAdapter _weaponAdapter2;
	
	/**
	 * Index into equippedWeapons of the locked port whose unlock dialog is open.
	 */
	private int _upgradePortIndex;

	private Button btnHelp;
	private TextView txtHarwarePowerUsageTotal;
	private TextView txtSystemsPowerUsageTotal;
	private LinearLayout llCustomisation;

	private LinearLayout llSetup; // main setup panel

	private JSONObject _customisations;
	/**
	 * True only when Save was pressed, so that shipSaved finishes the activity; the automatic save
	 * of a newly built ship leaves it false and the editor stays open.
	 */
	private boolean closeAfterSave = false;
	private ViewGroup _rootView;
	
	private boolean shipBundled;
	
	private TextView txtAT1;
	private TextView txtAT2;
	private TextView txtAT3;
	
	private ArrayList<String> arrEquipProps = new ArrayList<String>();
	/**
	 * Set while a locked customisation is being previewed. Save and the unlock dialog's Cancel
	 * both revert the preview when this is still set.
	 */
	private boolean custNeedsReverting;
	/**
	 * IDs of all the player's ships, loaded off the main thread; used to work out which ships an
	 * all-ships unlock would cover.
	 */
	private ArrayList<Integer> _playerShipIDs;
	/**
	 * True when no customisation catalogue came with the intent, so the loader threads fetch it
	 * from Provider instead.
	 */
	private boolean _fetchCustomisations = false;
	
	/**
	 * Credits spent on the ship so far, read from CreditsSpent in displayShip; scrapping pays back
	 * half of it.
	 */
	private int shipValue;
	
	private TextView txtPowerUsed;
	
	WeaponAdapter _weaponAdapter3;
	/**
	 * One entry per hardware port: equipped items repeated NumEquips times, then enabled empty
	 * placeholders up to HardwarePorts, then locked placeholders up to MaxHardwarePorts. Repeated
	 * entries are the same JSONObject, so a change made through one slot shows in all of them.
	 */
	JSONArray equippedWeapons;

	private TextView txtMaxPower;

	/**
	 * Only dismisses the loading dialog. It is used where something else draws the ship, such as
	 * when a shipBase extra makes onCreate build the ship itself, or when no ship exists yet.
	 */
	private Handler custLoaded = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdLoading != null && pdLoading.isShowing())
				pdLoading.dismiss();
		}
	};
	
	PlayerDetailsBar _playerDetailsSmall;
	
	/**
	 * Created on the main thread while the activity is constructed, so its messages run there. The
	 * loader threads post to it once ship is filled in, and it then draws the panels and the
	 * preview.
	 */
	private Handler shipLoaded = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	if (pdLoading != null && pdLoading.isShowing())
				pdLoading.dismiss();
        	
				displayShip();
				displayPreview();
        }
    };

	private TextView lblGeneratorLabel;

	/**
	 * Tutorial step read from player state. Steps 1 and 2 drive the generator and property
	 * lessons, 3 or more lets Save persist progress, and 6 and 7 drive the naming and equipping
	 * lessons for a new ship.
	 */
	private int _walkthroughProgress;
	
	/**
	 * Marks the first onResume after onCreate, so that the details bar, which was just shown, is
	 * not refreshed again.
	 */
	private boolean _blnJustCreated = false;

	/**
	 * Port index chosen in the hardware grid. emptyPort and selectWeaponClick act on this slot; it
	 * is -1 until a port is tapped.
	 */
	private int _toSelectWeaponIndex = -1;

	private LinearLayout llGeneratorBox;

	/**
	 * Count passed in as numTrainingVessels, default 1. While it is 1, the scrap guard blocks
	 * scrapping a saved ship whose ShipBaseID is 7.
	 */
	private int _numTrainingVessels = 1;

	/**
	 * Set while the walkthrough waits for a generator upgrade; the next generator dialog
	 * highlights its confirm button and then clears this flag.
	 */
	private boolean _midTutPowerUpgrade = false;

	/**
	 * Set by walkthrough step 2; the next property upgrade dialog highlights its confirm button
	 * and then clears this flag.
	 */
	private boolean _midTutFuelUpgrade = false;
	
	/**
	 * Two power-line paths leave the generator box: terminal1 through connector5 run to the
	 * Systems button, and the _b set runs to the Hardware button. arrangePowerLines positions
	 * them, and they are hidden while customisation is open.
	 */
	private ImageView terminal1;
	private ImageView terminal2;
	
	private ImageView connector1;
	private ImageView connector2;
	private ImageView connector3;
	private ImageView connector4;
	private ImageView connector5;
	
	private ImageView terminal1_b;
	private ImageView terminal2_b;
	
	private ImageView connector1_b;
	private ImageView connector2_b;
	private ImageView connector3_b;
	private ImageView connector4_b;
	private ImageView connector5_b;
	
	/**
	 * Layout params of the power-line views, fetched once in onCreate and edited in place by
	 * arrangePowerLines.
	 */
	RelativeLayout.LayoutParams lpTerminal1;
	RelativeLayout.LayoutParams lpTerminal2;
	
	RelativeLayout.LayoutParams lpConnector1;
	RelativeLayout.LayoutParams lpConnector2;
	RelativeLayout.LayoutParams lpConnector3;
	RelativeLayout.LayoutParams lpConnector4;
	RelativeLayout.LayoutParams lpConnector5;
	
	RelativeLayout.LayoutParams lpTerminal1_b;
	RelativeLayout.LayoutParams lpTerminal2_b;
	
	RelativeLayout.LayoutParams lpConnector1_b;
	RelativeLayout.LayoutParams lpConnector2_b;
	RelativeLayout.LayoutParams lpConnector3_b;
	RelativeLayout.LayoutParams lpConnector4_b;
	RelativeLayout.LayoutParams lpConnector5_b;

	/**
	 * Offers one generator level at a price equal to the current MaxEquipCredit, so a generator at
	 * 6 costs 6 to reach 7. Confirming calls upgradePower.
	 */
	private View.OnClickListener upgradePowerClick = new View.OnClickListener() {

		public void onClick(View arg0) {
			try {
				final int cost = ship.getInt("MaxEquipCredit");
				
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_positive);

				PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this, _rootView);
				builder.setMessage("Upgrade the generator for " + getString(R.string.credit_currency) + String.valueOf(cost) + " credits?");
				builder.setTitle("Upgrade");
				builder.setNegativeButton("Cancel", null);
				builder.setPositiveButton("Upgrade", new View.OnClickListener() {

					public void onClick(View v) {
						upgradePower();
					}
				});
				
				builder.show();
				
				// During walkthrough step 1, a highlight that does not let clicks through is laid
				// over the confirm button, so it is the only way forward; the flag is cleared so
				// that later dialogs are not highlighted.
				if (_midTutPowerUpgrade) {
					Button posButton = builder.getPositiveButton();
					WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, posButton, _rootView);
					highlight.setEnableClickThrough(false);
					_rootView.addView(highlight);
					
					_midTutPowerUpgrade = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_player_ship_beta);

		// Root of the layout; dialogs, toasts and walkthrough highlights are all attached to it.
		_rootView = (ViewGroup)findViewById(R.id.rootView);

		txtBaseType = (TextView) findViewById(R.id.txtBaseType);
		txtShipName = (EditText) findViewById(R.id.txtShipName);
		lvEquipProps = (ListView) findViewById(R.id.lvEquipProps);
		lblPropCredit = (TextView) findViewById(R.id.lblPropCredit);
		lblMaxPropCredit = (TextView) findViewById(R.id.lblMaxPropCredit);
		rlPropCreditParent = (RelativeLayout) findViewById(R.id.rlPropCreditParent);
		txtPowerBarLabel = (TextView) findViewById(R.id.txtPowerBarLabel);
		llPlayerInfo = (LinearLayout)findViewById(R.id.llPlayerInfo);
		llPreview = (LinearLayout)findViewById(R.id.llPreview);
		txtXPLabel = (TextView)findViewById(R.id.txtXPLabel);
		txtXP = (TextView)findViewById(R.id.txtXP);
		ivShipIcon = (ImageView)findViewById(R.id.ivShipIcon);
		btnHelp = (Button)findViewById(R.id.btnHelp);
		txtHarwarePowerUsageTotal = (TextView)findViewById(R.id.txtHarwarePowerUsageTotal);
		txtSystemsPowerUsageTotal = (TextView)findViewById(R.id.txtSystemsPowerUsageTotal);
		llCustomisation = (LinearLayout)findViewById(R.id.llCustomisation);
		llSetup = (LinearLayout)findViewById(R.id.llSetup);
		rlEquipParent = (RelativeLayout)findViewById(R.id.rlEquipParent);
		llGeneratorBox = (LinearLayout)findViewById(R.id.llPropCreditParentParent);
		
		rlSpecialWeaponsParent = (RelativeLayout)findViewById(R.id.rlSpecialWeaponsParent);
		lblGeneratorLabel = (TextView)findViewById(R.id.lblGeneratorLabel);
		
		rlAbilities = (RelativeLayout) findViewById(R.id.rlAbilities);
		gvSpecialWeapons = (GridView)findViewById(R.id.gvSpecialWeapons);
		gvEquipWeapons = (GridView)findViewById(R.id.gvEquipWeapons);
		gvSpecialAbilities = (GridView)findViewById(R.id.gvSpecialAbilities);		
		gvAugments =(GridView)findViewById(R.id.gvAugments);
		
		txtAT1 = (TextView)findViewById(R.id.txtAT1);
		txtAT2 = (TextView)findViewById(R.id.txtAT2);
		txtAT3 = (TextView)findViewById(R.id.txtAT3);
		
		btnNone = (Button)findViewById(R.id.btnNone);
		// btnNone empties whichever hardware port equippedWeaponClick last selected.
		btnNone.setOnClickListener(this.emptyPort);
		
		btnUpgradePower = (Button) findViewById(R.id.btnUpgradePower);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnScrap = (Button)findViewById(R.id.btnScrap);
		btnCustomise = (Button)findViewById(R.id.btnCustomise);
		btnSystems = (Button)findViewById(R.id.btnSystems);
		btnHardware = (Button)findViewById(R.id.btnHardware);
		
		// Each icon is drawn at a fraction of its intrinsic size (10% for the power icon, 20% for
		// the tab buttons) by setting its bounds, which setCompoundDrawables then uses as they
		// are.
		ScaleDrawable sd = new ScaleDrawable(getResources().getDrawable(R.drawable.power_icon_only), 0, 1f, 1f);
		_sddPower = sd.getDrawable();
		_sddPower.setBounds(0, 0, (int) (_sddPower.getIntrinsicWidth() * 0.1), (int) (_sddPower.getIntrinsicHeight() * 0.1));
		
		ScaleDrawable sdSystemsIcon = new ScaleDrawable(getResources().getDrawable(R.drawable.icon_settings), 0, 1f, 1f);
		Drawable systemsIcon = sdSystemsIcon.getDrawable();
		systemsIcon.setBounds(0, 0, (int) (systemsIcon.getIntrinsicWidth() * 0.2), (int) (systemsIcon.getIntrinsicHeight() * 0.2));
		btnSystems.setCompoundDrawables(systemsIcon, null, null, null);
		
		ScaleDrawable sdHardwareIcon = new ScaleDrawable(getResources().getDrawable(R.drawable.button_icon_hardware), 0, 1f, 1f);
		Drawable hardwareIcon = sdHardwareIcon.getDrawable();
		hardwareIcon.setBounds(0, 0, (int) (hardwareIcon.getIntrinsicWidth() * 0.2), (int) (hardwareIcon.getIntrinsicHeight() * 0.2));
		btnHardware.setCompoundDrawables(hardwareIcon, null, null, null);
		
		ScaleDrawable sdCustomiseIcon = new ScaleDrawable(getResources().getDrawable(R.drawable.button_icon_customise), 0, 1f, 1f);
		Drawable customiseIcon = sdCustomiseIcon.getDrawable();
		customiseIcon.setBounds(0, 0, (int) (customiseIcon.getIntrinsicWidth() * 0.2), (int) (customiseIcon.getIntrinsicHeight() * 0.2));
		btnCustomise.setCompoundDrawables(customiseIcon, null, null, null);
		
		// Opening customisation recentres the 3D preview; the Hardware and Systems panels shift it
		// sideways instead.
		btnCustomise.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				toggleCustomisation();
				
				shipViewer.setOffsetX(0f);
			}
		});
		
		btnSystems.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleSystems();
			}
		});
		
		btnHardware.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleHardware();
			}
		});
		
		TextView lblPowerUsed = (TextView)findViewById(R.id.txtPowerUsedLabel);
		txtPowerUsed = (TextView)findViewById(R.id.txtPowerUsed);
		
		TextView lblShipName = (TextView)findViewById(R.id.txtShipNameLabel);
		TextView lblMaxPower = (TextView)findViewById(R.id.txtMaxPowerLabel);
		txtMaxPower = (TextView)findViewById(R.id.txtMaxPower);
		txtShipLevel = (TextView)findViewById(R.id.txtShipLevel);
		TextView lblTapEquip = (TextView)findViewById(R.id.txtTapEquip);
		TextView lblSpecialWeapons = (TextView)findViewById(R.id.lblSpecialWeapons);

		// Extras are optional; without numTrainingVessels the default of 1 stays.
		if (getIntent().hasExtra("numTrainingVessels")) {
			_numTrainingVessels = getIntent().getIntExtra("numTrainingVessels", 1);
		}
		
		// The catalogue can arrive already serialised in the intent; otherwise
		// _fetchCustomisations makes the loader threads fetch it.
		if (getIntent().hasExtra("customisations")) {
			try {
				_customisations = new JSONObject(getIntent().getStringExtra("customisations"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			_fetchCustomisations = true;
		}

		// Three load paths: an existing ship passed whole in the ship extra, an existing ship
		// looked up by ID among the player's ships, or no ship ID at all. Each path runs its
		// Provider calls on a worker thread behind a progress dialog and reports back through a
		// handler.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("shipID")) {
			shipID = getIntent().getIntExtra("shipID", 0);
			
			pdLoading = ProgressDialog.show(EditPlayerShip.this, getString(R.string.loading), getString(R.string.please_wait));
			
			// With a ship extra the thread only parses it. If a shipBase extra is also present, it
			// just dismisses the dialog through custLoaded, because initNewShipFromShipBase below
			// builds and draws the ship.
			if (getIntent().hasExtra("ship")) {
				Thread th1 = new Thread(new Runnable() {
					
					public void run() {
						// Ship bundled
						try {
							ship = new JSONObject(getIntent().getStringExtra("ship"));
							
							if (_fetchCustomisations)
								_customisations = Provider.getPlayerShipCustomisations(EditPlayerShip.this, false);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						_playerShipIDs = Provider.getPlayerShipIDs(EditPlayerShip.this);
						
						if (!getIntent().hasExtra("shipBase")) {
							shipLoaded.sendEmptyMessage(0);
						} else {
							custLoaded.sendEmptyMessage(0);
						}
					}
				});
				th1.start();
			} else {
				shipBundled = false;
				Thread th1 = new Thread(new Runnable() {
					
					// Scans the player's ships for the requested ID; if none matches, ship stays
					// null when shipLoaded is posted.
					public void run() {
						JSONArray playerShips = Provider.getPlayerShips(EditPlayerShip.this, false);
						
						for(int i = 0; i < playerShips.length(); i ++) {
							JSONObject playerShip;
							try {
								playerShip = playerShips.getJSONObject(i);
								if (playerShip.optInt("ID") == shipID) {
									ship = playerShip;
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						_playerShipIDs = Provider.getPlayerShipIDs(EditPlayerShip.this);
						
						if (_fetchCustomisations)
							_customisations = Provider.getPlayerShipCustomisations(EditPlayerShip.this, false);
						
						shipLoaded.sendEmptyMessage(0);
					}
				});
				
				th1.start();
			} 
		} else {
			// With no ship ID, only the ship ID list and the catalogue are needed before a base is
			// chosen.
			pdLoading = ProgressDialog.show(EditPlayerShip.this, getString(R.string.loading), getString(R.string.please_wait));
				
			Thread th1 = new Thread(new Runnable() {
				
				public void run() {
					
					_playerShipIDs = Provider.getPlayerShipIDs(EditPlayerShip.this);
					if (_fetchCustomisations)
						_customisations = Provider.getPlayerShipCustomisations(EditPlayerShip.this, false);
					
					custLoaded.sendEmptyMessage(0);	
				}
			});
			th1.start();
		}
		
		// Player state is read on the main thread; walkthroughProgress keeps its default of 0 if
		// the key is absent.
		_playerState = Provider.getPlayerState(this);
		
		if (_playerState.has("walkthroughProgress")) {
			try {
				_walkthroughProgress = _playerState.getInt("walkthroughProgress");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A shipBase extra builds a new ship at once. With no ship ID, the base picker opens, and
		// Scrap and Cancel are hidden because there is nothing yet to scrap.
		if (getIntent().hasExtra("shipBase")) {
			
			try {
				initNewShipFromShipBase(new JSONObject(getIntent().getStringExtra("shipBase")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else if (shipID == 0) {
			Intent i = new Intent(this, PlayerShipBases.class);
			i.putExtra("selectBase", true);
			if (getIntent().hasExtra("viewShipBaseID")) {
				i.putExtra("viewShipBaseID", getIntent().getIntExtra("viewShipBaseID", 0));
			}

			// The result returns through onActivityResult, which builds the ship from the chosen
			// base or closes the editor if nothing was chosen.
			startActivityForResult(i, SELECT_SHIP_BASE);
			
			btnScrap.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
		} else if (shipBundled) {
			shipLoaded.sendEmptyMessage(0);
			
			btnScrap.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		} else {
			// Ship being loaded in background
			btnScrap.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);
		}

		btnUpgradePower.setOnClickListener(upgradePowerClick);
		
		// Four-step help tour. Each highlight's click handler builds and shows the next highlight
		// (generator box, Systems, Hardware, Customise), and the fourth gets a handler that does
		// nothing.
		btnHelp.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_general_button);
				WalkthroughHighlight highlight1 = new WalkthroughHighlight(EditPlayerShip.this, llGeneratorBox, _rootView, true);
				highlight1.setProgress(1, 4);
				highlight1.setShowDismissButton(getString(R.string.next) + ">");
				highlight1.setText(getString(R.string.help_generator), WalkthroughHighlight.TextPosition.Centre);
				highlight1.setOverrideClickHandler(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						WalkthroughHighlight highlight2 = new WalkthroughHighlight(EditPlayerShip.this, btnSystems, _rootView, true);
						highlight2.setProgress(2, 4);
						highlight2.setShowDismissButton(getString(R.string.next) + ">");
						highlight2.setText(getString(R.string.help_systems_setup), WalkthroughHighlight.TextPosition.Right);
						highlight2.setOverrideClickHandler(new Handler() {
							@Override
							public void handleMessage(Message msg) {
								WalkthroughHighlight highlight3 = new WalkthroughHighlight(EditPlayerShip.this, btnHardware, _rootView, true);
								highlight3.setProgress(3, 4);
								highlight3.setShowDismissButton(getString(R.string.next) + ">");
								highlight3.setText(getString(R.string.help_hardware), WalkthroughHighlight.TextPosition.Left);
								highlight3.setOverrideClickHandler(new Handler() {
									@Override
									public void handleMessage(Message msg) {
										WalkthroughHighlight highlight4 = new WalkthroughHighlight(EditPlayerShip.this, btnCustomise, _rootView, true);
										highlight4.setProgress(4, 4);
										highlight4.setShowDismissButton(getString(R.string.done));
										highlight4.setText(getString(R.string.help_customise), WalkthroughHighlight.TextPosition.Centre);
										highlight4.setOverrideClickHandler(new Handler(){
											public void handleMessage(Message msg) {
												// Dont do anything
											};
										});
										
										highlight4.show();
									};
								});
								
								highlight3.show();
							};
						});
						
						highlight2.show();
					};
				});
				
				highlight1.show();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_negative);
				finish();
			}
		});
		
		// A previewed but unbought customisation is reverted before saving, so the ship is never
		// saved with it. Walkthrough progress of 3 or more is persisted only here, which is how
		// the step reached in increasePropClick is kept.
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_positive);
				if (custNeedsReverting) {
					revertLastCustomisation();
					custNeedsReverting = false;
				}
				
				closeAfterSave = true;
				SaveShip();
				
				if (getResources().getBoolean(R.bool.enable_walkthrough)) {
					if (_walkthroughProgress >= 3) {
						// Persist walkthrough progress
						try {
							_playerState.put("walkthroughProgress", _walkthroughProgress);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
					}
				}
				
			}
		});
		
		// Scrapping is refused for a saved ship with ShipBaseID 7 while _numTrainingVessels is 1.
		// Otherwise the offer is half of CreditsSpent, truncated, so 45 spent gives 22.
		btnScrap.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_general_button);
				
				if (ship.optInt("ShipBaseID", 0) == 7 && _numTrainingVessels == 1 && shipID > 0) {
					PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,(RelativeLayout)findViewById(R.id.rootView));
					builder.setTitle(getString(R.string.error));
					builder.setMessage(getString(R.string.last_training_vessel_error));
					
					builder.setPositiveButton(getString(android.R.string.ok), null);
					
					builder.show();
					Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
				} else {
					final int scrapValue = (int) (shipValue / 2f);
					
					PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,(RelativeLayout)findViewById(R.id.rootView));
					builder.setMessage(getString(R.string.scrap_ship_message).replace("[value]", String.valueOf(scrapValue)));
					builder.setTitle(getString(R.string.scrap_ship_title));
					builder.setNegativeButton(getString(android.R.string.no), null);
					builder.setPositiveButton(getString(android.R.string.yes), new View.OnClickListener() {
						
						public void onClick(View v) {
							// Scrap the ship
							int scrapValue = (int) (shipValue / 2f);
							// Provider.scrapShip gets the same half value, recomputed when the
							// user confirms; the activity closes straight after.
							Provider.scrapShip(getApplicationContext(), shipID, scrapValue);
							Provider.playInterfaceSound(getBaseContext(), R.raw.interface_credit_earnt);
							finish();
						}
					});
					
					builder.show();
				}
			}
		});

		// onResume runs right after onCreate; this flag makes it skip refreshing the details bar
		// that is shown just below.
		_blnJustCreated = true;
		
		_playerDetailsSmall = new PlayerDetailsBar(EditPlayerShip.this, llPlayerInfo, R.layout.player_details_bar);
		_playerDetailsSmall.show();
		
		txtPowerBarLabel.setCompoundDrawables(_sddPower, null, null, null);
		
		face = Provider.getFont(getApplicationContext());
		txtBaseType.setTypeface(face);
		txtPowerBarLabel.setTypeface(face);
		txtShipName.setTypeface(face);
		lblSpecialWeapons.setTypeface(face);
		lblGeneratorLabel.setTypeface(face);
		txtXPLabel.setTypeface(face);
		txtXP.setTypeface(face);
		lblPowerUsed.setTypeface(face);
		txtPowerUsed.setTypeface(face);
		lblShipName.setTypeface(face);
		lblMaxPower.setTypeface(face);
		txtMaxPower.setTypeface(face);
		lblTapEquip.setTypeface(face);
		
		txtAT1.setTypeface(face);
		txtAT2.setTypeface(face);
		txtAT3.setTypeface(face);
		
		txtHarwarePowerUsageTotal.setTypeface(face);
		txtSystemsPowerUsageTotal.setTypeface(face);
		
		btnNone.setTypeface(face);
		
		btnCancel.setTypeface(face);
		btnSave.setTypeface(face);
		btnScrap.setTypeface(face);
		
		btnUpgradePower.setTypeface(face);
		
		btnSystems.setTypeface(face);
		btnHardware.setTypeface(face);
		btnCustomise.setTypeface(face);
		
		terminal1 = (ImageView)findViewById(R.id.terminal1);
		terminal2 = (ImageView)findViewById(R.id.terminal2);
		
		connector1 = (ImageView)findViewById(R.id.connector1);
		connector2 = (ImageView)findViewById(R.id.connector2);
		connector3 = (ImageView)findViewById(R.id.connector3);
		connector4 = (ImageView)findViewById(R.id.connector4);
		connector5 = (ImageView)findViewById(R.id.connector5);
		
		terminal1_b = (ImageView)findViewById(R.id.terminal1_b);
		terminal2_b = (ImageView)findViewById(R.id.terminal2_b);
		
		connector1_b = (ImageView)findViewById(R.id.connector1_b);
		connector2_b = (ImageView)findViewById(R.id.connector2_b);
		connector3_b = (ImageView)findViewById(R.id.connector3_b);
		connector4_b = (ImageView)findViewById(R.id.connector4_b);
		connector5_b = (ImageView)findViewById(R.id.connector5_b);
		
		// These casts need each power-line view to sit directly inside a RelativeLayout.
		lpTerminal1 = (RelativeLayout.LayoutParams) terminal1.getLayoutParams();
		lpTerminal2 = (RelativeLayout.LayoutParams) terminal2.getLayoutParams();
		
		lpConnector1 = (RelativeLayout.LayoutParams) connector1.getLayoutParams();
		lpConnector2 = (RelativeLayout.LayoutParams) connector2.getLayoutParams();
		lpConnector3 = (RelativeLayout.LayoutParams) connector3.getLayoutParams();
		lpConnector4 = (RelativeLayout.LayoutParams) connector4.getLayoutParams();
		lpConnector5 = (RelativeLayout.LayoutParams) connector5.getLayoutParams();
		
		lpTerminal1_b = (RelativeLayout.LayoutParams) terminal1_b.getLayoutParams();
		lpTerminal2_b = (RelativeLayout.LayoutParams) terminal2_b.getLayoutParams();
		
		lpConnector1_b = (RelativeLayout.LayoutParams) connector1_b.getLayoutParams();
		lpConnector2_b = (RelativeLayout.LayoutParams) connector2_b.getLayoutParams();
		lpConnector3_b = (RelativeLayout.LayoutParams) connector3_b.getLayoutParams();
		lpConnector4_b = (RelativeLayout.LayoutParams) connector4_b.getLayoutParams();
		lpConnector5_b = (RelativeLayout.LayoutParams) connector5_b.getLayoutParams();
		
		// One pulse animation is shared by both paths and started 200 ms apart on connectors 1 to
		// 4, so the glow seems to travel along each line.
		final Animation pulse = AnimationUtils.loadAnimation(this,R.anim.pulse);
		
		connector1.startAnimation(pulse);
		connector2.postDelayed(new Runnable() {
			
			public void run() {
				connector2.startAnimation(pulse);
			}
		}, 200L);
		connector3.postDelayed(new Runnable() {
			
			public void run() {
				connector3.startAnimation(pulse);
			}
		}, 400L);
		connector4.postDelayed(new Runnable() {
			
			public void run() {
				connector4.startAnimation(pulse);
			}
		}, 600L);
		
		connector1_b.startAnimation(pulse);
		connector2_b.postDelayed(new Runnable() {
			
			public void run() {
				connector2_b.startAnimation(pulse);
			}
		}, 200L);
		connector3_b.postDelayed(new Runnable() {
			
			public void run() {
				connector3_b.startAnimation(pulse);
			}
		}, 400L);
		connector4_b.postDelayed(new Runnable() {
			
			public void run() {
				connector4_b.startAnimation(pulse);
			}
		}, 600L);
		
		// Rectangles reused by arrangePowerLines for the on-screen positions of the generator box
		// and the two tab buttons.
		generatorRect = new Rect();
		setupButtonRect = new Rect();
		hardwareButtonRect = new Rect();
		
		// Posted to the root view's queue rather than run inline, so that the positions
		// arrangePowerLines reads come from views that have been laid out.
		_rootView.post(new Runnable() {
			
			public void run() {
				arrangePowerLines();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!_blnJustCreated)
			_playerDetailsSmall.refresh();
		
		_blnJustCreated = false;
		
		// Player state is reloaded on every resume, so credits or walkthrough progress changed on
		// other screens are picked up before checkWalkthrough decides whether to start a step.
		_playerState = Provider.getPlayerState(this);
		
		if (_playerState.has("walkthroughProgress")) {
			try {
				_walkthroughProgress = _playerState.getInt("walkthroughProgress");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		checkWalkthrough();
	}
	
	Rect generatorRect;
	Rect setupButtonRect;
	Rect hardwareButtonRect;

	/**
	 * Lays out both power lines from screen positions. Path A: terminal1 sits on the generator
	 * box's top edge at a quarter of its width, terminal2 sits 40 px above the Systems button's
	 * top, connector5 drops from the generator top to terminal2, and connector3 bridges across
	 * between connector4 and connector2. Path B mirrors this at three quarters of the width
	 * towards Hardware. For a box with left 100 and width 400, terminal1 is centred at x 200 and
	 * terminal1_b at x 400.
	 */
	private void arrangePowerLines() {
		llGeneratorBox.getGlobalVisibleRect(generatorRect);
		btnSystems.getGlobalVisibleRect(setupButtonRect);
		
		lpTerminal1.topMargin = generatorRect.top;
		lpTerminal1.leftMargin = generatorRect.left + generatorRect.width() / 4 - lpTerminal1.width / 2;
		
		lpTerminal2.topMargin = setupButtonRect.top - 40;
		lpTerminal2.leftMargin = setupButtonRect.left + setupButtonRect.width() / 2 - lpTerminal2.width / 2;
		
		// connector1 collapses to zero height, so connector2 sits directly above terminal1's top
		// edge.
		lpConnector1.height = 0;
		lpConnector1.topMargin = lpTerminal1.topMargin - lpConnector1.height;
		lpConnector1.leftMargin = lpTerminal1.leftMargin;
		
		lpConnector2.topMargin = lpConnector1.topMargin - lpConnector2.height;
		lpConnector2.leftMargin = lpTerminal1.leftMargin;
		
		// connector2's bottom equals the generator's top, so connector5 spans from the generator
		// top down to terminal2; for a top of 300 and terminal2 at 700, it is 400 tall with
		// topMargin 300.
		lpConnector5.height = lpTerminal2.topMargin - (lpConnector2.topMargin + lpConnector2.height); 
		lpConnector5.topMargin = lpTerminal2.topMargin - lpConnector5.height;
		lpConnector5.leftMargin = lpTerminal2.leftMargin;
		
		lpConnector4.topMargin = lpConnector5.topMargin - lpConnector4.height;
		lpConnector4.leftMargin = lpConnector5.leftMargin;
		
		lpConnector3.topMargin = lpConnector4.topMargin;
		// The bridge's width is the gap from connector4's right edge to connector2's left edge, at
		// connector4's height.
		lpConnector3.width = lpConnector2.leftMargin - (lpConnector4.leftMargin + lpConnector4.width);
		lpConnector3.leftMargin = lpConnector4.leftMargin + lpConnector4.width;
		
		btnHardware.getGlobalVisibleRect(hardwareButtonRect);
		
		lpTerminal1_b.topMargin = generatorRect.top;
		// Three quarters across, mirroring terminal1 at one quarter.
		lpTerminal1_b.leftMargin = generatorRect.left + generatorRect.width() * 3 / 4 - lpTerminal1_b.width / 2;
		
		lpTerminal2_b.topMargin = hardwareButtonRect.top - 40;
		lpTerminal2_b.leftMargin = hardwareButtonRect.left + hardwareButtonRect.width() / 2 - lpTerminal2_b.width / 2;
		
		lpConnector1_b.height = 0;
		lpConnector1_b.topMargin = lpTerminal1_b.topMargin - lpConnector1_b.height;
		lpConnector1_b.leftMargin = lpTerminal1_b.leftMargin;
		
		lpConnector2_b.topMargin = lpConnector1_b.topMargin - lpConnector2_b.height;
		lpConnector2_b.leftMargin = lpTerminal1_b.leftMargin;
		
		lpConnector5_b.height = lpTerminal2_b.topMargin - (lpConnector2_b.topMargin + lpConnector2_b.height); 
		lpConnector5_b.topMargin = lpTerminal2_b.topMargin - lpConnector5_b.height;
		lpConnector5_b.leftMargin = lpTerminal2_b.leftMargin;
		
		lpConnector4_b.topMargin = lpConnector5_b.topMargin - lpConnector4_b.height;
		lpConnector4_b.leftMargin = lpConnector5_b.leftMargin;
		
		// Unlike path A, this bridge sits at connector2_b's height and runs from connector2_b's
		// right edge to connector4_b's left edge.
		lpConnector3_b.topMargin = lpConnector2_b.topMargin;
		lpConnector3_b.width = lpConnector4_b.leftMargin - (lpConnector2_b.leftMargin + lpConnector2_b.width);
		lpConnector3_b.leftMargin = lpConnector2_b.leftMargin + lpConnector2_b.width;
	}
	
	/**
	 * Used when the customisation panel opens; showAllPowerLines brings the lines back when it
	 * closes or another tab takes over.
	 */
	private void hideAllPowerLines() {
		terminal1.setVisibility(View.GONE);
		terminal2.setVisibility(View.GONE);
		connector1.setVisibility(View.GONE);
		connector2.setVisibility(View.GONE);
		connector3.setVisibility(View.GONE);
		connector4.setVisibility(View.GONE);
		connector5.setVisibility(View.GONE);
		terminal1_b.setVisibility(View.GONE);
		terminal2_b.setVisibility(View.GONE);
		connector1_b.setVisibility(View.GONE);
		connector2_b.setVisibility(View.GONE);
		connector3_b.setVisibility(View.GONE);
		connector4_b.setVisibility(View.GONE);
		connector5_b.setVisibility(View.GONE);
	}
	
	private void showAllPowerLines() {
		terminal1.setVisibility(View.VISIBLE);
		terminal2.setVisibility(View.VISIBLE);
		connector1.setVisibility(View.VISIBLE);
		connector2.setVisibility(View.VISIBLE);
		connector3.setVisibility(View.VISIBLE);
		connector4.setVisibility(View.VISIBLE);
		connector5.setVisibility(View.VISIBLE);
		terminal1_b.setVisibility(View.VISIBLE);
		terminal2_b.setVisibility(View.VISIBLE);
		connector1_b.setVisibility(View.VISIBLE);
		connector2_b.setVisibility(View.VISIBLE);
		connector3_b.setVisibility(View.VISIBLE);
		connector4_b.setVisibility(View.VISIBLE);
		connector5_b.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs the walkthrough step for the current progress value, and only when the
	 * enable_walkthrough resource is true. Steps 1 and 2 apply only to a saved ship and disable
	 * Save until they are done; step 6 applies only when the ship is built from a shipBase extra.
	 */
	private void checkWalkthrough() {
		if (getResources().getBoolean(R.bool.enable_walkthrough)) {
			// Step 1: a highlight that blocks click-through sits over the generator upgrade
			// button, and _midTutPowerUpgrade makes upgradePowerClick highlight its confirm button
			// next.
			if (shipID != 0 && _walkthroughProgress == 1) {
				btnSave.setEnabled(false);
				// Point them at the generator upgrade
				PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
				builder.setTitle(getString(R.string.intro2_title2));
				builder.setMessage(getString(R.string.intro2_message2));
				builder.setPositiveButton(getString(R.string.affirmative), null);
				builder.setIsTutorial(true);
				
				WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, btnUpgradePower, _rootView);
				highlight.setEnableClickThrough(false);
				_rootView.addView(highlight);
				
				_midTutPowerUpgrade = true;
				
				builder.show();
			} else if (shipID != 0 && _walkthroughProgress == 2) {
				btnSave.setEnabled(false);
				// Let's explain how to upgrade / not waste fuel :)
				
				PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
				builder.setTitle(getString(R.string.intro3_title));
				builder.setMessage(getString(R.string.intro3_message));
				builder.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {
					
					public void onClick(View v) {
						WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, btnSystems, _rootView);
						highlight.setOverrideClickHandler(new Handler() {
							public void handleMessage(Message msg) {
								EditPlayerShip.this.btnSystems.performClick();
							}
						});
						_rootView.addView(highlight);
					}
				});
				builder.setIsTutorial(true);
				
				_midTutFuelUpgrade = true;
				
				builder.show();
			} else if (_walkthroughProgress == 6 && getIntent().hasExtra("shipBase")) {
				// Let's make them name their ship
				
				
				PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
				builder.setTitle(getString(R.string.intro10_title));
				builder.setMessage(getString(R.string.intro10_message));
				builder.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {
					
					public void onClick(View v) {
						WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, txtShipName, _rootView);
						_rootView.addView(highlight);
					}
				});
				
				builder.setIsTutorial(true);
				builder.show();
				
				// The first edit to the name sets progress to 7 and saves it; the check against 7
				// keeps later edits from replaying the chain.
				txtShipName.addTextChangedListener(new TextWatcher() {
					
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					public void afterTextChanged(Editable s) {
						if (_walkthroughProgress < 7) {
							_walkthroughProgress = 7;
							
							try {
								_playerState.put("walkthroughProgress", _walkthroughProgress);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
							
							// Next, guide them through equipping hardware
							PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
							builder.setTitle(getString(R.string.intro10b_title));
							builder.setMessage(getString(R.string.intro10b_message));
							builder.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {
								
								public void onClick(View v) {
									final WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, btnHardware, _rootView);
									highlight.setEnableClickThrough(true);
									highlight.setOverrideClickHandler(new Handler(){
										public void handleMessage(Message msg) {
											EditPlayerShip.this.btnHardware.performClick();
											Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
											
											
											PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
											builder.setTitle(getString(R.string.intro10c_title));
											builder.setMessage(getString(R.string.intro10c_message));
											builder.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {
												
												public void onClick(View v) {
													// getChildAt(0) is the first port cell the grid has
													// drawn, so the Hardware panel must already show its
													// children when this runs.
													final WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, gvEquipWeapons.getChildAt(0), _rootView);
													highlight.setEnableClickThrough(true);
													highlight.setOverrideClickHandler(new Handler(){
														public void handleMessage(Message msg) {
															gvEquipWeapons.getChildAt(0).performClick();
															Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
															
															PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
															builder.setTitle(getString(R.string.intro10d_title));
															builder.setMessage(getString(R.string.intro10d_message));
															builder.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {
																
																public void onClick(View v) {
																	View homingTorpedoView = _weaponAdapter.getHomingTorpedoView();
																	
																	final WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, homingTorpedoView, _rootView);
																	highlight.setEnableClickThrough(true);
																	highlight.setOverrideClickHandler(new Handler(){
																		public void handleMessage(Message msg) {
																			_weaponAdapter.getHomingTorpedoView().performClick();
																			Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
																			
																			
																			PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
																			builder.setTitle(getString(R.string.intro10e_title));
																			builder.setMessage(getString(R.string.intro10e_message));
																			builder.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {
																				
																				public void onClick(View v) {
																					Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
																					
																					
																					PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
																					builder.setTitle(getString(R.string.intro10f_title));
																					builder.setMessage(getString(R.string.intro10f_message));
																					builder.setPositiveButton(getString(R.string.affirmative), new View.OnClickListener() {
																						
																						public void onClick(View v) {
																							WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, btnSave, _rootView);
																							_rootView.addView(highlight);
																						}
																					});
																					
																					builder.setIsTutorial(true);
																					builder.show();
																				}
																			});
																			builder.setIsTutorial(true);
																			builder.show();
																		};
																	});
																	_rootView.addView(highlight);
																}
															});
															builder.setIsTutorial(true);
															builder.show();
														};
													});
													_rootView.addView(highlight);
												}
											});
											builder.setIsTutorial(true);
											builder.show();
										};
									});
									
									_rootView.addView(highlight);
								}
							});
							builder.setIsTutorial(true);
							builder.show();
						}
					}
				});
			}
		}
	}

	/**
	 * Creates the GL viewer once, on the first call where ship is set, and then sends the current
	 * _shipDef to it on every call.
	 */
	private void displayPreview() {
		
		if (shipViewer == null && ship != null) {
			shipViewer = new ShipViewerGL(EditPlayerShip.this, Provider.getOptions(EditPlayerShip.this));
			llPreview.addView(shipViewer);
		}
				
		if (ship != null) {
			shipViewer.setShip(_shipDef, true);
		}
	}
	
	/**
	 * Writes the name, passed through ProfanityFilter, and a Level derived from powerUsed into the
	 * ship, then saves it on a worker thread behind a progress dialog. A positive ID from
	 * Provider.updateShip counts as success and is stored into both shipID and the ship, so later
	 * saves carry that ID; zero or less goes to shipSaveFail.
	 */
	private void SaveShip() {

		try {
			ship.put("Name", Provider.ProfanityFilter(this, String.valueOf(txtShipName.getText())));
			ship.put("Level", Provider.getShipLevel(powerUsed));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		pd = ProgressDialog.show(EditPlayerShip.this, getString(R.string.saving), getString(R.string.saving_ship));

		Thread th = new Thread(new Runnable() {

			public void run() {
				int shipID = Provider.updateShip(EditPlayerShip.this, EditPlayerShip.this.ship);
				if (shipID > 0) {
					EditPlayerShip.this.shipID = shipID;
					try {
						EditPlayerShip.this.ship.put("ID", shipID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					shipSaved.sendEmptyMessage(0);
				} else {
					shipSaveFail.sendEmptyMessage(0);
				}
			}
		});

		th.start();
	}

	private ProgressDialog pd;

	/**
	 * Closes the activity only after a save the user asked for; the automatic save after choosing
	 * a base keeps the editor open.
	 */
	private Handler shipSaved = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();

			if (closeAfterSave) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
				finish();
			}
		}
	};
	
	/**
	 * On failure the editor stays open with its unsaved changes intact.
	 */
	private Handler shipSaveFail = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
			
			Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
			
			PosteroToast.ShowToast(EditPlayerShip.this, "Error saving ship", Toast.LENGTH_LONG, _rootView);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than OK from the base picker, including the user backing out, closes
		// the editor, since there is no ship to edit.
		if ((requestCode == SELECT_SHIP_BASE) && (resultCode == RESULT_OK)) {
			JSONObject shipBase;
			try {
				shipBase = new JSONObject(data.getStringExtra("shipBase"));
				initNewShipFromShipBase(shipBase);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			finish();
		}
	}
	
	/**
	 * Builds a fresh ship object from a base definition. It copies the base's identity, handling
	 * and capacity fields, sets CreditsSpent to the base Cost so that scrapping returns half the
	 * purchase price, and zeroes every combat statistic. It then saves at once so the ship gets an
	 * ID before any editing.
	 */
	private void initNewShipFromShipBase(JSONObject shipBase) {

		try {
			ship = new JSONObject();
			// shipID is still 0 here for a ship that has not been saved.
			ship.put("ID", shipID);
			ship.put("BaseName", shipBase.getString("Name"));

			ship.put("ShipBaseID", shipBase.getInt("ID"));

			ship.put("Description", shipBase.getString("Description"));

			ship.put("HitRadius", shipBase.getDouble("HitRadius"));
			ship.put("DampenRate", shipBase.getDouble("DampenRate"));
			ship.put("DampenEnabled", shipBase.getBoolean("DampenEnabled"));

			ship.put("MaxEquipCredit", shipBase.getInt("MaxEquipCredit"));
			ship.put("MaxMaxEquipCredit", shipBase.getInt("MaxMaxEquipCredit"));

			ship.put("HardwarePorts", shipBase.getInt("HardwarePorts"));
			ship.put("MaxHardwarePorts", shipBase.getInt("MaxHardwarePorts"));
			
			ship.put("HardwarePortCost", shipBase.getInt("HardwarePortCost"));
			
			// Set at start
			ship.put("CreditsSpent", shipBase.getInt("Cost"));
			ship.put("XP", 0);
			// Set over time
			ship.put("DamageTaken", 0.0);
			ship.put("DamageDealt", 0.0);
			ship.put("Caps", 0);
			ship.put("Hits", 0);
			ship.put("Shots", 0);
			ship.put("ShipsDestroyed", 0);
			ship.put("PowerUpsCollected", 0);
			ship.put("Wins", 0);
			ship.put("Losses", 0);
			ship.put("Draws", 0);
			ship.put("TimesDestroyed", 0);
			ship.put("Chardsy", 0);

			ship.put("PlayerID", Provider.getPlayerID(getApplicationContext()));

			JSONArray eqProps = new JSONArray();
			JSONArray baseProps = shipBase.getJSONArray("equipProps");

			// Properties start at their InitValue while the running total has not passed
			// MaxEquipCredit. The check runs before adding, so the property that crosses the limit
			// keeps its value and later ones get 0. With a cap of 5 and init values 3, 3, 2, the
			// values become 3, 3, 0 and powerUsed is 6.
			powerUsed = 0;
			for (int i = 0; i < baseProps.length(); i++) {
				JSONObject prop = baseProps.getJSONObject(i);
				int initVal = prop.getInt("InitValue");
				if (powerUsed  <= shipBase.getInt("MaxEquipCredit")) {
					powerUsed += initVal;
					prop.put("Value", initVal);
				} else {
					prop.put("Value", 0);
				}

				eqProps.put(prop);
			}

			ship.put("equipProps", eqProps);

			JSONArray baseWeapons = shipBase.getJSONArray("weapons");
			// The base's weapons array becomes the ship's own, so equip counts are stored on these
			// entries.
			ship.put("weapons", baseWeapons);

			// closeAfterSave false keeps the editor open after this first save; the ship is drawn
			// at once, without waiting for the save thread.
			closeAfterSave = false;
			SaveShip();

			displayShip();
			displayPreview();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void displayShip() {
		// _shipDef is rebuilt first because refreshProps hands it to the property adapter and
		// displayPreview renders it.
		_shipDef = ShipDef.fromPlayerShip(ship);
		
		try {
			txtBaseType.setText(ship.getString("BaseName"));
			if (ship.has("Name")) {
				txtShipName.setText(ship.getString("Name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		txtXP.setText(String.valueOf(ship.optInt("XP", 0)));

		shipValue = 0;
		try {
			shipValue = ship.getInt("CreditsSpent");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if (ivShipIcon != null)
			ivShipIcon.setImageResource(ShipDef.getIconResource(ship.optInt("ShipBaseID")));

		// Order matters: refreshProps resets powerUsed to the property total, refreshWeapons adds
		// hardware power and recounts _auxPower, and refreshPower draws the bar from both.
		refreshProps();
		refreshWeapons();
		refreshPower();
	}

	/**
	 * Recomputes powerUsed from scratch as the sum of property Values, discarding any hardware
	 * power added before; callers run refreshWeapons afterwards to add it back.
	 */
	private void refreshProps() {
		try {

			// Determine power used off props
			powerUsed = 0;
			JSONArray equipProps = ship.getJSONArray("equipProps");

			// Pushes the current property values into the render definition.
			ShipDef.updateProps(_shipDef, equipProps);
			
			for (int i = 0; i < equipProps.length(); i++) {
				JSONObject prop = equipProps.getJSONObject(i);
				powerUsed += prop.getInt("Value");
			}
			
			txtSystemsPowerUsageTotal.setText(String.valueOf(powerUsed));

			// The old adapter's glows are cleared before it is replaced, since its views are
			// dropped with it.
			if (equipPropAdapter != null)
				equipPropAdapter.RemoveGlows();

			equipPropAdapter = new EquipPropertyAdapter(this, R.layout.equip_property_item, equipProps, Provider.getPlayerState(getApplicationContext()), true, true, true, true, rlEquipParent);
			equipPropAdapter.setShipDef(_shipDef);
			
			equipPropAdapter.setOnIncreaseClick(increasePropClick);
			equipPropAdapter.setOnDecreaseClick(decreasePropClick);
			equipPropAdapter.setOnUpgradeClick(upgradeClickHandler);
			
			// During walkthrough steps 1 and 2 on a saved ship, the adapter is told through
			// setOnlyEnableFuelIncrease to keep only that one increase control usable.
			if (getResources().getBoolean(R.bool.enable_walkthrough)) {
				if (shipID != 0) {
					if (_walkthroughProgress == 2 || _walkthroughProgress == 1) {
						equipPropAdapter.setOnlyEnableFuelIncrease(true);
					}
				}
			}

			lvEquipProps.setAdapter(equipPropAdapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the power bar and the generator upgrade button, scaling both bar widths against the
	 * largest possible capacity. Example: a 240 px bar, MaxMaxEquipCredit 10, MaxEquipCredit 6,
	 * _auxPower 2 and powerUsed 5 give capacity 8 and 3 free. The free segment is then 3*240/12 =
	 * 60 px and the capacity segment 8*240/12 = 160 px, labelled 3/8.
	 */
	private void refreshPower() {
		try {
			// Set prop credit bars

			int PowerBarWidthPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, POWER_BAR_WIDTH, getResources().getDisplayMetrics());

			int MaxMaxEquipCredit = ship.getInt("MaxMaxEquipCredit") + _auxPower;
			int MaxEquipCredit = ship.getInt("MaxEquipCredit") + _auxPower;

			// Free power; it is also kept in _powerAvailable for the weapon choosers.
			int CurrentEquipCredit = MaxEquipCredit - powerUsed;

			// Multiplying before dividing keeps integer precision; MaxMaxEquipCredit plus
			// _auxPower has to be non-zero here.
			int width = (CurrentEquipCredit * PowerBarWidthPX) / MaxMaxEquipCredit;
			lblPropCredit.setLayoutParams(new RelativeLayout.LayoutParams(width, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

			width = (MaxEquipCredit * PowerBarWidthPX) / MaxMaxEquipCredit;
			lblMaxPropCredit.setLayoutParams(new RelativeLayout.LayoutParams(width, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

			// The button shows the price of the next level, which is the current MaxEquipCredit;
			// it is blank and disabled once the generator reaches MaxMaxEquipCredit.
			if (ship.getInt("MaxEquipCredit") < ship.getInt("MaxMaxEquipCredit")) {
				btnUpgradePower.setText(getString(R.string.credit_currency) + String.valueOf(ship.getInt("MaxEquipCredit")));
				btnUpgradePower.setEnabled(true);
			} else {
				btnUpgradePower.setText("");
				btnUpgradePower.setEnabled(false);
			}
			
			txtPowerBarLabel.setText(String.valueOf(CurrentEquipCredit) + "/" + String.valueOf(MaxEquipCredit));
			
			_powerAvailable = CurrentEquipCredit;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the three chooser grids and the hardware port grid from the weapons array, and adds
	 * hardware power to powerUsed, so it must run after refreshProps. Each chooser is its own
	 * adapter over the same array, filtered by type 1, 3 and 2 into the special weapons, special
	 * abilities and augments grids. A grid and its label are hidden when the filter leaves
	 * nothing.
	 */
	private void refreshWeapons() {
		try {
			weapons = ship.getJSONArray("weapons");
			_weaponAdapter = new WeaponAdapter(this, weapons, Provider.getPlayerState(getApplicationContext()),_rootView);
			_weaponAdapter.setItemLayout(R.layout.weapon_item_detail);
			_weaponAdapter.setOnUpgradeClickListener(upgradeWeaponClick);
			_weaponAdapter.setOnClickListener(selectWeaponClick);
			_weaponAdapter.filterByType(1);
			
			if (_weaponAdapter.getCount() > 0) {
				gvSpecialWeapons.setVisibility(View.VISIBLE);
				txtAT1.setVisibility(View.VISIBLE);
				
				gvSpecialWeapons.setAdapter(_weaponAdapter);
			} else {
				gvSpecialWeapons.setVisibility(View.GONE);
				txtAT1.setVisibility(View.GONE);
			}
			
			gvSpecialWeapons.setAdapter(_weaponAdapter);
			
			_weaponAdapter2 = new WeaponAdapter(this, weapons, Provider.getPlayerState(getApplicationContext()),_rootView);
			_weaponAdapter2.setItemLayout(R.layout.weapon_item_detail);
			_weaponAdapter2.setOnUpgradeClickListener(upgradeWeaponClick);
			_weaponAdapter2.setOnClickListener(selectWeaponClick);
			_weaponAdapter2.filterByType(3);
			
			if (_weaponAdapter2.getCount() > 0) {
				gvSpecialAbilities.setVisibility(View.VISIBLE);
				txtAT2.setVisibility(View.VISIBLE);

				gvSpecialAbilities.setAdapter(_weaponAdapter2);
			} else {
				gvSpecialAbilities.setVisibility(View.GONE);
				txtAT2.setVisibility(View.GONE);
			}
			
			_weaponAdapter3 = new WeaponAdapter(this, weapons, Provider.getPlayerState(getApplicationContext()),_rootView);
			_weaponAdapter3.setItemLayout(R.layout.weapon_item_detail);
			_weaponAdapter3.setOnUpgradeClickListener(upgradeWeaponClick);
			_weaponAdapter3.setOnClickListener(selectWeaponClick);
			_weaponAdapter3.filterByType(2);
			
			if (_weaponAdapter3.getCount() > 0) {
				gvAugments.setVisibility(View.VISIBLE);
				txtAT3.setVisibility(View.VISIBLE);
				
				gvAugments.setAdapter(_weaponAdapter3);
			} else {
				gvAugments.setVisibility(View.GONE);
				txtAT3.setVisibility(View.GONE);
			}
			
			// Initialise the _ewAdapter with the current number of equipped weapons
			equippedWeapons = new JSONArray();
		
			// _auxPower is recounted from NumEquips: each aux generator equip adds 2 capacity and
			// counts nothing towards hardware power, while every other equip costs Power minus
			// OnboardPower.
			_auxPower  = 0;
			
			int hardwarePower = 0;
			for (int i =  0; i < weapons.length(); i++) {
				JSONObject weapon = weapons.getJSONObject(i);
				if (weapon.has("NumEquips")) {
					for(int ii = 0; ii < weapon.getInt("NumEquips"); ii++) {
						if (Augment.fromID(weapon.getInt("ID")) == Augment.AugmentType.aux_generator) {
							_auxPower += 2;
						} else {
							// Add this prop to the power used total
							hardwarePower += (weapon.getInt("Power") - weapon.optInt("OnboardPower", 0));
						}
						// The same weapon object is added once per equip, so a weapon with
						// NumEquips 2 fills two ports.
						equippedWeapons.put(weapon);
					}
				}
			}
			
			powerUsed += hardwarePower;
			txtHarwarePowerUsageTotal.setText(String.valueOf(hardwarePower));
			
			// Add empty if not enough ports
			while (equippedWeapons.length() < ship.optInt("HardwarePorts", 0)) {
				JSONObject obj = new JSONObject();
				obj.put("Enabled", true);
				obj.put("UpgradeCost", ship.optInt("HardwarePortCost", 5));
				equippedWeapons.put(obj);
			}
			
			// Fill the remaining slots with locked ports
			while (equippedWeapons.length() < ship.optInt("MaxHardwarePorts", 0)) {
				JSONObject obj = new JSONObject();
				obj.put("Enabled", false);
				obj.put("UpgradeCost", ship.optInt("HardwarePortCost", 5));
				equippedWeapons.put(obj);
			}
			
			_ewAdapter = new WeaponAdapter(this, equippedWeapons,Provider.getPlayerState(getApplicationContext()),_rootView);
			_ewAdapter.setItemLayout(R.layout.weapon_item_in_hardware_port);
			_ewAdapter.setOnClickListener(equippedWeaponClick);
			_ewAdapter.setOnUpgradeClickListener(upgradeHardwarePortClick);
			gvEquipWeapons.setAdapter(_ewAdapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Opens the chooser panel for the tapped port. The choosers receive the free power and the
	 * power the current occupant would return (its Power minus OnboardPower, or 0 for a
	 * placeholder, which has no ID), so they can judge what fits after a swap.
	 */
	private View.OnClickListener equippedWeaponClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Select port index
			_toSelectWeaponIndex = Integer.parseInt(v.getTag(R.id.adapter_weapon_position).toString());
			
			_weaponAdapter.setPowerAvailable(_powerAvailable);
			_weaponAdapter2.setPowerAvailable(_powerAvailable);
			_weaponAdapter3.setPowerAvailable(_powerAvailable);
			
			// This is the weapon you are exchanging
			// Get number of power units freed by removing this weapon
			try {
				if (equippedWeapons != null && equippedWeapons.length() > _toSelectWeaponIndex) {
					JSONObject toRemoveWeapon = equippedWeapons.getJSONObject(_toSelectWeaponIndex);
					if (toRemoveWeapon != null && toRemoveWeapon.has("ID")) {
						
						int statPowerUsed = toRemoveWeapon.optInt("Power", 0) - toRemoveWeapon.optInt("OnboardPower", 0);
						
						_weaponAdapter.setPowerRemoving(statPowerUsed);
						_weaponAdapter2.setPowerRemoving(statPowerUsed);
						_weaponAdapter3.setPowerRemoving(statPowerUsed);
					} else {
						_weaponAdapter.setPowerRemoving(0);
						_weaponAdapter2.setPowerRemoving(0);
						_weaponAdapter3.setPowerRemoving(0);
					}
				} else {
					_weaponAdapter.setPowerRemoving(0);
					_weaponAdapter2.setPowerRemoving(0);
					_weaponAdapter3.setPowerRemoving(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Invalidated rather than changed, so the choosers redraw with the new power figures.
			_weaponAdapter.notifyDataSetInvalidated();
			_weaponAdapter2.notifyDataSetInvalidated();
			_weaponAdapter3.notifyDataSetInvalidated();
			
			Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_shown);
			
			rlAbilities.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Clears the selected port. Removing an aux generator is refused when capacity minus its 2
	 * would fall below powerUsed: with MaxEquipCredit 6, _auxPower 2 and powerUsed 7, 6 + 2 - 2 =
	 * 6 is under 7, so the toast shows and nothing changes.
	 */
	private View.OnClickListener emptyPort = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Remove the selected weapon from that port (make it empty)
			try {
				// Works on the index set by equippedWeaponClick; a placeholder with no ID is left
				// as it is and the panel just closes.
				JSONObject toRemoveWeapon = equippedWeapons.getJSONObject(_toSelectWeaponIndex);
				// Get number of power units freed by removing this weapon
				int statPowerUsed = 0;
				if (toRemoveWeapon.has("ID")) {
					// If this is an aux gen, make sure the remaining power still covers consumption
					if (Augment.fromID(toRemoveWeapon.getInt("ID")) == Augment.AugmentType.aux_generator) {
						if (ship.getInt("MaxEquipCredit") + _auxPower - 2 < powerUsed) {
							Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
							PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.not_enough_power_reduce_consumption), Toast.LENGTH_SHORT, _rootView);
							
							rlAbilities.setVisibility(View.GONE);
							return;
						}
					}
					
					Provider.playInterfaceSound(getBaseContext(), R.raw.interface_text_pop_in);
					
					if (Augment.fromID(toRemoveWeapon.getInt("ID")) == Augment.AugmentType.aux_generator) {
						_auxPower -= 2;
					}
					
					statPowerUsed = toRemoveWeapon.optInt("Power", 0) - toRemoveWeapon.optInt("OnboardPower", 0);
					// NumEquips on the shared weapon object drops by one, then the slot is
					// replaced with a fresh enabled empty placeholder priced at HardwarePortCost.
					toRemoveWeapon.put("NumEquips", toRemoveWeapon.optInt("NumEquips", 1) - 1);
					
					powerUsed -= statPowerUsed;
				
					// Place an 'upgrade' button in the place
					JSONObject weapon = new JSONObject();
					weapon.put("Enabled", true);
					weapon.put("UpgradeCost", ship.optInt("HardwarePortCost", 5));
					equippedWeapons.put(_toSelectWeaponIndex, weapon);

					// All four adapters are notified because NumEquips is also shown in the
					// choosers.
					_ewAdapter.notifyDataSetChanged();
					_weaponAdapter.notifyDataSetChanged();
					_weaponAdapter2.notifyDataSetChanged();
					_weaponAdapter3.notifyDataSetChanged();

					refreshPower();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			rlAbilities.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Puts the tapped item into the selected port in place of whatever was there. aG is the
	 * capacity change: -2 when an aux generator leaves, overwritten with +2 when one is added. The
	 * swap goes ahead only if powerUsed minus the freed power plus the new power fits
	 * MaxEquipCredit plus _auxPower plus aG, and the item has not reached MaxEquips, where 0 means
	 * no limit.
	 */
	private View.OnClickListener selectWeaponClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			rlAbilities.setVisibility(View.GONE);
			
			// Add the selected weapon to that port
			// Replace the selected 'upgrade' with the weapon
			
			try {
				int selectWeaponID = Integer.parseInt(v.getTag(R.id.adapter_weapon_id).toString());
				
				// Get weapon to remove power units
				JSONObject toRemoveWeapon = equippedWeapons.getJSONObject(_toSelectWeaponIndex);
				
				int toRemovePowerUsed = 0;
				int aG = 0;
				if (toRemoveWeapon.has("ID")) {
					toRemovePowerUsed = toRemoveWeapon.optInt("Power", 0) - toRemoveWeapon.optInt("OnboardPower", 0);
					
					if (Augment.fromID(toRemoveWeapon.getInt("ID")) == Augment.AugmentType.aux_generator)
						aG = -2;
				}
				
				for(int i = 0; i < weapons.length(); i++) {
					JSONObject weapon = weapons.getJSONObject(i);
					
					if (weapon.getInt("ID") == selectWeaponID) {
						
						if (Augment.fromID(weapon.getInt("ID")) == Augment.AugmentType.aux_generator)
							aG = 2;
						
						int newWeaponPower = weapon.getInt("Power") - weapon.optInt("OnboardPower", 0);
						
						// Check if already at MaxEquips
						
						int numEquips = 0;
						int maxEquips = 0;
						if (weapon.has("NumEquips"))
							numEquips = weapon.getInt("NumEquips");
						if (weapon.has("MaxEquips"))
							maxEquips = weapon.getInt("MaxEquips");
						
						// Power used after the swap must fit within the generator (including aux generators)
						if (powerUsed - toRemovePowerUsed + newWeaponPower <= (ship.getInt("MaxEquipCredit") + _auxPower + aG)) {
							// Has weapon::MaxEquips been reached?
							if (maxEquips != 0 && numEquips >= maxEquips) {
								Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
								PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.too_many_equips), Toast.LENGTH_SHORT, _rootView);
							} else {
								// Decrease number of removing weapons
								toRemoveWeapon.put("NumEquips", toRemoveWeapon.optInt("NumEquips", 1) - 1);
								
								// Increase number of adding weapons
								weapon.put("NumEquips", numEquips + 1);
	
								equippedWeapons.put(_toSelectWeaponIndex, weapon);
	
								// Add this prop to the power used total
								powerUsed += weapon.getInt("Power") - weapon.optInt("OnboardPower", 0) - toRemovePowerUsed;
								
								_auxPower += aG;
								
								Provider.playInterfaceSound(getBaseContext(), R.raw.interface_weapon_selected);
								
							}
						
						} else {
							Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
							PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.not_enough_power), Toast.LENGTH_SHORT, _rootView);
						}
						
						// Only the first entry with the matching ID is considered.
						break;
					}
				}

				_ewAdapter.notifyDataSetChanged();
				_weaponAdapter.notifyDataSetChanged();
				_weaponAdapter2.notifyDataSetChanged();
				_weaponAdapter3.notifyDataSetChanged();
				
				// The hardware total for the label is recounted from every NumEquips, leaving out
				// aux generators, while powerUsed itself was adjusted step by step above.
				int hardwarePower = 0;
				for (int i =  0; i < weapons.length(); i++) {
					JSONObject weapon = weapons.getJSONObject(i);
					if (weapon.has("NumEquips")) {
						for(int ii = 0; ii < weapon.getInt("NumEquips"); ii++) {
							// Add this prop to the power used total
							if (Augment.fromID(weapon.getInt("ID")) != Augment.AugmentType.aux_generator) {
								hardwarePower += weapon.getInt("Power") - weapon.optInt("OnboardPower", 0);
								
							}
						}
					}
				}
				
				txtHarwarePowerUsageTotal.setText(String.valueOf(hardwarePower));
				
				refreshPower();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Free power as of the last refreshPower, handed to the choosers when a port is tapped.
	 */
	private int _powerAvailable;
	
	/**
	 * Only ports whose object carries a positive UpgradeCost ask for a purchase; after
	 * confirmation, upgradeHardwarePort reads the same slot through _upgradePortIndex.
	 */
	private View.OnClickListener upgradeHardwarePortClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			_upgradePortIndex = Integer.parseInt(v.getTag(R.id.adapter_weapon_position).toString());
			try {
				JSONObject portObj = equippedWeapons.getJSONObject(_upgradePortIndex);
				int upgradeCost = portObj.optInt("UpgradeCost", 0);
				if (upgradeCost > 0) {
					PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this, _rootView);
					builder.setMessage(getString(R.string.unlock_hardware_port_message).replace("[cost]", String.valueOf(upgradeCost)));
					builder.setTitle(getString(R.string.unlock));
					builder.setNegativeButton(getString(android.R.string.cancel), null);
					builder.setPositiveButton(getString(R.string.unlock), new View.OnClickListener() {
						public void onClick(View v) {
							upgradeHardwarePort();
						}
					});
					builder.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Chooses between a purchase dialog and an XP-locked message for a chooser item. Purchase is
	 * offered when each XP requirement is either absent (0) or met with RequiresUpgrade set, and
	 * the item has a positive UpgradeCost. Player XP must be strictly greater than MinXP, while
	 * ship XP only needs to reach MinShipXP.
	 */
	private View.OnClickListener upgradeWeaponClick = new View.OnClickListener() {
		public void onClick(View v) {
			_upgradeWeaponID = Integer.parseInt(v.getTag(R.id.adapter_weapon_id).toString());

			final int xp = ship.optInt("XP", 0);
			final int playerXp = _playerState.optInt("xp", 0);
			
			JSONObject upgradeWeapon = null;
			try {
				// There is no break, so if IDs repeat, the last match wins.
				for(int i = 0; i < weapons.length(); i++) {
					JSONObject weapon = weapons.getJSONObject(i);
					if (weapon.getInt("ID") == _upgradeWeaponID) {
						upgradeWeapon = weapon;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (upgradeWeapon != null) {
				int upgradeCost = upgradeWeapon.optInt("UpgradeCost", 0);
				final int minXP = upgradeWeapon.optInt("MinXP", 0);
				final int minShipXP = upgradeWeapon.optInt("MinShipXP", 0);
				
				final boolean reqNoN = upgradeWeapon.optBoolean("RequiresUpgrade", false);
				
				if ((minXP == 0 || (reqNoN && playerXp > minXP)) && (minShipXP == 0 || (reqNoN && xp >= minShipXP)) && upgradeCost > 0) {
					PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this, _rootView);
					builder.setMessage(getString(R.string.unlock_ability_message).replace("[cost]", String.valueOf(upgradeCost)));
					builder.setTitle(getString(R.string.unlock));
					builder.setNegativeButton(getString(android.R.string.cancel), null);
					builder.setPositiveButton(getString(R.string.unlock), new View.OnClickListener() {
						public void onClick(View v) {
							upgradeWeapon();
						}
					});
					builder.show();
				} else if (minXP > 0) {
					
					Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
					
					PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this, _rootView);
					if (reqNoN && upgradeCost > 0) {
						builder.setMessage(getString(R.string.reach_xp_purchase).replace("[xp]", String.valueOf(minXP)));
					} else {
						builder.setMessage(getString(R.string.reach_xp_unlock).replace("[xp]", String.valueOf(minXP)));
					}
					builder.setTitle(getString(R.string.xp_locked));
					builder.setNegativeButton(getString(android.R.string.ok), null);
					if (upgradeCost > 0 && !reqNoN) {
						builder.setPositiveButton(getString(R.string.unlock_now_for).replace("[cost]", String.valueOf(upgradeCost)), new View.OnClickListener() {							
							public void onClick(View v) {
								upgradeWeapon();
							}
						});
					}

					builder.show();
				} else if (minShipXP > 0) {
					Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
					
					String message;
					if (reqNoN) {
						message = getString(R.string.reach_ship_xp_purchase).replace("[xp]", String.valueOf(minShipXP));
					} else {
						message = getString(R.string.reach_ship_xp_unlock).replace("[xp]", String.valueOf(minShipXP));
					}
					
					PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this, _rootView);
					builder.setMessage(message);
					builder.setTitle(getString(R.string.ship_xp_locked));
					builder.setNegativeButton(getString(android.R.string.ok), null);
					if (upgradeCost > 0 && !reqNoN) {
						builder.setPositiveButton(getString(R.string.unlock_now_for).replace("[cost]", String.valueOf(upgradeCost)), new View.OnClickListener() {							
							public void onClick(View v) {
								upgradeWeapon();
							}
						});
					}

					builder.show();
				}
			}
		}
	};

	/**
	 * Shows the property upgrade dialog. The price shown stays 0 when MaxValue has reached
	 * MaxMaxValue, but the dialog still opens, and upgradeProp then reports the property as maxed.
	 */
	private View.OnClickListener upgradeClickHandler = new View.OnClickListener() {

		public void onClick(View v) {
			_upgradePropID = Integer.parseInt(v.getTag().toString());

			String propName = "";
			int upgradeCost = 0;

			try {
				JSONArray equipProps = ship.getJSONArray("equipProps");

				int value;
				int maxMaxValue;

				for (int i = 0; i < equipProps.length(); i++) {

					JSONObject prop = equipProps.getJSONObject(i);
					if (prop.getInt("ID") == _upgradePropID) {
						value = prop.getInt("MaxValue");
						maxMaxValue = prop.getInt("MaxMaxValue");
						propName = prop.getString("Name");

						if (value < maxMaxValue) {
							upgradeCost = prop.getInt("UpgradeCost");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			PosteroAlertBuilder builder = new PosteroAlertBuilder(EditPlayerShip.this, _rootView);
			builder.setMessage("Upgrade the " + propName + " property");
			builder.setTitle("Property Upgrade");
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("Upgrade (" + getString(R.string.credit_currency) + String.valueOf(upgradeCost) + " credits)", new View.OnClickListener() {

				public void onClick(View v) {
					upgradeProp(_upgradePropID);
				}
			});

			
			builder.show();
			
			// Walkthrough step 2: a highlight that blocks click-through leaves only this dialog's
			// confirm button usable.
			if (_midTutFuelUpgrade) {
				Button posButton = builder.getPositiveButton();
				WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, posButton, _rootView);
				highlight.setEnableClickThrough(false);
				_rootView.addView(highlight);
				
				_midTutFuelUpgrade = false;
			}
		}
	};

	/**
	 * Adds one point to a property when there is free capacity (powerUsed below MaxEquipCredit
	 * plus _auxPower) and the property is below its MaxValue; the handler returns after the first
	 * matching ID is updated.
	 */
	private View.OnClickListener increasePropClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			try {
				if (powerUsed < ship.getInt("MaxEquipCredit") + _auxPower) {
					int propID = Integer.parseInt(v.getTag().toString());

					JSONArray equipProps = ship.getJSONArray("equipProps");

					for (int i = 0; i < equipProps.length(); i++) {

						if (propID == equipProps.getJSONObject(i).getInt("ID")) {

							if (equipProps.getJSONObject(i).getInt("Value") < equipProps.getJSONObject(i).getInt("MaxValue")) {

								equipProps.getJSONObject(i).put("Value", equipProps.getJSONObject(i).getInt("Value") + 1);
								powerUsed += 1;
								
								// Walkthrough step 2 is completed by raising the property with ID
								// 1. Progress becomes 3 in memory only; it is saved when Save is
								// pressed.
								if (getResources().getBoolean(R.bool.enable_walkthrough) && shipID != 0) {
									if (_walkthroughProgress == 2) {
										if (equipProps.getJSONObject(i).getInt("ID") == 1) {
											// Walkthrough step done, point them at the save button
											_walkthroughProgress = 3;
											
											btnSave.setEnabled(true);
											
											WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, btnSave, _rootView);
											_rootView.addView(highlight);
											
										}
									}
								}

								// refreshProps recomputes powerUsed from every property, so the +1
								// above only holds until then; refreshWeapons adds hardware power
								// back before the bar is redrawn.
								refreshProps();
								refreshWeapons(); // Change in generator
										// could have crippled
										// weapon system power
								refreshPower();

								Provider.playInterfaceSound(getBaseContext(), R.raw.interface_next);
								return;
							}
						}
					}
				} else {
					Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
				}
			} catch (JSONException e) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Removes one point but never goes below 0; no capacity check is needed because consumption
	 * only falls.
	 */
	private View.OnClickListener decreasePropClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Decrease property value
			try {
				int propID = Integer.parseInt(v.getTag().toString());

				JSONArray equipProps = ship.getJSONArray("equipProps");

				for (int i = 0; i < equipProps.length(); i++) {

					if (propID == equipProps.getJSONObject(i).getInt("ID")) {
						if (equipProps.getJSONObject(i).getInt("Value") > 0) {

							equipProps.getJSONObject(i).put("Value", equipProps.getJSONObject(i).getInt("Value") - 1);
							powerUsed -= 1;

							refreshProps();
							refreshWeapons(); // Change in generator could have crippled weapon system power
							refreshPower();
							
							Provider.playInterfaceSound(getBaseContext(), R.raw.interface_previous);
						} else {
							Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Buys one generator level at a price equal to the current MaxEquipCredit, so 6 to 7 costs 6
	 * and 7 to 8 costs 7. The price is added to CreditsSpent, raising the scrap value by half of
	 * it. The ship then goes through Provider.upgradePlayerShip, and the credits are deducted,
	 * saved locally and logged as a negative amount.
	 */
	private void upgradePower() {
		try {

			int maxEquipCredit = ship.getInt("MaxEquipCredit");
			if (_playerState.getInt("credits") >= maxEquipCredit) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_upgrade_purchased);
				ship.put("MaxEquipCredit", ship.getInt("MaxEquipCredit") + 1);
				
				if (ship.has("CreditsSpent")) {
					ship.put("CreditsSpent", ship.getInt("CreditsSpent") + maxEquipCredit);
				} else {
					ship.put("CreditsSpent", maxEquipCredit);
				}
				
				Provider.upgradePlayerShip(EditPlayerShip.this, ship);

				_playerState.put("credits", _playerState.getInt("credits") - maxEquipCredit);
				Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
				
				Provider.logAddCredits(this, -maxEquipCredit);
				
				PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.upgraded), Toast.LENGTH_LONG, _rootView);

				refreshPower();
				
				// Reaching MaxMaxEquipCredit unlocks an achievement through the Games API client
				// from BaseGameActivity.
				if(ship.getInt("MaxMaxEquipCredit") == ship.getInt("MaxEquipCredit")) {
					// Mark up an achievement for the player!
					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_max_power));
				}

				_playerDetailsSmall.refresh();
				
				// Walkthrough step 1 ends here: progress 2 is saved at once and checkWalkthrough
				// shows the step 2 message.
				if (getResources().getBoolean(R.bool.enable_walkthrough) && shipID != 0 && _walkthroughProgress == 1) {
					// Let's take them to the Systems tab
					
					_walkthroughProgress = 2;
					
					_playerState.put("walkthroughProgress", 2);
					
					Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
					checkWalkthrough();
				}
			} else {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
				PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.not_upgraded) + getString(R.string.not_upgraded_credits), Toast.LENGTH_LONG, _rootView);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		_playerDetailsSmall.refresh();
	}

	/**
	 * Raises a property's MaxValue by one for its current UpgradeCost and adds one to that price
	 * for next time: MaxValue 3 of 5 at cost 4 becomes MaxValue 4 with cost 5. Credits are checked
	 * before the cap, so a maxed property the player cannot afford reports the credit message.
	 */
	private void upgradeProp(int propID_) {
		try {
			boolean upgraded = false;
			String failMessage = null;
			JSONArray equipProps = ship.getJSONArray("equipProps");

			int maxValue;
			int maxMaxValue;
			int upgradeCost = 0;

			for (int i = 0; i < equipProps.length(); i++) {

				JSONObject prop = equipProps.getJSONObject(i);
				if (prop.getInt("ID") == propID_) {
					maxValue = prop.getInt("MaxValue");
					maxMaxValue = prop.getInt("MaxMaxValue");
					
					if (_playerState.getInt("credits") >= prop.getInt("UpgradeCost")) {
						if (maxValue < maxMaxValue) {
							prop.put("MaxValue", maxValue + 1);

							upgradeCost = prop.getInt("UpgradeCost");
							prop.put("UpgradeCost", upgradeCost + 1);

							upgraded = true;
						} else {
							failMessage = getString(R.string.not_upgraded_maxed);
						}
					} else {
						failMessage = getString(R.string.not_upgraded_credits);
					}
				}
			}

			// On success the spend is recorded like the other upgrades, then displayShip rebuilds
			// the panels so the new MaxValue shows.
			if (upgraded) {
				if (ship.has("CreditsSpent")) {
					ship.put("CreditsSpent", ship.getInt("CreditsSpent") + upgradeCost);
				} else {
					ship.put("CreditsSpent", upgradeCost);
				}

				Provider.upgradePlayerShip(EditPlayerShip.this, ship);
				_playerState.put("credits", _playerState.getInt("credits") - upgradeCost);
				Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
				Provider.logAddCredits(this, -upgradeCost);
				
				PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.upgraded), Toast.LENGTH_LONG, _rootView);
				displayShip();
				
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_upgrade_purchased);
			} else if (failMessage != null) {
				PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.not_upgraded) + failMessage, Toast.LENGTH_LONG, _rootView);
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
			}
			
			_playerDetailsSmall.refresh();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlocks a port by adding one to HardwarePorts, whichever locked slot was tapped; the price
	 * comes from that slot's UpgradeCost. displayShip then rebuilds equippedWeapons, where the
	 * higher count turns the first locked placeholder into an empty port.
	 */
	private void upgradeHardwarePort() {
		try {
			boolean upgraded = false;
			String failMessage = null;

			int upgradeCost = 0;
			
			JSONObject portObj = equippedWeapons.getJSONObject(_upgradePortIndex);
			upgradeCost = portObj.optInt("UpgradeCost", 0);
			if (_playerState.getInt("credits") >= upgradeCost) {
				ship.put("HardwarePorts", ship.optInt("HardwarePorts") + 1);
				upgraded = true;
			} else {
				failMessage = getString(R.string.not_upgraded_credits);
			}

			if (upgraded) {
				if (ship.has("CreditsSpent")) {
					ship.put("CreditsSpent", ship.getInt("CreditsSpent") + upgradeCost);
				} else {
					ship.put("CreditsSpent", upgradeCost);
				}

				Provider.upgradePlayerShip(EditPlayerShip.this, ship);
				_playerState.put("credits", _playerState.getInt("credits") - upgradeCost);
				Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
				Provider.logAddCredits(this, -upgradeCost);
				
				PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.upgraded), Toast.LENGTH_LONG, _rootView);
				
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_upgrade_purchased);
				displayShip();
			} else if (failMessage != null) {
				PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.not_upgraded) + failMessage, Toast.LENGTH_LONG, _rootView);
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		_playerDetailsSmall.refresh();
	}
	
	/**
	 * Marks the chosen item Enabled once the player can afford its UpgradeCost, stopping at the
	 * first affordable match, and records the spend the same way as the other upgrades.
	 */
	private void upgradeWeapon() {

		try {
			boolean upgraded = false;
			String failMessage = null;

			int upgradeCost = 0;

			for(int i = 0; i < weapons.length(); i++) {
				JSONObject weapon = weapons.getJSONObject(i);
				if (weapon.getInt("ID") == _upgradeWeaponID) {
					if (_playerState.getInt("credits") >= weapon.getInt("UpgradeCost")) {
						weapon.put("Enabled", true);
						upgradeCost = weapon.getInt("UpgradeCost");
						upgraded = true;
						break;
					} else {
						failMessage = getString(R.string.not_upgraded_credits);
					}
				}
			}

			if (upgraded) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_upgrade_purchased);
				if (ship.has("CreditsSpent")) {
					ship.put("CreditsSpent", ship.getInt("CreditsSpent") + upgradeCost);
				} else {
					ship.put("CreditsSpent", upgradeCost);
				}

				Provider.upgradePlayerShip(EditPlayerShip.this, ship);
				_playerState.put("credits", _playerState.getInt("credits") - upgradeCost);
				Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
				Provider.logAddCredits(this, -upgradeCost);
				
				PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.upgraded), Toast.LENGTH_LONG, _rootView);

				displayShip();
			} else if (failMessage != null) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_invalid);
				PosteroToast.ShowToast(EditPlayerShip.this, getString(R.string.not_upgraded) + failMessage, Toast.LENGTH_LONG, _rootView);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		_playerDetailsSmall.refresh();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_player_ship, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back first closes the chooser panel if it is open, and only leaves the screen when the
		// panel is already closed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			
			if (rlAbilities.getVisibility() == View.VISIBLE) {
				rlAbilities.setVisibility(View.GONE);
				
				return true; // Close the abilities panel instead of leaving
			}
		} 
		
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * Opens or closes the customisation panel. Closing slides both halves out; when the slide ends
	 * it hides the panel, restores the power lines and brings the generator box back. Opening
	 * hides the power lines, builds the panel on first use and slides the setup panels and
	 * generator box down; only after the generator animation ends do the customisation halves
	 * slide in.
	 */
	private void toggleCustomisation() {
		btnHardware.setEnabled(true);
		btnSystems.setEnabled(true);
		
		if (llCustomisation.getVisibility() == View.VISIBLE) {
			Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
			Animation a = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_out);
			Animation b = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_out_left);

			llEffects.startAnimation(a);
			llMaterial.startAnimation(b);

			a.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					EditPlayerShip.this.llCustomisation.setVisibility(View.GONE);
					
					showAllPowerLines();
					
					Animation slideUpIn = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_up_in);
					if (llGeneratorBox.getVisibility() != View.VISIBLE) {
						llGeneratorBox.startAnimation(slideUpIn);
						llGeneratorBox.setVisibility(View.VISIBLE);
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});
			
			shipViewer.setOffsetX(0f);
		} else {
			Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
			hideAllPowerLines();
			
			// Inflated once and then kept; unlockCust empties it so the next opening rebuilds it
			// with the new unlock state. _customisations must be loaded by now, with keys type1 to
			// type4 feeding the texture, glow, effects and colour grids.
			if (llCustomisation.getChildCount() == 0) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View v = inflater.inflate(R.layout.customisation_screen, llCustomisation, false);

				llMaterial = (LinearLayout) v.findViewById(R.id.llMaterial);
				llEffects = (LinearLayout) v.findViewById(R.id.llEffects);

				try {

					CustomisationAdapter custAdapterTexture = new CustomisationAdapter(EditPlayerShip.this, _customisations.getJSONArray("type1"), shipID, ship.optInt("XP", 0), face);
					CustomisationAdapter custAdapterGlow = new CustomisationAdapter(EditPlayerShip.this, _customisations.getJSONArray("type2"), shipID, ship.optInt("XP", 0), face);
					CustomisationAdapter custAdapterEffects = new CustomisationAdapter(EditPlayerShip.this, _customisations.getJSONArray("type3"), shipID, ship.optInt("XP", 0), face);
					CustomisationAdapter custAdapterMinor = new CustomisationAdapter(EditPlayerShip.this, _customisations.getJSONArray("type4"), shipID, ship.optInt("XP", 0), face);

					custAdapterTexture.set_ClickHandler(type1Click);
					custAdapterGlow.set_ClickHandler(type2Click);
					custAdapterEffects.set_ClickHandler(type3Click);
					custAdapterMinor.set_ClickHandler(type4Click);
					
					custAdapterTexture.set_upgradeClickHandler(upgradeCustomisationClick);
					custAdapterGlow.set_upgradeClickHandler(upgradeCustomisationClick);
					custAdapterEffects.set_upgradeClickHandler(upgradeCustomisationClick);
					custAdapterMinor.set_upgradeClickHandler(upgradeCustomisationClick);

					GridView gvTexture = (GridView) v.findViewById(R.id.gvTexture);
					GridView gvGlowColours = (GridView) v.findViewById(R.id.gvGlowColour);
					GridView gvEffectColours = (GridView) v.findViewById(R.id.gvEffectsColour);
					GridView gvColour = (GridView) v.findViewById(R.id.gvColour);
					

					gvTexture.setAdapter(custAdapterTexture);
					gvGlowColours.setAdapter(custAdapterGlow);
					gvEffectColours.setAdapter(custAdapterEffects);
					gvColour.setAdapter(custAdapterMinor);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				llCustomisation.addView(v);
				
				// Substitute fonts
				TextView txtLabel1 = (TextView)v.findViewById(R.id.lblTexture);
				txtLabel1.setTypeface(face);
				txtLabel1 = (TextView)v.findViewById(R.id.lblColour);
				txtLabel1.setTypeface(face);
				txtLabel1 = (TextView)v.findViewById(R.id.lblGlowCol);
				txtLabel1.setTypeface(face);
				txtLabel1 = (TextView)v.findViewById(R.id.lblEffectsCol);
				txtLabel1.setTypeface(face);

			}

			// The follow-up listener is on the generator box animation, so the customisation panel
			// waits for that slide to finish.
			final Animation animPowerDown = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_down_out);

			if (rlSpecialWeaponsParent.getVisibility() == View.VISIBLE) {
				Animation animSetupDown = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_down_out);
				rlSpecialWeaponsParent.startAnimation(animSetupDown);
			}
			
			if (rlEquipParent.getVisibility() == View.VISIBLE) {
				Animation animSetupDown = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_down_out);
				rlEquipParent.startAnimation(animSetupDown);
			}

			llGeneratorBox.startAnimation(animPowerDown);

			animPowerDown.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {

					Animation a = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_in_right);
					Animation b = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_in_left);
					
					Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_shown);

					llEffects.startAnimation(a);
					llMaterial.startAnimation(b);

					rlEquipParent.setVisibility(View.GONE);
					rlSpecialWeaponsParent.setVisibility(View.GONE);
					llGeneratorBox.setVisibility(View.INVISIBLE);
					llCustomisation.setVisibility(View.VISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {

				}
			});
		}
	}
		
	/**
	 * Toggles the Hardware panel. If it is open it slides down and the preview recentres.
	 * Otherwise the preview shifts by 0.25: if customisation or Systems is open, it slides out
	 * first and a listener on that outgoing animation opens Hardware when it ends. With nothing
	 * open, Hardware slides in directly and fireFinal is cleared so no listener is attached.
	 */
	private void toggleHardware() {
		boolean fireFinal = true;
		Button btnSetup1 = this.btnSystems;
		Animation animPanelDown = AnimationUtils.loadAnimation(this,R.anim.slide_out);
		Animation animCustDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		Animation animWeaponsDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		
		btnSetup1.setEnabled(true);
		btnCustomise.setEnabled(true);
		
		if (rlSpecialWeaponsParent.getVisibility() == View.VISIBLE) {
			// close
			Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
			rlSpecialWeaponsParent.startAnimation(animWeaponsDown);

			animWeaponsDown.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					rlSpecialWeaponsParent.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});

			shipViewer.setOffsetX(0f);
		} else {
			shipViewer.setOffsetX(0.25f);
			if (llCustomisation.getVisibility() == View.VISIBLE) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
				llEffects.startAnimation(animPanelDown);
				llMaterial.startAnimation(animCustDown);
				
				showAllPowerLines();
			} else if (rlEquipParent.getVisibility() == View.VISIBLE) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
				rlEquipParent.startAnimation(animWeaponsDown);
				// Points animPanelDown at the animation that is actually running, so the follow-up
				// listener fires.
				animPanelDown = animWeaponsDown;
			} else {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_shown);
				Animation animWeaponsUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				Animation animGenDown = AnimationUtils.loadAnimation(this,R.anim.slide_up_in);
				
				rlSpecialWeaponsParent.startAnimation(animWeaponsUp);
				rlSpecialWeaponsParent.setVisibility(View.VISIBLE);
				
				if (llGeneratorBox.getVisibility() == View.GONE) {
					llGeneratorBox.startAnimation(animGenDown);
					llGeneratorBox.setVisibility(View.VISIBLE);
				}
				
				fireFinal = false;
			}
			
			if (fireFinal && animPanelDown != null) {
				(animPanelDown).setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						Animation aWeaponsUp = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_up_in);
						Animation aGenDown = AnimationUtils.loadAnimation(EditPlayerShip.this,R.anim.slide_up_in);
						
						Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_shown);
						
						rlSpecialWeaponsParent.startAnimation(aWeaponsUp);
						if (llGeneratorBox.getVisibility() != View.VISIBLE) {
							llGeneratorBox.startAnimation(aGenDown);
							llGeneratorBox.setVisibility(View.VISIBLE);
						}
						
						rlSpecialWeaponsParent.setVisibility(View.VISIBLE);
						llCustomisation.setVisibility(View.GONE);
						rlEquipParent.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {

					}
				});
			}
		}
	}
	
	
	
	/**
	 * Mirror of toggleHardware for the Systems panel, shifting the preview the other way, by
	 * -0.25.
	 */
	private void toggleSystems() {
		boolean fireFinal = true;
		Button btnSetup1 = this.btnHardware;
		Animation animPanelDown = AnimationUtils.loadAnimation(this,R.anim.slide_out);
		Animation animCustDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
		Animation animEquipDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		
		btnSetup1.setEnabled(true);
		btnCustomise.setEnabled(true);

		if (rlEquipParent.getVisibility() == View.VISIBLE) {
			// close
			Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
			rlEquipParent.startAnimation(animEquipDown);

			animEquipDown.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationEnd(Animation animation) {
					rlEquipParent.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}
			});

			shipViewer.setOffsetX(0f);
		} else {
			shipViewer.setOffsetX(-0.25f);
			if (llCustomisation.getVisibility() == View.VISIBLE) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
				llEffects.startAnimation(animPanelDown);
				llMaterial.startAnimation(animCustDown);
				
				showAllPowerLines();
			} else if (rlSpecialWeaponsParent.getVisibility() == View.VISIBLE) {
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_hidden);
				rlSpecialWeaponsParent.startAnimation(animEquipDown);
				animPanelDown = animEquipDown;
			} else {
				Animation animEquipUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
				Animation animGenDown = AnimationUtils.loadAnimation(this,R.anim.slide_up_in);
				Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_shown);
				
				// After the slide-in, walkthrough step 2 highlights the increase button returned
				// by getIncreaseFuelButton, whose row has to exist by then.
				animEquipUp.setAnimationListener(new Animation.AnimationListener() {
					
					public void onAnimationStart(Animation animation) {
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						if (getResources().getBoolean(R.bool.enable_walkthrough) && shipID != 0 && _walkthroughProgress == 2) {
							WalkthroughHighlight highlight = new WalkthroughHighlight(EditPlayerShip.this, equipPropAdapter.getIncreaseFuelButton(), _rootView);
							_rootView.addView(highlight);
						}
					}
				});
				
				rlEquipParent.startAnimation(animEquipUp);
				rlEquipParent.setVisibility(View.VISIBLE);
				
				if (llGeneratorBox.getVisibility() == View.GONE) {
					llGeneratorBox.startAnimation(animGenDown);
					llGeneratorBox.setVisibility(View.VISIBLE);
				}
				
				fireFinal = false;
			}
			
			if (fireFinal && animPanelDown != null) {
				(animPanelDown).setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationEnd(Animation animation) {
						Animation aEquipUp = AnimationUtils.loadAnimation(EditPlayerShip.this, R.anim.slide_up_in);
						Animation aGenDown = AnimationUtils.loadAnimation(EditPlayerShip.this,R.anim.slide_up_in);
						Provider.playInterfaceSound(getBaseContext(), R.raw.interface_panel_shown);
						
						rlEquipParent.startAnimation(aEquipUp);
						
						if (llGeneratorBox.getVisibility() != View.VISIBLE) {
							llGeneratorBox.startAnimation(aGenDown);
							llGeneratorBox.setVisibility(View.VISIBLE);
						}
						
						rlEquipParent.setVisibility(View.VISIBLE);
						llCustomisation.setVisibility(View.GONE);
						rlSpecialWeaponsParent.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {

					}
				});
			}
		}
	}

	/**
	 * Sign-in callbacks from BaseGameActivity; this screen takes no action on either outcome.
	 */
	@Override
	public void onSignInFailed() {
		
	}

	@Override
	public void onSignInSucceeded() {
		
	}

	/**
	 * Previews a locked customisation and offers to buy it. custNeedsReverting is set before the
	 * type handler runs, so that applyCustomisation snapshots the current look into _lastCust;
	 * Cancel, or Save without buying, restores it.
	 */
	private View.OnClickListener upgradeCustomisationClick = new View.OnClickListener() {
		
		public void onClick(View v) {
			custNeedsReverting = true;
			
			// tag_type picks which of the four type handlers applies the preview.
			int type = (Integer)v.getTag(R.id.tag_type);
			switch (type) {
				case 1:
					type1Click.onClick(v);
					break;
				case 2:
					type2Click.onClick(v);
					break;
				case 3:
					type3Click.onClick(v);
					break;
				case 4:
					type4Click.onClick(v);
					break;
			}
			
			
			_unlockItemID = Integer.parseInt(v.getTag(R.id.tag_cust_id).toString());
			
			currentUnlockAlert = new PosteroAlertBuilder(EditPlayerShip.this,_rootView);
			
			View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_upgrade_customisation, _rootView, false);
			
			currentUnlockAlert.setView(dialogLayout);
			currentUnlockAlert.setTitle(getString(R.string.unlock_customisation_title));
			currentUnlockAlert.HideRobot();
			
			Button btnAllShips = (Button)dialogLayout.findViewById(R.id.btnUnlockForAllShips);
			Button btnThisShip = (Button)dialogLayout.findViewById(R.id.btnUnlockForThisShip);
			TextView txtMessage = (TextView)dialogLayout.findViewById(R.id.txtMessage);
			
			LinearLayout llPreview = (LinearLayout)dialogLayout.findViewById(R.id.llPreview);
			
			btnAllShips.setTypeface(face);
			btnThisShip.setTypeface(face);
			txtMessage.setTypeface(face);

			currentUnlockAlert.setNegativeButton(getString(android.R.string.cancel), new View.OnClickListener() {
				
				public void onClick(View v) {
					revertLastCustomisation();
					
				}
			});
			
			
			// Searches all four catalogue lists for the tapped ID; each list stops at its first
			// match, and a match in a later list would replace one from an earlier list.
			for(int i = 1; i <= 4; i++) {
				try {
					JSONArray items = _customisations.getJSONArray("type" + String.valueOf(i));
					
					for(int ii = 0; ii < items.length(); ii++) {
						JSONObject item = items.getJSONObject(ii);
						if (item.getInt("id") == _unlockItemID) {
							_itemToUnlock = item;
							break;
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 
			}
			
			ImageView ivPreview = CustomisationAdapter.generatePreview(EditPlayerShip.this, llPreview, _itemToUnlock);
			ivPreview.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			llPreview.addView(ivPreview);
			
			// costSingle comes from the tapped view's tag, while unlockCust charges the item's own
			// cost field.
			int costSingle = Integer.parseInt(v.getTag(R.id.tag_cost).toString());
			_shipIDsToUnlockFor = new ArrayList<Integer>();
			try {
				// Only ships that do not already have the item count towards the all-ships unlock;
				// with no unlockedForShips list, every ship counts, this one included.
				if (_itemToUnlock.has("unlockedForShips")) {
					JSONArray itemUnlockedFor = _itemToUnlock.getJSONArray("unlockedForShips");
					
					for (Integer sID : _playerShipIDs) {
						boolean shipHasOne = false;
						
						for (int i = 0; i < itemUnlockedFor.length(); i++) {
							if (itemUnlockedFor.getInt(i) == sID) {
								shipHasOne = true;
								break;
							}
						}
						
						if (!shipHasOne) {
							_shipIDsToUnlockFor.add(sID);
						}
					}
				} else {
					for (Integer sID : _playerShipIDs) {
						_shipIDsToUnlockFor.add(sID);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// cost for all
			int costAll = (int) (costSingle * ALL_SHIPS_COST_MULTIPLIER * _shipIDsToUnlockFor.size());
			
			// Both buttons are disabled when even this ship's price is out of reach, and only the
			// all-ships button when just that total is.
			try {
				if (costSingle > _playerState.getInt("credits")) {
					btnThisShip.setEnabled(false);
					btnAllShips.setEnabled(false);
				} else if (costAll > _playerState.getInt("credits")) {
					btnAllShips.setEnabled(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			txtMessage.setText(getString(R.string.unlock_customisation_message).replace("[custName]", v.getTag(R.id.tag_name).toString()));
			// The [discount] placeholder receives (int)(1 / 0.75 * 100) followed by a percent
			// sign, which is 133%.
			btnAllShips.setText(getString(R.string.unlock_all_ships).replace("[discount]", String.valueOf(((int) ((1f / ALL_SHIPS_COST_MULTIPLIER) * 100f)) + "%")).replace("[numShips]", String.valueOf(_shipIDsToUnlockFor.size())).replace("[cost]", String.valueOf(costAll)));
			btnThisShip.setText(getString(R.string.unlock_this_ships).replace("[cost]", String.valueOf(costSingle)));
			
			btnAllShips.setOnClickListener(unlockForAllShips);
			btnThisShip.setOnClickListener(unlockForThisShip);
			
			currentUnlockAlert.show();
		}
	};
	
	private View.OnClickListener unlockForThisShip = new View.OnClickListener() {
		
		public void onClick(View v) {
			currentUnlockAlert.hide();
			_unlockForAllShips = false;
			unlockCust();
		}
	};
	
	private View.OnClickListener unlockForAllShips = new View.OnClickListener() {
		
		public void onClick(View v) {
			currentUnlockAlert.hide();
			_unlockForAllShips = true;
			unlockCust();
		}
	};

	private JSONObject _itemToUnlock;
	private ArrayList<Integer> _shipIDsToUnlockFor;
	private PosteroAlertBuilder currentUnlockAlert;
	private int _unlockItemID;

	/**
	 * Completes a purchase and keeps the preview by clearing custNeedsReverting and _lastCust. The
	 * price is the item's cost for this ship, or for all ships cost times (ships x 0.75),
	 * truncated, and the ship IDs are appended to the item's unlockedForShips. Credits are
	 * deducted and saved, the catalogue is saved locally, and Provider.unlockCustomisation runs on
	 * a worker thread.
	 */
	private void unlockCust() {
		custNeedsReverting = false;
		_lastCust = null;
		
		int unlockedTotal = 0;

		try {
			JSONArray unlockedFor;
			
			unlockedTotal = _itemToUnlock.getInt("cost");
			if (!_itemToUnlock.has("unlockedForShips")) {
				unlockedFor = new JSONArray();
			} else {
				unlockedFor = _itemToUnlock.getJSONArray("unlockedForShips");
			}
			
			if (_unlockForAllShips) {
				for(Integer sID : _shipIDsToUnlockFor) {
					unlockedFor.put(sID);
				}
				
				// Example: cost 40 for 3 ships gives (int)(40 * 2.25) = 90, matching the all-ships
				// button label.
				unlockedTotal = (int) (unlockedTotal * (_shipIDsToUnlockFor.size() * ALL_SHIPS_COST_MULTIPLIER));
			} else {
				unlockedFor.put(shipID);
			}
			
			_itemToUnlock.put("unlockedForShips", unlockedFor);
				
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			_playerState.put("credits", _playerState.getInt("credits") - unlockedTotal);
			Provider.savePlayerStateLocal(EditPlayerShip.this, _playerState);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Provider.logAddCredits(this, -unlockedTotal);
				
		Provider.savePlayerShipCustomisations(EditPlayerShip.this, _customisations);
		
		Thread th = new Thread(new Runnable() {

			public void run() {
				Provider.unlockCustomisation(EditPlayerShip.this, shipID, _unlockItemID);
			}
		});

		th.start();
		
		Provider.playInterfaceSound(getBaseContext(), R.raw.interface_upgrade_purchased);
		// Emptying and hiding the panel first makes toggleCustomisation take its opening branch
		// and rebuild the adapters with the new unlock state.
		llCustomisation.removeAllViews();
		
		llCustomisation.setVisibility(View.GONE);
		
		toggleCustomisation();
		_playerDetailsSmall.refresh();
	}

	/**
	 * Each customisation grid writes one or two keys into the ship's Customisation object: Texture
	 * as an int, GlowColour and EffectsColour as strings, and MainColour as the raw tag value
	 * together with Shininess as a double.
	 */
	private View.OnClickListener type1Click = new View.OnClickListener() {
		
		public void onClick(View v) {
			applyCustomisation("Texture", Integer.parseInt(v.getTag(R.id.tag_texture_id).toString()));
		}
	};
	
	private View.OnClickListener	type2Click = new View.OnClickListener() {
		
		public void onClick(View v) {
			applyCustomisation("GlowColour", v.getTag(R.id.tag_colour).toString());
		}
	};

	private View.OnClickListener type4Click = new View.OnClickListener() {
		
		public void onClick(View v) {
			applyCustomisation("MainColour", v.getTag(R.id.tag_colour));
			applyCustomisation("Shininess", Double.parseDouble(v.getTag(R.id.tag_shininess).toString()));
		}
	};
	
	private View.OnClickListener type3Click = new View.OnClickListener() {
		
		public void onClick(View v) {
			applyCustomisation("EffectsColour", v.getTag(R.id.tag_colour).toString());
		}
	};
	
	/**
	 * Writes one customisation key and re-renders the preview. The snapshot in _lastCust is taken
	 * only when a locked preview is pending and none exists yet, so clicking several locked items
	 * in a row still reverts to the look from before the first.
	 */
	private void applyCustomisation(String key, Object value) {
		
		Provider.playInterfaceSound(getBaseContext(), R.raw.interface_weapon_selected);
		
		try {

			JSONObject cust;
			if (!ship.has("Customisation")) {
				cust = new JSONObject();
			} else {
				cust = ship.getJSONObject("Customisation");
			}
			
			if (_lastCust == null) {
				if (custNeedsReverting) {
					// Copied through a string round trip, so later puts on cust do not change the
					// snapshot.
					_lastCust = new JSONObject(cust.toString());
				}
			}
			
			cust.put(key, value);

			ship.put("Customisation", cust);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// shipViewer must already exist; displayPreview creates it once the ship is loaded.
		ShipDef.applyPlayerShip(_shipDef, ship);
		
		shipViewer.setShip(_shipDef, true);
	}
	
	/**
	 * Puts the snapshot back and re-renders. If no snapshot was taken, _lastCust is null and
	 * org.json's put removes the Customisation key, leaving the ship with no customisation.
	 */
	public void revertLastCustomisation() {
		custNeedsReverting = false;
		
		try {
			ship.put("Customisation", _lastCust);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ShipDef.applyPlayerShip(_shipDef, ship);
		
		shipViewer.setShip(_shipDef, true);
		
		_lastCust = null;
	}
}
