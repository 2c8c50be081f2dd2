/*
 * Shows and edits the stored settings, options and player callsign, and writes them back when the
 * screen pauses. onCreate loads settings and options from Provider, fills the views, and shows the
 * callsign from the stored player state through the playerStateChanged handler. onPause copies the
 * views back, saves settings and options, and sends the updated player state to
 * Provider.updatePlayer on a background thread. Unregistering runs on a worker thread, then passes
 * back to the UI thread through unregisterComplete and snapshotDeleted; only on success is the
 * local state deleted and Startup opened. Other buttons reset walkthrough progress, mail the error
 * log, or force the soft keyboard onto the callsign field.
 */
package fenvetix.postero;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.example.games.basegameutils.BaseGameActivity;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SettingsDef;

public class MultiplayerSettingsActivity extends BaseGameActivity {

    Button btnResetWalkthrough;
	TextView txtCallsign;
	TextView txtDebugPlayerID;
	CheckBox chkAtmospheres;
	CheckBox chkEasyFlight;
	TextView txtServerIP;
	private ViewGroup _rlRoot;
	/**
	 * Holds debugPlayerID as it was in onCreate, so onPause can tell whether the user changed it.
	 */
	private String lastPlayerID;

    /**
     * Written by the unregister worker thread and read on the UI thread in snapshotDeleted, after
     * the message chain has passed through the queue.
     */
    private boolean unregisterResult;
	
	/**
	 * settings and options are loaded once in onCreate, changed in place from the views in
	 * onPause, then saved.
	 */
	SettingsDef settings;
	OptionsDef options;

    public MultiplayerSettingsActivity(){
        super(1);
    }
	
	private boolean blnManualSignIn = false;
	
	private boolean _signedIn = false;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread. A null playerState leaves the callsign view unchanged,
	 * and a missing "callSign" key throws JSONException, which is printed and ignored.
	 */
	private Handler playerStateChanged = new Handler()
    {
        public void handleMessage(Message msg)
        {   
            try 
            {
	            if (playerState != null)
					txtCallsign.setText(playerState.getString("callSign"));
	        }
	        catch (JSONException e) 
          	{

				e.printStackTrace();
			}
        }
	};
	
	/**
	 * Shared by the callsign handler, the walkthrough reset button and onPause; the last two
	 * replace a null value with an empty object before writing to it.
	 */
	JSONObject playerState;
	private final String PLAYER_STATE_KEY = "PLAYERSTATE";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Typeface font = Provider.getFont(this);

