/*
 * Loads the player's ships off the UI thread on every resume and shows them in a SpacePortGL,
 * whose tap callbacks set or clear the viewed ship and which buttons are shown. In hangar mode the
 * buttons open EditPlayerShip or the other screens. In selection mode, each Select checks the
 * fleet power cap, copies the ship into _selectedShips and takes it out of its dock. Once numShips
 * ships are chosen, the fleet is tested against the level's requirements and is either returned or
 * emptied so the user starts over. The title, set in showSelection, shows how many ships are still
 * to pick.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.LevelRequirement;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;

/**
 * The space port: the player's ships docked in SpacePortGL. Tapping a ship zooms to it.
 *
 * Opened without extras it is the hangar: the chosen ship can be edited or upgraded in
 * EditPlayerShip, "New ship" buys one there (through PlayerShipBases), and the tabs lead to the
 * games list and the community screen.
 *
 * Opened with selectShip it picks a fleet for the level in Provider.getPendingLevelDef(): numShips
 * ships, whose summed power stays within maxPower (when given) and which meet the level's
 * requirements. It then finishes with RESULT_OK and the extra "ships", a JSON array string of the
 * chosen player ships, each marked with offlinePlayerIndex = the playerIndex extra. Leaving with
 * back cancels.
 */
public class SpacePort extends Activity {

	private RelativeLayout rlRoot;
	private LinearLayout llPortParent;
	private TextView txtTitle;
	private TextView txtShipName;
	private Button btnSelect;
	private Button btnModify;
	private Button btnCancel;

	private SpacePortGL _spacePortGL;
	private JSONArray _ships;
	/**
	 * The ship the user last tapped, or null when there is none.
	 */
	private JSONObject _viewedShip;

