/*
 * Shows the player's statistics screen. onCreate binds the views, applies the shared font, fills a
 * five-item period spinner and adds two leaderboard fragments. showStats runs from onResume and
 * from each spinner selection: it opens a progress dialog and loads data on a worker thread into
 * the shared `stats` field. It then signals the dataLoaded handler, which closes the dialog and
 * fills the text views on the main thread. Only the all-time period (position 0) also fills rank,
 * call sign and player icon.
 */
package fenvetix.postero;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.images.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

/**
 * Implements both fragment callback interfaces so the fragments can report interactions;
 * onFragmentInteraction ignores them.
 */
public class Stats extends FragmentActivity 
	implements TopPlayersFragment.OnFragmentInteractionListener, TopShipsFragment.OnFragmentInteractionListener {

	/**
	 * Written by the worker thread in showStats and read by dataLoaded; null, or an object without
	 * "xp", is shown as all zeros.
	 */
	private JSONObject stats;
	
	private TextView txtCaps;
	private TextView txtWins;
	private TextView txtLosses;
	private TextView txtDraws;
	private TextView txtShipsDestroyed;
	private TextView txtShipsLost;
	private TextView txtHits;
	private TextView txtShots;
	private TextView txtAccuracy;
	private TextView txtDamageTaken;
	private TextView txtDamageDealt;
	private TextView txtPowerUps;
	
	private TextView txtXP;
	private TextView txtRank;
	private TextView txtPlayerName;
	private ImageView ivPlayerIcon;
	
	private Typeface _face;
	private Spinner spPlayerPeriod;
	/**
	 * Spinner position, used directly as the period code: 0 loads overall stats, 1 to 4 are passed
	 * to getPlayerStatsHistory.
	 */
	private int _playerPeriod;
	
	private TopPlayersFragment _topPlayersFragment;
	private TopShipsFragment _topShipsFragment;
	
	/**
	 * The dialog from the most recent showStats call; dataLoaded dismisses whichever one is stored
	 * here when a load finishes.
	 */
	private ProgressDialog pd;
	
	/**
	 * The icon click listener reads this field when tapped, so the link uses the ID stored by the
	 * latest all-time load.
	 */
	private String googleUserID;
	
	/**
	 * Passed to getPlayerStats on all-time loads and cleared right after, so a true value affects
	 * at most one load.
	 */
	private boolean forceRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats);
		
		// Both fragments receive this root view.
		ViewGroup rootView = (ViewGroup)findViewById(R.id.rootView);
		_face = Provider.getFont(this.getApplicationContext());
		
		txtCaps = (TextView)findViewById(R.id.txtCaps);
		txtWins = (TextView)findViewById(R.id.txtWins);
		txtLosses = (TextView)findViewById(R.id.txtLosses);
		txtDraws = (TextView)findViewById(R.id.txtDraws);
		txtShipsDestroyed = (TextView)findViewById(R.id.txtShipsDestroyed);
		txtShipsLost = (TextView)findViewById(R.id.txtShipsLost);
		txtHits = (TextView)findViewById(R.id.txtHits);
		txtShots = (TextView)findViewById(R.id.txtShots);
		txtAccuracy = (TextView)findViewById(R.id.txtAccuracy);
		txtDamageTaken = (TextView)findViewById(R.id.txtDamageTaken);
		txtDamageDealt = (TextView)findViewById(R.id.txtDamageDealt);
		txtPowerUps = (TextView)findViewById(R.id.txtPowerUps);
		ivPlayerIcon = (ImageView)findViewById(R.id.ivPlayerIcon);
		txtRank = (TextView)findViewById(R.id.txtRank);
		txtPlayerName = (TextView)findViewById(R.id.txtPlayerName);
		txtXP = (TextView)findViewById(R.id.txtXP);
		
		txtCaps.setTypeface(_face);
		txtWins.setTypeface(_face);
		txtLosses.setTypeface(_face);
		txtDraws.setTypeface(_face);
		txtShipsDestroyed.setTypeface(_face);
		txtShipsLost.setTypeface(_face);
		txtHits.setTypeface(_face);
		txtShots.setTypeface(_face);
		txtAccuracy.setTypeface(_face);
		txtDamageTaken.setTypeface(_face);
		txtDamageDealt.setTypeface(_face);
		txtPowerUps.setTypeface(_face);
		txtRank.setTypeface(_face);
		txtPlayerName.setTypeface(_face);
		txtXP.setTypeface(_face);
		
		((TextView)findViewById(R.id.label1)).setTypeface(_face);
		((TextView)findViewById(R.id.label2)).setTypeface(_face);
		((TextView)findViewById(R.id.label3)).setTypeface(_face);
		((TextView)findViewById(R.id.label4)).setTypeface(_face);
		((TextView)findViewById(R.id.label5)).setTypeface(_face);
		((TextView)findViewById(R.id.label6)).setTypeface(_face);
		((TextView)findViewById(R.id.label7)).setTypeface(_face);
		((TextView)findViewById(R.id.label8)).setTypeface(_face);
		((TextView)findViewById(R.id.label9)).setTypeface(_face);
		((TextView)findViewById(R.id.label10)).setTypeface(_face);
		((TextView)findViewById(R.id.label11)).setTypeface(_face);
		((TextView)findViewById(R.id.label12)).setTypeface(_face);
		((TextView)findViewById(R.id.label13)).setTypeface(_face);
		
		spPlayerPeriod = (Spinner)findViewById(R.id.spPlayerPeriod);
		
		// Order matters: the selected position becomes _playerPeriod, so "All Time" must stay at
		// index 0 and the rest must match the history period codes.
		List<String> spPeriodItems = new ArrayList<String>();
		spPeriodItems.add("All Time");
		spPeriodItems.add("This Year");
		spPeriodItems.add("This Month");
		spPeriodItems.add("This Week");
		spPeriodItems.add("Today");
		
		ArrayAdapter<String> spPeriodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spPeriodItems);
		spPeriodAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spPlayerPeriod.setAdapter(spPeriodAdapter);
		spPlayerPeriod.setSelection(0);
		spPlayerPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Provider.playInterfaceSound(Stats.this, R.raw.interface_positive);
				
				((TextView)spPlayerPeriod.getSelectedView()).setTextColor(Stats.this.getResources().getColor(R.color.screen_text));
				((TextView)spPlayerPeriod.getSelectedView()).setTypeface(_face);
				
				// Stored before showStats so the worker thread reads the new period.
				_playerPeriod = position;
				showStats();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Provider.playInterfaceSound(Stats.this, R.raw.interface_negative);
			}
			
		});
		
		spPlayerPeriod.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the spinner still opens its
				// dropdown; the sound only plays on ACTION_DOWN.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					Provider.playInterfaceSound(Stats.this.getBaseContext(), R.raw.interface_text_pop_in);
				
				return false;
			}
			
		});
		
		_topPlayersFragment = new TopPlayersFragment();
		_topPlayersFragment.setRootView(rootView);
		// Each fragment goes in its own container; both are added at every onCreate.
		getSupportFragmentManager().beginTransaction().add(R.id.container, _topPlayersFragment).commit();

		_topShipsFragment = new TopShipsFragment();
		_topShipsFragment.setRootView(rootView);
		getSupportFragmentManager().beginTransaction().add(R.id.container2, _topShipsFragment).commit();
		
	}
	
	@Override
	public void onFragmentInteraction(String id) {
		
    }
	
	/**
	 * The handler is built in a field initializer on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler dataLoaded = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A load that ends after the screen is gone has no dialog or views left to update.
			if (isDestroyed()) return;
			pd.dismiss();
			
			// Missing data clears every counter to 0 and accuracy to "-", but leaves rank, name
			// and icon as they were.
			if (stats == null || !stats.has("xp"))
			{
				txtXP.setText(String.valueOf(0));
				txtCaps.setText(String.valueOf(0));
				txtWins.setText(String.valueOf(0));
				txtLosses.setText(String.valueOf(0));
				txtDraws.setText(String.valueOf(0));
				txtShipsDestroyed.setText(String.valueOf(0));
				txtShipsLost.setText(String.valueOf(0));
				txtHits.setText(String.valueOf(0));
				txtShots.setText(String.valueOf(0));
				txtAccuracy.setText("-");
				txtDamageTaken.setText(String.valueOf(0));
				txtDamageDealt.setText(String.valueOf(0));
				txtPowerUps.setText(String.valueOf(0));
			}
			else
			{
				if (_playerPeriod == 0) // all time
				{
					try {
						
						// Any exception from these lookups is only logged, so the counters below
						// are still filled.
						googleUserID = Provider.getGoogleUserID(Stats.this);
						if (googleUserID != null)
						{
							ivPlayerIcon.setTag(googleUserID);
							ivPlayerIcon.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Provider.playInterfaceSound(Stats.this, R.raw.interface_general_button);
									Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://plus.google.com/u/0/" + googleUserID + "/"));
									Stats.this.startActivity(browserIntent);
								}
								
							});
						}
						
						txtRank.setText(Provider.getPlayerRank(Stats.this, stats).name);
						txtPlayerName.setText(stats.getString("callSign"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					// With no icon URI the default profile image is shown; otherwise ImageManager
					// loads it into the view.
					if (Provider.getPlayerIconUri(Stats.this) == null)
						ivPlayerIcon.setImageResource(R.drawable.profile_default);
					else
						ImageManager.create(Stats.this).loadImage(ivPlayerIcon, Provider.getPlayerIconUri(Stats.this));
				}
						
				// A missing key throws at its getInt or getDouble, leaving that field and all
				// later ones showing their previous text.
				try {
					txtXP.setText(String.valueOf(stats.getInt("xp")));
					txtCaps.setText(String.valueOf(stats.getInt("caps")));
					
					float winRate = 0;
					// With zero caps the rate stays 0 to avoid dividing by zero.
					if (stats.getInt("caps") > 0)
						winRate = ((float)stats.getInt("wins") * 100) / (float)stats.getInt("caps");
					
					// Rounds to one decimal: 7 wins of 12 caps gives 58.333, times 10 is 583.33,
					// rounded 583, divided by 10 shows "7 (58.3%)".
					txtWins.setText(String.valueOf(stats.getInt("wins")) + " (" + String.valueOf(Math.round(winRate * 10) / (float)10) + "%)");
					txtLosses.setText(String.valueOf(stats.getInt("losses")));
					txtDraws.setText(String.valueOf(stats.getInt("draws")));
					txtShipsDestroyed.setText(String.valueOf(stats.getInt("shipsDestroyed")));
					txtShipsLost.setText(String.valueOf(stats.getInt("timesDestroyed")));
					txtHits.setText(String.valueOf(stats.getInt("hits")));
					txtShots.setText(String.valueOf(stats.getInt("shots")));
					if (stats.getInt("shots") > 0)
					{
						float accuracy = ((float)stats.getInt("hits")) / ((float)stats.getInt("shots"));
						// Multiplying by 1000 turns the ratio into tenths of a percent: 45 hits of
						// 120 shots is 0.375, becoming 375 and shown as "37.5%".
						txtAccuracy.setText(String.valueOf(Math.round(accuracy * 1000) / (float)10) + "%");
					}
					else
						txtAccuracy.setText("-");
					// One decimal place: 12.34 becomes 123.4, rounds to 123, shown as 12.3.
					txtDamageTaken.setText(String.valueOf(Math.round(stats.getDouble("damageTaken") * 10) / (float)10));
					txtDamageDealt.setText(String.valueOf(Math.round(stats.getDouble("damageDealt") * 10) / (float)10));
					txtPowerUps.setText(String.valueOf(stats.getInt("powerUps")));				
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	  };
	  
	  @Override
	  protected void onResume() {	
		super.onResume();
		
		// Reloads on every resume, so returning to the screen refreshes the current period.
		showStats();
	  }
	  
	  private void showStats()
	  {
		// A new dialog is made per call and stored in pd for dataLoaded to dismiss; one left up by
		// an earlier call is closed first.
		if (pd != null) pd.dismiss();
		pd = ProgressDialog.show(this, "Loading", "Loading Data", true);
				
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The period is read when the thread runs, not when showStats was called.
				if (_playerPeriod == 0)
				{
					stats = Provider.getPlayerStats(Stats.this, forceRefresh);
					forceRefresh = false;
				}
				else
					stats = Provider.getPlayerStatsHistory(Stats.this, _playerPeriod);
				
				// The message carries no data; the handler reads the result from the shared stats
				// field.
				dataLoaded.sendEmptyMessage(0);
			}
		}).start();
	  }

}