		Button b = (Button)findViewById(R.id.testButton);
		b.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {

				// Touch-mode focusability lets requestFocus succeed on a touch device; posting the
				// Runnable defers the focus request until the current click has been handled.
				txtCallsign.setFocusableInTouchMode(true);
                txtCallsign.post(new Runnable() {
                    @Override
                    public void run() {
                        if (((EditText)txtCallsign).requestFocus())
                        {
							// Focus alone does not open the keyboard, so the window is told to
							// keep it visible and it is then shown with SHOW_FORCED.
							MultiplayerSettingsActivity.this.getWindow()
									.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(txtCallsign, InputMethodManager.SHOW_FORCED);
                        }
                    }
                });
			}
			
		});

		//setup fonts
		((TextView)findViewById(R.id.txtTitle)).setTypeface(font);
		((TextView)findViewById(R.id.label1)).setTypeface(font);
		((TextView)findViewById(R.id.label2)).setTypeface(font);
		((TextView)findViewById(R.id.label3)).setTypeface(font);
		
		settings = Provider.getSettings(this);
		options = Provider.getOptions(this);
		_rlRoot = (ViewGroup)findViewById(R.id.root);
		
		txtServerIP = (TextView)findViewById(R.id.txtServerIP);
		txtServerIP.setText(settings.serverIP);
		txtServerIP.setTypeface(font);
		
		chkAtmospheres = (CheckBox)findViewById(R.id.chkAtmospheres);
		chkAtmospheres.setChecked(options.EnableAtmospheres);
		chkAtmospheres.setTypeface(font);
		// Both checkbox listeners only play a sound; the checked state is read and stored in
		// onPause.
		chkAtmospheres.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (chkAtmospheres.isChecked())
					Provider.playInterfaceSound(MultiplayerSettingsActivity.this, R.raw.interface_positive);
				else
					Provider.playInterfaceSound(MultiplayerSettingsActivity.this, R.raw.interface_negative);
			}
		});
		
		chkEasyFlight = (CheckBox)findViewById(R.id.chkEasyFlight);
		chkEasyFlight.setChecked(options.flightDampen);
		chkEasyFlight.setTypeface(font);
		chkEasyFlight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (chkEasyFlight.isChecked())
					Provider.playInterfaceSound(MultiplayerSettingsActivity.this, R.raw.interface_positive);
				else
					Provider.playInterfaceSound(MultiplayerSettingsActivity.this, R.raw.interface_negative);
			}
		});
		
		txtDebugPlayerID = (TextView)findViewById(R.id.txtDebugPlayerID);
		txtDebugPlayerID.setText(settings.debugPlayerID);
		txtDebugPlayerID.setTypeface(font);
		
		btnResetWalkthrough = (Button)findViewById(R.id.btnResetWalkthrough);
		btnResetWalkthrough.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Provider.playInterfaceSound(MultiplayerSettingsActivity.this, R.raw.interface_general_button);
				
				try {
					// Resets the walkthrough to step 3, sub-step 10, rather than to zero. A null
					// playerState is replaced with an empty one first.
					if (playerState == null) playerState = new JSONObject();
					playerState.put("walkthroughProgress", 3);
					playerState.put("walkthroughSubProgress", 10);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Runs even when a put failed, so whatever keys were written are saved locally.
				Provider.savePlayerStateLocal(getApplicationContext(), playerState);

				PosteroToast.ShowToast(MultiplayerSettingsActivity.this, "Walkthrough Progress Reset", Toast.LENGTH_SHORT, _rlRoot);
			}
		});
		btnResetWalkthrough.setTypeface(font);
		
		TextView txtErrorLog = (TextView)findViewById(R.id.txtErrorLog);
		// The log is read once here; the send button reads it again at click time, so the mail
		// holds the current log.
		txtErrorLog.setText(Provider.getErrorLog(getApplicationContext()));
		txtErrorLog.setTypeface(font);
		
		Button btnSendErrorLog = (Button)findViewById(R.id.btnSendErrorLog);
		btnSendErrorLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Provider.playInterfaceSound(MultiplayerSettingsActivity.this, R.raw.interface_positive);
				
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/Message");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Cock-up report");
		    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Provider.getErrorLog(getApplicationContext()));
		    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"crash-reports@mail.example"});
		    	startActivity(Intent.createChooser(emailIntent, "Send mail..."));				
			}
		});
		btnSendErrorLog.setTypeface(font);

        // Must be captured before the user can edit txtDebugPlayerID, because onPause compares
        // against it.
        lastPlayerID = settings.debugPlayerID;

		txtCallsign = (TextView)findViewById(R.id.txtCallsign);
		txtCallsign.setTypeface(font);

        // The message is handled only after onCreate returns, and by then txtCallsign has been
        // assigned.
        playerState = Provider.getPlayerState(this);
        playerStateChanged.sendEmptyMessage(0);
		
		Button btnUnregister = (Button)findViewById(R.id.btnUnregister);
		btnUnregister.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {

				Provider.playInterfaceSound(MultiplayerSettingsActivity.this, R.raw.interface_general_button);
				
				// pd is set before the worker starts, and snapshotDeleted later dismisses it.
				pd = ProgressDialog.show(MultiplayerSettingsActivity.this, getString(R.string.unregistering), getString(R.string.unregistering_player));

				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run() {

						int playerID = Provider.getPlayerID(getApplicationContext());
						// unregisterResult is read by snapshotDeleted, which deletes the local
						// state and opens Startup only when unregistering succeeded.
						unregisterResult = Provider.unregisterPlayer(getApplicationContext(), playerID);
						
						// Sending from the worker hands control back to the UI thread, where the
						// dialog and views may be touched.
						unregisterComplete.sendEmptyMessage(0);
						
					}
					
				});
				t.start();			
			}
		});
		btnUnregister.setTypeface(font);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	


	@Override
	public void onSignInFailed() {
		
	}

	@Override
	public void onSignInSucceeded() {
		
	}

	private Handler unregisterComplete = new Handler()
    {
        public void handleMessage(Message msg)
        {   
            // Forwards to snapshotDeleted, which adds one more pass through the UI queue before
            // the result is acted on.
            snapshotDeleted.sendEmptyMessage(0);
        }
	};
	
	private Handler snapshotDeleted = new Handler()
    {
        public void handleMessage(Message msg)
        {   
        	pd.dismiss();

        	// On failure the screen stays open and the local player state is kept.
        	if (!unregisterResult)
        	{
        		PosteroToast.ShowToast(MultiplayerSettingsActivity.this, "Unregistering failed", Toast.LENGTH_SHORT, _rlRoot);
        		return;
        	}

        	Provider.deletePlayerStateLocal(getApplicationContext());
        	
        	Intent goStartup = new Intent(getApplicationContext(), Startup.class);
        	// If Startup is already in the back stack, CLEAR_TOP finishes the activities above it
        	// instead of stacking a new copy on top.
        	goStartup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(goStartup);				
        }
	};
	
	private ProgressDialog pd;
	
	@Override
	protected void onPause() {
		super.onPause();
		
		settings.serverIP = txtServerIP.getText().toString();
		settings.debugPlayerID = txtDebugPlayerID.getText().toString();
		// An empty field is stored as null, so no entry at start and none now count as equal. For
		// example, lastPlayerID null with an empty field forces no refresh, while null against "7"
		// does.
		if (TextUtils.isEmpty(settings.debugPlayerID)) settings.debugPlayerID = null;
		if (!TextUtils.equals(lastPlayerID, settings.debugPlayerID))
        {
            // A changed debug player ID marks the cached ship and stats data for refresh.
            Provider.setForceShipRefresh();
            Provider.setForceStatsRefresh();
        }
		
		options.EnableAtmospheres = chkAtmospheres.isChecked();
		options.flightDampen = chkEasyFlight.isChecked();
		
		Provider.saveOptions(this, options);
		Provider.saveSettings(this, settings);
		
        try {
        	if (playerState==null) playerState = new JSONObject();

			// The callsign is put as the view's CharSequence, and the network update then runs off
			// the UI thread so that pausing does not wait on it.
			playerState.put("callSign", txtCallsign.getText()); 			
		
	        Thread t = new Thread(new Runnable()
	        {
				@Override
				public void run() {
			        Provider.updatePlayer(MultiplayerSettingsActivity.this, playerState);
				}
	        });
	        t.start();
        
        } catch (JSONException e) {
        	e.printStackTrace();
        }
	}
}