	private boolean _selectShip;
	private int _numShips;
	private int _maxPower;
	private String _player;
	private int _playerIndex;
	private Level _level;
	/**
	 * Marked copies of the ships chosen so far, in the order they were picked.
	 */
	private JSONArray _selectedShips = new JSONArray();

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		MyApplication.hideSystemUI(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.hideSystemUI(this);
		setContentView(R.layout.activity_space_port);

		_selectShip = getIntent().getBooleanExtra("selectShip", false);
		// Defaults to a single ship.
		_numShips = getIntent().getIntExtra("numShips", 1);
		// 0 means no cap on the fleet's power.
		_maxPower = getIntent().getIntExtra("maxPower", 0);
		_player = getIntent().getStringExtra("player");
		_playerIndex = getIntent().getIntExtra("playerIndex", 0);
		if (_selectShip) {
			// Read only in selection mode; getUnmetRequirements treats a null level as having no
			// requirements.
			_level = Provider.getPendingLevelDef();
		}

		rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
		llPortParent = (LinearLayout) findViewById(R.id.llPortParent);
		LinearLayout llTabs = (LinearLayout) findViewById(R.id.llTabs);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtShipName = (TextView) findViewById(R.id.txtShipName);
		btnSelect = (Button) findViewById(R.id.btnSelect);
		btnModify = (Button) findViewById(R.id.btnModify);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnNew = (Button) findViewById(R.id.btnNew);
		Button btnPlay = (Button) findViewById(R.id.btnPlay);
		Button btnPort = (Button) findViewById(R.id.btnPort);
		Button btnStats = (Button) findViewById(R.id.btnStats);

		Typeface font = Provider.getFont(getApplicationContext());
		txtTitle.setTypeface(font);
		txtShipName.setTypeface(font);
		btnSelect.setTypeface(font);
		btnModify.setTypeface(font);
		btnCancel.setTypeface(font);
		btnNew.setTypeface(font);
		btnPlay.setTypeface(font);
		btnPort.setTypeface(font);
		btnStats.setTypeface(font);

		if (_selectShip) {
			// Selection mode hides the tabs and shows the running title instead.
			llTabs.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			showSelection();
		}

		btnPort.setSelected(true);

		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(SpacePort.this, R.raw.interface_tab);
				Intent intent = new Intent(SpacePort.this, MultiplayerGamesActivity.class);
				// CLEAR_TOP returns to an existing instance of the target screen, closing the
				// activities above it, instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		btnStats.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(SpacePort.this, R.raw.interface_tab);
				Intent intent = new Intent(SpacePort.this, Community.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(SpacePort.this, R.raw.interface_general_button);
				// Without a ship the editor first lets the player buy a ship base.
				startActivity(new Intent(SpacePort.this, EditPlayerShip.class));
			}
		});

		btnModify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(SpacePort.this, R.raw.interface_general_button);
				try {
					Intent intent = new Intent(SpacePort.this, EditPlayerShip.class);
					// getInt throws JSONException if the ship has no ID, and then the editor is
					// not opened.
					intent.putExtra("shipID", _viewedShip.getInt("ID"));
					intent.putExtra("ship", _viewedShip.toString());
					// The editor refuses to scrap the last training vessel.
					intent.putExtra("numTrainingVessels", countShipsOfBase(_ships, ShipBuilder.ShipBaseType.training));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		btnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectViewedShip();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(SpacePort.this, R.raw.interface_negative);
				clearSelection();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_spacePortGL != null) {
			// The GL view pauses and resumes with the activity; until the first load finishes,
			// there is no GL view.
			_spacePortGL.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_spacePortGL != null) {
			_spacePortGL.onResume();
		}
		// Loaded on every resume, so a ship bought or changed in EditPlayerShip shows on return.
		loadShips();
	}

	private void loadShips() {
		// Loaded on a plain thread. The result is posted to shipsLoaded, so the views are only
		// touched on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONArray ships = Provider.getPlayerShips(SpacePort.this, Provider.getRefreshSpacePort());
				shipsLoaded.obtainMessage(0, ships).sendToTarget();
			}
		}).start();
	}

	private Handler shipsLoaded = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONArray ships = (JSONArray) msg.obj;
			// A failed load keeps the ships already shown and only reports the error.
			if (ships == null) {
				PosteroToast.ShowToast(SpacePort.this, getString(R.string.error), Toast.LENGTH_LONG, rlRoot);
				return;
			}
			_ships = ships;

			// The old selection index may point at a different ship in the new list, so the viewed
			// ship is cleared first.
			shipDeselected.sendEmptyMessage(0);

			// The GL view is created once; later loads hand the new list to its renderer.
			if (_spacePortGL == null) {
				_spacePortGL = new SpacePortGL(SpacePort.this, Provider.getOptions(SpacePort.this));
				_spacePortGL.setShips(_ships);
				_spacePortGL.setOnItemSelectedListener(shipSelected);
				_spacePortGL.setOnNothingSelectedListener(shipDeselected);
				llPortParent.addView(_spacePortGL);
			} else {
				_spacePortGL.setShips(_ships);
			}
		}
	};

	/**
	 * Position is the ship's index in the loaded list.
	 */
	private AdapterView.OnItemSelectedListener shipSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				// The position is used directly as an index into _ships, so the GL view must hold
				// the same list in the same order.
				_viewedShip = _ships.getJSONObject(position);
				Provider.playInterfaceSound(SpacePort.this, R.raw.interface_ship_selected);
				// The [name] and [power] placeholders of the ship_power string are filled with the
				// ship's name and its power from ShipBuilder.getPower.
				txtShipName.setText(getString(R.string.ship_power).replace("[name]", _viewedShip.getString("Name"))
						.replace("[power]", String.valueOf(ShipBuilder.getPower(_viewedShip))));
				if (_selectShip) {
					btnSelect.setVisibility(View.VISIBLE);
				} else {
					btnModify.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private Handler shipDeselected = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_viewedShip = null;
			txtShipName.setText("");
			btnSelect.setVisibility(View.GONE);
			btnModify.setVisibility(View.GONE);
		}
	};

	private void selectViewedShip() {
		try {
			int power = ShipBuilder.getPower(_viewedShip);
			// A cap of 0 allows any power. With a cap of 100, ships totalling 60 already chosen
			// and a new ship of 50, the total of 110 is over the cap and the pick is refused.
			if (_maxPower > 0 && getFleetPower(_selectedShips) + power > _maxPower) {
				Provider.playInterfaceSound(SpacePort.this, R.raw.interface_invalid);
				PosteroToast.ShowToast(SpacePort.this, getString(R.string.fleet_power_too_high).replace("[maxPower]", String.valueOf(_maxPower)), Toast.LENGTH_LONG, rlRoot);
				return;
			}

			Provider.playInterfaceSound(SpacePort.this, R.raw.interface_positive);
			// A copy, so the cached list of player ships is not marked.
			JSONObject ship = new JSONObject(_viewedShip.toString());
			// Each chosen ship carries the playerIndex extra as offlinePlayerIndex in the result.
			ship.put("offlinePlayerIndex", _playerIndex);
			_selectedShips.put(ship);
			// The chosen ship leaves its dock.
			_spacePortGL.setShipSelected(ship.getInt("ID"));
			// The chosen ship is no longer the viewed one, so the name and the buttons are
			// cleared.
			shipDeselected.sendEmptyMessage(0);

			// Requirements are checked only once the fleet is full, so a partial fleet may still
			// lack required ships.
			if (_selectedShips.length() >= _numShips) {
				String unmet = getUnmetRequirements(_selectedShips);
				if (unmet.length() > 0) {
					Provider.playInterfaceSound(SpacePort.this, R.raw.interface_invalid);
					PosteroToast.ShowToast(SpacePort.this, getString(R.string.fleet_requirements).replace("[requirements]", unmet), Toast.LENGTH_LONG, rlRoot);
					// A fleet that fails is emptied entirely and every ship goes back to its dock;
					// the user picks again from the start.
					clearSelection();
				} else {
					Intent result = new Intent();
					result.putExtra("ships", _selectedShips.toString());
					setResult(RESULT_OK, result);
					finish();
				}
			} else {
				showSelection();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts every chosen ship back in its dock.
	 */
	private void clearSelection() {
		for (int i = 0; i < _selectedShips.length(); i++) {
			// The IDs come from the marked copies, which keep the IDs of the docked ships.
			_spacePortGL.setShipDeselected(_selectedShips.optJSONObject(i).optInt("ID"));
		}
		_selectedShips = new JSONArray();
		showSelection();
	}

	private void showSelection() {
		// For example, with numShips 3 and one ship chosen, the count shown is 2.
		String title = getString(R.string.choose_ships).replace("[numShips]", String.valueOf(_numShips - _selectedShips.length()));
		if (_player != null) {
			title = _player + ": " + title;
		}
		if (_maxPower > 0) {
			title += "   " + getString(R.string.fleet_power_of_max).replace("[power]", String.valueOf(getFleetPower(_selectedShips)))
					.replace("[maxPower]", String.valueOf(_maxPower));
		}
		txtTitle.setText(title);
		// Cancel only appears when there is a pick to undo.
		btnCancel.setVisibility(_selectedShips.length() > 0 ? View.VISIBLE : View.GONE);
	}

	private static int getFleetPower(JSONArray ships) {
		int power = 0;
		for (int i = 0; i < ships.length(); i++) {
			power += ShipBuilder.getPower(ships.optJSONObject(i));
		}
		return power;
	}

	private static int countShipsOfBase(JSONArray ships, ShipBuilder.ShipBaseType baseType) {
		int count = 0;
		for (int i = 0; i < ships.length(); i++) {
			// A ship with no ShipBaseID is looked up as base 0.
			if (ShipBuilder.getBaseType(ships.optJSONObject(i).optInt("ShipBaseID")) == baseType) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Checks the fleet against the level's requirements: "ship" counts the ships of base type id,
	 * "weapon" the special weapons of type id carried by the fleet, "minPower" the fleet's power.
	 * A requirement with max set is an upper limit (count, or value for minPower), otherwise a
	 * lower one; a lower limit with no count asks for at least one.
	 *
	 * @return the unmet requirements, comma separated; empty when all are met
	 */
	private String getUnmetRequirements(JSONArray ships) {
		StringBuilder unmet = new StringBuilder();
		if (_level == null || _level.requirements == null) {
			return "";
		}

		for (LevelRequirement requirement : _level.requirements) {
			int have = 0;
			// For ship and weapon requirements, the limit is the requirement's count.
			int limit = requirement.count;
			String what = requirement.description;

			if ("ship".equals(requirement.type)) {
				have = countShipsOfBase(ships, ShipBuilder.getBaseType(requirement.id));
			} else if ("weapon".equals(requirement.type)) {
				for (int i = 0; i < ships.length(); i++) {
					// Each ship is turned into a ShipDef to read its special weapons; a ship
					// without that weapon adds nothing.
					Integer count = ShipDef.fromPlayerShip(ships.optJSONObject(i)).specialWeapons.get(Inventory.fromID(requirement.id));
					if (count != null) {
						have += count;
					}
				}
			} else if ("minPower".equals(requirement.type)) {
				have = getFleetPower(ships);
				// minPower compares the fleet's power against value instead of count, and is
				// listed as "power".
				limit = requirement.value;
				what = "power";
			} else {
				// Requirement types other than these three are ignored.
				continue;
			}

			if (!requirement.max && limit == 0) {
				// A lower limit of 0 becomes 1, so a "ship" requirement with no count needs at
				// least one ship of that base.
				limit = 1;
			}

			// With max set, the fleet fails when it has more than the limit; otherwise it fails
			// when it has fewer. A min 2 ship requirement met by only 1 ship adds "min 2 "
			// followed by its description.
			if (requirement.max ? have > limit : have < limit) {
				if (unmet.length() > 0) {
					unmet.append(", ");
				}
				unmet.append(requirement.max ? "max " : "min ").append(limit).append(" ").append(what);
			}
		}
		return unmet.toString();
	}
}
