/*
 * Lists the player's ships in a spinner and shows the equipment properties and weapon names of the
 * selected ship, with buttons to edit it, create a new ship or reload. onResume calls refreshData
 * every time the screen comes forward, including the first time and after returning from the
 * editor. The worker thread fetches the ships, and the dataLoaded handler rebuilds the spinner on
 * the UI thread. Choosing a spinner entry runs shipSelected, which reads the ship at that position
 * from the same ships array, so the name list and the array must stay in the same order.
 */
package fenvetix.postero;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

public class PlayerShips extends Activity
{
	private JSONArray ships;
	private ProgressDialog pd;
	private Spinner spShips;
	ArrayAdapter<String> shipBaseAdapter;
	private ListView lvEquipProps, lvWeapons;
	private Button btnModify, btnNew;
	private LinearLayout llShipDetails;
	EquipPropertyAdapter equipPropAdapter;
	private JSONObject selectedShip;
	private ViewGroup _rootView;
	/**
	 * Set only by the refresh button. The worker clears it after one fetch, so ordinary resumes
	 * pass false.
	 */
	private boolean forceRefresh = false;

	ArrayList<String> arrShipNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_ships);
		spShips = (Spinner) findViewById(R.id.spShips);
		lvEquipProps = (ListView) findViewById(R.id.lvEquipProps);
		lvWeapons = (ListView) findViewById(R.id.lvWeapons);
		btnModify = (Button) findViewById(R.id.btnModify);
		btnNew = (Button) findViewById(R.id.btnNew);
		llShipDetails = (LinearLayout) findViewById(R.id.llShipDetails);
		Button btnRefresh = (Button)findViewById(R.id.btnRefresh);
		_rootView = (ViewGroup)findViewById(R.id.rlRoot);
		
		spShips.setOnItemSelectedListener(shipSelected);
		
		btnModify.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// open the screen for editing a ship
				Intent i = new Intent(PlayerShips.this, EditPlayerShip.class);
				try
				{
					i.putExtra("shipID", selectedShip.getInt("ID"));
					i.putExtra("ship", selectedShip.toString());
					startActivity(i);
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
		btnNew.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// open the ship editing screen for a new ship
				Intent i = new Intent(PlayerShips.this, EditPlayerShip.class);
				startActivity(i);
			}
		});
		
		btnRefresh.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				forceRefresh = true;
				refreshData();
			}
		});
	}

	private Handler dataLoaded = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				pd.dismiss();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// The shared name list is emptied and the old adapter notified, so stale names
			// disappear before the list is rebuilt.
			arrShipNames.clear();
			if (shipBaseAdapter != null)
			{
				shipBaseAdapter.notifyDataSetChanged();
			}
			// With no ships the details panel is hidden and the old adapter stays in place, now
			// showing no names.
			if (ships != null && ships.length() > 0)
			{
				try
				{
					for (int x = 0; x < ships.length(); x++)
					{
						JSONObject ship = ships.getJSONObject(x);
						// Names are added in array order, so each spinner position matches the
						// same index in ships.
						arrShipNames.add(ship.getString("Name"));
					}
				}
				catch (JSONException ex)
				{
					ex.printStackTrace();
				}
				// A new adapter is created on every load, wrapping the same arrShipNames list.
				shipBaseAdapter = new ArrayAdapter<String>(
						PlayerShips.this,
						android.R.layout.simple_spinner_item, arrShipNames);
				shipBaseAdapter
						.setDropDownViewResource(R.layout.spinner_dropdown_item);
				spShips.setAdapter(shipBaseAdapter);
				
				llShipDetails.setVisibility(View.VISIBLE);
			}
			else
			{
				llShipDetails.setVisibility(View.GONE);
			}
		}
	};

	ArrayList<String> arrEquipProps = new ArrayList<String>();
	ArrayList<String> arrWeaponNames = new ArrayList<String>();
	ArrayAdapter<String> weaponAdapter;
	/**
	 * When a ship is selected, show its equipment properties and weapons.
	 */
	private AdapterView.OnItemSelectedListener shipSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
		{
			llShipDetails.setVisibility(View.VISIBLE);
			
			// first the equipment properties
			try
			{
				// The spinner position is used directly as the index into ships.
				selectedShip = ships.getJSONObject(position);
				JSONArray arrEquipProps = selectedShip
						.getJSONArray("equipProps");
				equipPropAdapter = new EquipPropertyAdapter(PlayerShips.this,
						R.layout.equip_property_item, arrEquipProps,
						Provider.getPlayerState(getApplicationContext()),
						true, false, false, true, (RelativeLayout) findViewById(R.id.rlEquipParent));
				lvEquipProps.setAdapter(equipPropAdapter);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// then the weapons
			try
			{
				// The name list is reused across selections, so it is cleared before the new
				// ship's weapons are added.
				arrWeaponNames.clear();
				JSONObject ship = ships.getJSONObject(position);
				JSONArray weaponArray = ship.getJSONArray("weapons");
				for (int x = 0; x < weaponArray.length(); x++)
				{
					JSONObject weapon = weaponArray.getJSONObject(x);
					arrWeaponNames.add(weapon.getString("Name"));
				}
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
			}

			// set up the weapons adapter
			weaponAdapter = new ArrayAdapter<String>(PlayerShips.this,
					android.R.layout.simple_list_item_1, arrWeaponNames);
			lvWeapons.setAdapter(weaponAdapter);
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			// Without a selection there is no ship to describe, so the details panel is hidden.
			llShipDetails.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// The first load happens here rather than in onCreate, which also covers returning from
		// EditPlayerShip.
		refreshData();
		
	}

	private void refreshData()
	{
		pd = ProgressDialog.show(this, "Loading", "Loading Data");
		Thread refreshThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The ships field is written on the worker thread before the message is sent, so
				// the handler reads the new array.
				ships = Provider.getPlayerShips(PlayerShips.this, forceRefresh);
				forceRefresh = false;
				dataLoaded.sendEmptyMessage(0);
			}
		});
		refreshThread.start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.player_ships, menu);
		return true;
	}
}
