/*
 * Shows the available ship bases one at a time and, when started with the "selectBase" extra, lets
 * the player buy the shown base and hand it back to the caller. onCreate binds the views and the
 * wrap-around next/previous buttons, reads the player state, then calls refreshData. refreshData
 * loads the bases on a worker thread and signals the dataLoaded handler, which calls
 * shipBaseChanged. shipBaseChanged fills the stats, lock state, equipment list, weapon grid, 3D
 * preview and power bar for the entry at shipIndex. A confirmed purchase deducts the cost from
 * freshly read player state, saves it and finishes with RESULT_OK carrying the base's JSON.
 */
package fenvetix.postero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

public class PlayerShipBases extends Activity
{

	private Button btnNextShip, btnPrevShip, btnSelect;
	private TextView txtTapDetails;
	private TextView txtShipType, txtHitRadius, txtCost, txtDescription;
	private TextView lblGeneratorLabel;
	private TextView lblSpecialWeapons;
	private TextView txtHitRadiusLabel, txtStartingPowerLabel,
			txtMaxPowerLabel, txtCostLabel;
	private ImageView ivLocked;
	private TextView txtStartingPower, txtMaxPower;
	/**
	 * Bar width in dp. refreshPower converts it to pixels before scaling it by the base's power
	 * values.
	 */
	private final float POWER_BAR_WIDTH = 142;
	private TextView lblMaxPropCredit;
	private TextView txtPowerBarLabel;
	private LinearLayout llPreview;
	private ShipViewerGL shipViewer;
	private LinearLayout llPlayerInfo;
	ArrayAdapter<String> shipBaseAdapter;
	private ListView lvEquipProps;
	private JSONArray shipBases;
	private ProgressDialog pd;
	private GridView gvSpecialWeapons;
	private JSONObject selectedShipBase;
	private JSONArray _weapons;
	private ShipDef _shipDef;
	JSONObject playerState;
	private ViewGroup _rootView;
	/**
	 * Index into shipBases of the base being shown. The next/previous handlers wrap it around at
	 * both ends.
	 */
	private int shipIndex = 0;
	/**
	 * Ship base ID taken from the launching intent, where 0 means no preselection. The first
	 * shipBaseChanged consumes it and resets it to 0.
	 */
	private int _viewShipBaseID = 0;
	PlayerDetailsSmall _playerDetailsSmall;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_ship_bases);
		lvEquipProps = (ListView) findViewById(R.id.lvEquipProps);
		btnSelect = (Button) findViewById(R.id.btnSelect);
		btnPrevShip = (Button) findViewById(R.id.btnPrevShip);
		btnNextShip = (Button) findViewById(R.id.btnNextShip);
		llPreview = (LinearLayout) findViewById(R.id.llPreview);
		txtShipType = (TextView) findViewById(R.id.txtShipType);
		txtDescription = (TextView) findViewById(R.id.txtDescription);
		txtHitRadiusLabel = (TextView) findViewById(R.id.txtHitRadiusLabel);
		txtStartingPowerLabel = (TextView) findViewById(R.id.txtStartingPowerLabel);
		txtMaxPowerLabel = (TextView) findViewById(R.id.txtMaxPowerLabel);
		txtCostLabel = (TextView) findViewById(R.id.txtCostLabel);
		lblSpecialWeapons = (TextView) findViewById(R.id.lblSpecialWeapons);
		txtTapDetails = (TextView) findViewById(R.id.txtTapDetails);
		txtHitRadius = (TextView) findViewById(R.id.txtHitRadius);
		txtCost = (TextView) findViewById(R.id.txtCost);
		ivLocked = (ImageView) findViewById(R.id.ivLocked);
		txtStartingPower = (TextView) findViewById(R.id.txtStartingPower);
		txtMaxPower = (TextView) findViewById(R.id.txtMaxPower);
		lblGeneratorLabel = (TextView) findViewById(R.id.lblGeneratorLabel);
		lblMaxPropCredit = (TextView) findViewById(R.id.lblMaxPropCredit);
		txtPowerBarLabel = (TextView) findViewById(R.id.txtPowerBarLabel);
		_rootView = (ViewGroup) findViewById(R.id.rootView);
		gvSpecialWeapons = (GridView) findViewById(R.id.gvSpecialWeapons);
		llPlayerInfo = (LinearLayout) findViewById(R.id.llPlayerInfo);

		// set all of our labels and buttons to the game font
		Typeface font = Provider.getFont(getApplicationContext());
		lblGeneratorLabel.setTypeface(font);
		btnSelect.setTypeface(font);
		txtShipType.setTypeface(font);
		txtHitRadius.setTypeface(font);
		txtCost.setTypeface(font);
		txtStartingPower.setTypeface(font);
		txtMaxPower.setTypeface(font);

		txtHitRadiusLabel.setTypeface(font);
		txtStartingPowerLabel.setTypeface(font);
		txtMaxPowerLabel.setTypeface(font);
		txtCostLabel.setTypeface(font);
		lblSpecialWeapons.setTypeface(font);
		txtTapDetails.setTypeface(font);
		txtDescription.setTypeface(font);

		// The credit icon is drawn at 20% of its intrinsic size, because setCompoundDrawables uses
		// the bounds exactly as set. For example, a 100x100 icon is shown at 20x20.
		ScaleDrawable sd = new ScaleDrawable(getResources().getDrawable(
				R.drawable.credit), 0, 1.0f, 1.0f);
		Drawable icon = sd.getDrawable();
		icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() * .2),
				(int) (icon.getIntrinsicHeight() * .2));
		txtCost.setCompoundDrawables(icon, null, null, null);

		// get this player's state
		playerState = Provider.getPlayerState(getApplicationContext());

		btnNextShip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (shipBases != null)
				{
					int shipBaseCount = shipBases.length();
					if (shipBaseCount > 0)
					{
						// Wraps forward: with 3 bases, index 2 goes to 0.
						if (shipIndex < shipBaseCount - 1)
						{
							shipIndex++;
						}
						else
						{
							shipIndex = 0;
						}
						shipBaseChanged();
						Provider.playInterfaceSound(getBaseContext(),
								R.raw.interface_next);
					}
				}
			}
		});

		btnPrevShip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (shipBases != null)
				{
					int shipBaseCount = shipBases.length();
					if (shipBaseCount > 0)
					{
						// Wraps backward: with 3 bases, index 0 goes to 2.
						if (shipIndex > 0)
						{
							shipIndex--;
						}
						else
						{
							shipIndex = shipBaseCount - 1;
						}
						Provider.playInterfaceSound(getBaseContext(),
								R.raw.interface_previous);
						shipBaseChanged();
					}
				}
			}
		});
		_viewShipBaseID = getIntent().getIntExtra("viewShipBaseID", 0);
		// Without this extra the buy button is hidden, so the screen is view-only.
		boolean showSelectButton = getIntent().getBooleanExtra("selectBase",
				false);
		if (showSelectButton)
		{
			btnSelect.setVisibility(View.VISIBLE);
			btnSelect.setOnClickListener(selectBase);
		}
		else
		{
			btnSelect.setVisibility(View.GONE);
		}

		_playerDetailsSmall = new PlayerDetailsSmall(this, llPlayerInfo,
				R.layout.player_details_small);
		_playerDetailsSmall.show();
		// load the ship bases
		refreshData();
	}

	/**
	 * Kept as a field because the confirmation's yes handler reads it later, after
	 * selectBase.onClick has already returned.
	 */
	private int selectedShipCost = 0;

	private View.OnClickListener selectBase = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Nothing is shown yet when no base has been loaded.
			if (selectedShipBase == null)
			{
				return;
			}
			int playerCredits = 0;
			int xp = 0;

			// If a key is missing, the exception stops the reads that follow it. Those values stay
			// as they were: 0 for the locals and the previous value for selectedShipCost.
			try
			{
				playerCredits = playerState.getInt("credits");
				xp = playerState.getInt("xp");
				selectedShipCost = selectedShipBase.getInt("Cost");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// With 500 credits and a cost of 300, the confirmation is shown. With 200 credits, the
			// player gets the not-enough alert, filled with both numbers.
			if (playerCredits >= selectedShipCost)
			{
				// first buy the ship
				PosteroAlertBuilder alert = new PosteroAlertBuilder(
						PlayerShipBases.this,
						(RelativeLayout) findViewById(R.id.rootView));
				alert.setMessage(getString(R.string.buy_ship_message).replace(
						"[cost]", String.valueOf(selectedShipCost)));
				alert.setTitle(getString(R.string.buy_ship_title));
				alert.setNegativeButton(getString(android.R.string.no),
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
							}
						});
				alert.setPositiveButton(getString(android.R.string.yes),
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Player state is reread here rather than taken from the field,
								// then reduced by the cost (500 - 300 = 200). It is saved locally,
								// and the change is logged as a negative credit amount.
								JSONObject playerState = Provider
										.getPlayerState(getApplicationContext());
								try
								{
									playerState
											.put("credits",
													playerState
															.getInt("credits")
															- selectedShipCost);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								Provider.savePlayerStateLocal(
										PlayerShipBases.this, playerState);
								Provider.logAddCredits(PlayerShipBases.this,
										-selectedShipCost);
								// The caller receives the whole base as a JSON string under
								// "shipBase".
								Intent i = new Intent();
								i.putExtra("shipBase",
										selectedShipBase.toString());
								setResult(RESULT_OK, i);
								Provider.playInterfaceSound(getBaseContext(),
										R.raw.interface_upgrade_purchased);
								PlayerShipBases.this.finish();
							}
						});
				alert.show();
			}
			else
			{
				Provider.playInterfaceSound(getBaseContext(),
						R.raw.interface_invalid);
				PosteroAlertBuilder noCredits = new PosteroAlertBuilder(
						PlayerShipBases.this,
						(RelativeLayout) findViewById(R.id.rootView));
				noCredits
						.setMessage(
								getString(
										R.string.not_enough_credits_for_ship_message)
										.replace("[cost]",
												String.valueOf(selectedShipCost))
										.replace("[credits]",
												String.valueOf(playerCredits)));
				noCredits
						.setTitle(getString(R.string.not_enough_credits_for_ship_title));
				// This alert only informs the player, so its single button just closes it.
				noCredits.setPositiveButton(getString(android.R.string.yes),
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
							}
						});
				noCredits.show();
			}
		}
	};

	ArrayList<String> arrPlayerBaseNames = new ArrayList<String>();

	/**
	 * The GL view is created and added to llPreview only on the first call. Later calls only swap
	 * the ship it renders.
	 */
	private void displayPreview()
	{
		if (shipViewer == null)
		{
			shipViewer = new ShipViewerGL(this, Provider.getOptions(this));
			llPreview.addView(shipViewer);
		}
		shipViewer.setShip(_shipDef, true);
	}

	/**
	 * The handler is created with the activity on the UI thread, so handleMessage can touch views
	 * that the loading thread cannot.
	 */
	private Handler dataLoaded = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				// A failed dismiss is only printed, so the screen still gets filled in.
				pd.dismiss();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (shipBases != null)
			{
				// With no bases the display is left empty, because shipBaseChanged indexes into
				// the array.
				if (shipBases.length() > 0)
				{
					shipBaseChanged();
				}
			}
		}
	};

	private void refreshData()
	{
		// The progress dialog stays up until dataLoaded dismisses it. The worker writes shipBases
		// before it sends the message, so the handler sees the loaded array.
		pd = ProgressDialog.show(this, "Loading", "Loading Data");
		Thread refreshSBThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				shipBases = Provider.getShipBases(PlayerShipBases.this, false);
				dataLoaded.sendEmptyMessage(0);
			}
		});
		refreshSBThread.start();
	}

	private void refreshPower()
	{
		try
		{
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, POWER_BAR_WIDTH, getResources().getDisplayMetrics());
			// Multiplying before dividing keeps integer precision. For example, 142 dp at density
			// 2 is 284 px, and MaxEquipCredit 50 of MaxMaxEquipCredit 100 gives a 142 px fill.
			int width = (px * selectedShipBase.getInt("MaxEquipCredit"))
					/ selectedShipBase.getInt("MaxMaxEquipCredit");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
			lblMaxPropCredit.setLayoutParams(params);

			// Shown as "current/maximum", e.g. "50/100".
			txtPowerBarLabel.setText(String.valueOf(selectedShipBase
					.getInt("MaxEquipCredit"))
					+ "/"
					+ selectedShipBase.getInt("MaxMaxEquipCredit"));
			txtStartingPower.setText(String.valueOf(selectedShipBase
					.getInt("MaxEquipCredit")));
			txtMaxPower.setText(String.valueOf(selectedShipBase
					.getInt("MaxMaxEquipCredit")));
			txtCost.setText(String.valueOf(selectedShipBase.getInt("Cost")));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	ArrayList<String> arrEquipProps = new ArrayList<String>();
	EquipPropertyAdapter equipPropAdapter;

	private void shipBaseChanged()
	{
		try
		{
			// if we got a viewShipBaseID, try to load it
			if (_viewShipBaseID > 0)
			{
				try
				{
					// The loop does not stop at the first hit, so the last base with a matching ID
					// wins. If no ID matches, shipIndex is left unchanged.
					for (int x = 0; x < shipBases.length(); x++)
					{
						JSONObject shipBase = shipBases.getJSONObject(x);
						int shipBaseId = shipBase.getInt("ID");
						if (shipBaseId == _viewShipBaseID)
						{
							shipIndex = x;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Cleared so that later next/previous presses are not pulled back to the
				// preselected base.
				_viewShipBaseID = 0; // only set it once
			}

			// get the currently selected ship base out of the array
			selectedShipBase = shipBases.getJSONObject(shipIndex);

			// get the equip props
			JSONArray arrEquipProps = selectedShipBase
					.getJSONArray("equipProps");
			// Fresh player state is read for the equipment adapter, not the field loaded in
			// onCreate.
			equipPropAdapter = new EquipPropertyAdapter(this,
					R.layout.equip_property_item, arrEquipProps,
					Provider.getPlayerState(getApplicationContext()), false,
					false, false, true, (RelativeLayout) findViewById(R.id.rlEquipParent));
			lvEquipProps.setAdapter(equipPropAdapter);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			txtShipType.setText(selectedShipBase.getString("Name"));
			txtDescription.setText(selectedShipBase.getString("Description"));
			txtHitRadius.setText(selectedShipBase.getString("HitRadius"));
			// The button and lock are reset first, so a locked state from the previously shown
			// base does not carry over.
			btnSelect.setEnabled(true);
			btnSelect.setText("Buy Ship");
			ivLocked.setVisibility(View.GONE);

			// check if player can select this base
			if (selectedShipBase.has("MinXP"))
			{
				int minXP = selectedShipBase.getInt("MinXP");
				// For example, a MinXP of 1000 against 400 xp disables the button and shows "Min
				// XP: 1000".
				if (minXP > playerState.getInt("xp"))
				{
					btnSelect.setEnabled(false);
					btnSelect.setText("Min XP: " + String.valueOf(minXP));
					ivLocked.setVisibility(View.VISIBLE);
				}
			}
			// A JSON null reads back as the string "null", so bases whose rank requirement is null
			// skip the rank check. This check runs after the XP check, so its text replaces the XP
			// text when both fail.
			if (selectedShipBase.has("MinRankID")
					&& !selectedShipBase.getString("MinRankID").equals("null"))
			{
				int minRankID = selectedShipBase.getInt("MinRankID");
				Provider.Rank playerRank = Provider.getPlayerRank(this, playerState);
				if (minRankID > playerRank.id)
				{
					Provider.Rank requiredRank = Provider.getRank(this, minRankID);
					btnSelect.setEnabled(false);
					btnSelect.setText("Min Rank: " + requiredRank.name);
					ivLocked.setVisibility(View.VISIBLE);
				}
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			_weapons = selectedShipBase.getJSONArray("weapons");

			// Taps in the grid go to weaponClick, which looks the weapon up in _weapons.
			WeaponAdapter weaponAdapter = new WeaponAdapter(
					PlayerShipBases.this, _weapons, playerState, _rootView);
			weaponAdapter.setItemLayout(R.layout.weapon_item_detail_ship_base);
			weaponAdapter.setOnClickListener(weaponClick);
			gvSpecialWeapons.setAdapter(weaponAdapter);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// create new ShipDef for the new ship
		_shipDef = ShipDef.fromShipBase(selectedShipBase);

		displayPreview();

		refreshPower();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.player_ship_bases, menu);
		return true;
	}

	/**
	 * onClick handler for when the user taps an item in the weapons grid. Shows
	 * a toast with some info about the weapon.
	 */
	private View.OnClickListener weaponClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// The weapon ID is read from the tapped view's tag and matched against the current
				// base's weapons. Each match plays a sound and shows that weapon's description.
				int weaponId = Integer.parseInt(v.getTag(R.id.adapter_weapon_id)
						.toString());
				JSONObject weapon;
				for (int x = 0; x < _weapons.length(); x++)
				{
					weapon = _weapons.getJSONObject(x);

					if (weapon.getInt("ID") == weaponId)
					{
						Provider.playInterfaceSound(getBaseContext(), R.raw.interface_text_pop_in);
						PosteroToast.ShowToast(PlayerShipBases.this,
								weapon.getString("Description"),
								1, _rootView);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	};
}
