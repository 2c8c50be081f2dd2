/*
 * Runs one battle screen on top of GameActivity, for local games and for turn-based multiplayer
 * games. onCreate picks the level and starting state from intent extras, and in multiplayer builds
 * three index-aligned queues (_turns, _endStates, _turnPlayers) of other players' recorded turns
 * to replay before the local player acts. Engine callbacks such as onIntroFinished, onTurnOver,
 * onGameOver and onShotOver build dialogs on the UI thread, and alertTurnEnded either starts the
 * next queued replay or prompts the real turn. A finished multiplayer turn is sent from a
 * background thread and reported back through the moveSubmitted Handler. compileStats turns the
 * result into XP, credits and counters, and achievements wait in a list until sign-in.
 */
package fenvetix.postero;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.drawable.Ship;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.GameResultStatsSummary;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.ShipStats;
import fenvetix.postero.provider.WeaponType;

public class MainActivityTestVersion extends GameActivity implements GameEventListener {

	/**
	 * Kept in a field because the save-replay and save-map listeners call setReplaySaved and
	 * setMapSaved on it after the dialog is built.
	 */
	private EndGameDialogBuilder _endGameDialog;
	private EndTurnDialog _endTurnDialog;
	/**
	 * When true, closing the message dialog in post-message mode submits the move straight away.
	 * Both dialog buttons reset it to false.
	 */
	private boolean _submitAfterMessage;
	/**
	 * Star rating chosen in the end-game dialog, starting at 0. blnRatingChanged marks that it
	 * differs from the start, so the OK handlers send it to the server only when it was changed.
	 */
	private int userRating = 0;
	private boolean blnRatingChanged = false;
	/**
	 * Copy of the replay flag from the last onTurnOver or onGameOver. alertTurnEnded reads it and
	 * resets it to false.
	 */
	private boolean _blnWasReplay;
	private Typeface _face;
	private PosteroAlertBuilder _saveReplayDialog;
	private CheckBox _chkShareReplay;
	private EditText _txtReplayCaption;
	private PosteroAlertBuilder _saveMapDialog;
	private CheckBox _chkShareMap;
	private EditText _txtMapCaption;
	/**
	 * Chooses the slot that takeMessage fills: true fills _preMessageText, which is shown before
	 * this player's turn is replayed; false fills _postMessageText, which is shown after it.
	 * onTurnOver sets it false once a live multiplayer turn ends.
	 */
	private boolean _preMessage = true;
	private String _preMessageText = null;
	private String _postMessageText = null;
	boolean blnMultiplayer; 
	boolean _launchedAsMission;
	/**
	 * Name and JSON entry of the player whose recorded turn is being replayed. checkPreMessage and
	 * the post-message display in alertTurnEnded read them.
	 */
	private String turnPlayer;
	private JSONObject objTurnPlayer;
	/**
	 * _turns, _endStates and _turnPlayers are kept index-aligned: entry k of each holds one
	 * player's replay data, the battlefield state that replay ends on, and that player's JSON.
	 * They are always removed from the front together.
	 */
	private ArrayList<String> _turns;
	private ArrayList<JSONObject> _endStates;
	private ArrayList<JSONObject> _turnPlayers;
	/**
	 * Shared-map ids from the intent, defaulting to 0. A mapPlayerID equal to the local player id
	 * means the local player authored the map, so saving and rating it are not offered.
	 */
	private int mapID;
	private int mapPlayerID;
	private Button btnSkipReplay;
	private GameResult _gameResult;
	/**
	 * JSON text of the battlefield after the latest turn. onTurnOver and onGameOver overwrite it
	 * for live turns, and it is sent as the turn's end state.
	 */
	String finalState;
	private String savedState = null;
	private String replayData = null;
	/**
	 * True when the screen opened on a stored or passed-in state whose turns are replayed first. A
	 * restored partial turn clears it.
	 */
	private boolean blnReplay = false;
	/**
	 * Set once a live turn has ended, or when a multiplayer game over still needs reporting.
	 * onPause then submits the move, and onDetachedFromWindow skips saving a partial turn.
	 */
	private boolean _submitOnPause = false;
	String strPreAlertMessage = null;
	/**
	 * Remembers that the last finished turn belonged to a bot, so the next human turn end can show
	 * that bot's closing remark.
	 */
	private String _wasBotName = null;
	private boolean _wasBot = false;
	PosteroAlertBuilder promotionAlert = null;
	
	private LinearLayout llMessaging;
	private LinearLayout llIncomingMessage;	
	private TextView txtMessageFrom;
	private TextView txtMessageBody;
	private TextView txtSendMessage;
	private LinearLayout llPlayerStatusParent;	

	/**
	 * Stays null until submitMove runs. onPause checks it so a turn already being sent is not sent
	 * a second time.
	 */
	private ProgressDialog pdSubmitting;
	
	public MainActivityTestVersion(){		
		super();		
	}
	
	private final int ps_itemPadding = 8;
	/**
	 * Horizontal space in dp kept free beside the player status panel: 8*10+50 = 130.
	 */
	private final int ps_listPadding = 8*10+50;
	
	private boolean _signedIn = false;
	/**
	 * Achievement ids that could not be unlocked yet. submitPendingAchievements retries them when
	 * the turn is submitted.
	 */
	private ArrayList<String> _pendingAchievements = new ArrayList<String>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Rebuilt here, so achievements queued in an earlier instance are not carried over.
    	_pendingAchievements = new ArrayList<String>();
    			
		_face = Provider.getFont(getApplicationContext());
    	
    	// Both flags come from the launching intent and default to false, which gives a local
    	// non-mission game.
    	blnMultiplayer = getIntent().getBooleanExtra("multiplayer", false);
    	_launchedAsMission = getIntent().getBooleanExtra("mission", false);
    	
    	_turns = new ArrayList<String>();    	
    	_endStates = new ArrayList<JSONObject>();    	
    	_turnPlayers = new ArrayList<JSONObject>();    	
    	// 0 means the game is not on a shared map.
    	mapID = getIntent().getIntExtra("sharedMapID", 0);
    	mapPlayerID = getIntent().getIntExtra("sharedMapPlayerID", 0);
    	
    	// There are three starting points: a level and state passed in the intent (fromState), the
    	// last game stored on the device (replayLastMove), or the bundled default level. Only the
    	// first two mark the session as a replay.
    	if (getIntent().getBooleanExtra("fromState", false)){
            levelDef = Provider.GetLevelFromState(this, getIntent().getStringExtra("levelState"));
            savedState = getIntent().getStringExtra("gameState");
            finalState = getIntent().getStringExtra("finalState");
            
        	try {
				// If the state text cannot be parsed, the error is only logged and jSavedState
				// keeps its previous value.
				jSavedState = new JSONObject(savedState);
			} catch (JSONException e) {
				Provider.logError2(getApplicationContext(), e, "");
			}
        	
        	// Optional. Without it turnPlayer stays null, and onIntroFinished shows the take-turn
        	// dialog only when the replay queue provides a name.
        	if (getIntent().hasExtra("turnPlayer")){
        		turnPlayer = getIntent().getStringExtra("turnPlayer");
        	}
            
            blnReplay = true;
    	}
    	else{
	    	if (getIntent().getBooleanExtra("replayLastMove", false)){
	    		levelDef = Provider.GetLastGameLevelDef(this);
	    		savedState = Provider.GetLastGameState(this);
	    		
	            finalState = Provider.GetFinalGameState(this);
	            
	        	try {
					jSavedState = new JSONObject(savedState);
				} catch (JSONException e) {
					Provider.logError2(getApplicationContext(), e, "");
				}
	    		
	            blnReplay = true;
	    	}
	    	else {
	            // Default level loaded from the bundled XML resource.
	            levelDef = new Level(getResources().getXml(R.xml.level2), getApplicationContext());
	    	}
    	}
    	if (getIntent().hasExtra("multiplayers")){    		
    		try {
    			// The literal value getStatic means the player list is too large for the intent
    			// and is read from Provider.getReplayData instead.
    			if (getIntent().getStringExtra("multiplayers").contentEquals("getStatic")){
    				_multiplayers = new JSONArray(Provider.getReplayData());
    			}
    			else
    			{
    				_multiplayers = new JSONArray(getIntent().getStringExtra("multiplayers"));
    			}  
        		
       			// Counts the players that carry replay data. The count caps how many turns are
       			// queued below.
       			int iNumReplays = 0;
       			
       			for (int i=0; i<_multiplayers.length(); i++){
       				// A player counts only when it has a replayData key whose value is not a null
       				// or null-text marker.
       				if (_multiplayers.getJSONObject(i).has("replayData") && _multiplayers.getJSONObject(i).getString("replayData")!=null && _multiplayers.getJSONObject(i).getString("replayData")!="null"){
       					iNumReplays++;
       				};       				
       			}
        		
       			// Stays false until the local player's entry is passed in the first pass. It stays
       			// true through the second pass, which makes the queue wrap around.
       			boolean blnDoneThisPlayer = false;
       			
// ----------- Iterate over players in turn order (those after the local player, then those before)
       			
       			for (int j=0; j<2; j++){
        			// Example: with players [A, Me, B, C], where all but Me have replays,
        			// iNumReplays is 3. The first pass queues B and C after Me. The second pass
        			// queues A, and the cap then stops B and C from being added again. The replay
        			// order is B, C, A.
        			for (int i=0; i<_multiplayers.length(); i++){
        				JSONObject objPlayer = _multiplayers.getJSONObject(i);
        				// The local player's own recorded turn is never queued.
        				if (objPlayer.getInt("id") == Provider.getPlayerID(this)){
        					// local player
        					
        					// as we seek forwards, set the flag
        					blnDoneThisPlayer = true;

        				}
        				else{       					

        					if (blnDoneThisPlayer){
        						
        						// Now go forwards.

                				if (_turns.size() < iNumReplays){
	                				if (objPlayer.has("replayData") && objPlayer.getString("replayData")!=null && objPlayer.getString("replayData")!="null"){
	                					_turns.add(_multiplayers.getJSONObject(i).getString("replayData"));
	                					_turnPlayers.add(_multiplayers.getJSONObject(i));
	 	                				// Each player's initState is the battlefield from which
	 	                				// that player's turn started.
	 	                				_endStates.add(new JSONObject(objPlayer.getString("initState")));
	                				};
                				}
        					}
        					
        				}
        			}
       			}
        		
    			// The first player's start state becomes the loaded state. What remains in
    			// _endStates shifts by one, so entry k is where replay k ends, and finalState
    			// closes the last one. Example: start states [sB, sC, sA] give jSavedState = sB
    			// and end states [sC, sA, final].
    			if (iNumReplays > 0){
    				jSavedState = _endStates.remove(0);
    				
    				// the last replay ends on the final state of the battlefield
    				_endStates.add(new JSONObject(finalState));    				
    			}

        		
        	} catch (JSONException e) {
        		Provider.logError2(getApplicationContext(), e, "");
        	}
    	}    	    	
        
        // All game state fields are prepared before the base class runs. The view lookups below
        // follow it.
        super.onCreate(savedInstanceState);
                
        //Keep screen from dimming
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                
        llMessaging = (LinearLayout)findViewById(R.id.llMessaging);
        llIncomingMessage = (LinearLayout)findViewById(R.id.llIncomingMessage);
        txtMessageFrom = (TextView)findViewById(R.id.txtMessageFrom);
        txtMessageBody = (TextView)findViewById(R.id.txtMessageBody);
        txtSendMessage = (TextView)findViewById(R.id.txtSendMessage);
        llPlayerStatusParent = (LinearLayout)findViewById(R.id.llPlayerStatusParent);
        btnSkipReplay = (Button)findViewById(R.id.btnSkipReplay);
        
        // Tapping the send-message text opens the message entry dialog.
        txtSendMessage.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					takeMessage();
				}
        });
        
        txtMessageFrom.setTypeface(_face);
        txtMessageBody.setTypeface(_face);
        txtSendMessage.setTypeface(_face);
        
        btnSkipReplay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Skipping a replay jumps the renderer to the replay's end. The end-of-turn
				// callbacks then continue the queue as usual.
				Provider.playInterfaceSound(MainActivityTestVersion.this, R.raw.interface_negative);
				mGLView.skipReplay();				
			}     
        });

    }
   
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Leaving the screen mid-game in multiplayer sends a finished turn, unless it was sent
    	// already. The activity always finishes on pause, so it is never resumed.
    	if (blnMultiplayer && _submitOnPause && pdSubmitting == null){
        	submitMove();
    	}
    	
    	// Close the activity
    	finish();    	
    }

    /**
     * Clears the slot it is about to fill, so a Cancel leaves it null and nothing is sent for that
     * slot.
     */
    private void takeMessage(){
    	if (_preMessage)
    	{
    		_preMessageText = null;
    	}
    	else
    	{
    		_postMessageText = null;
    	}
    	
    	PosteroAlertBuilder alert = new PosteroAlertBuilder(this, _rootView);
    	alert.setTitle("Enter message");
    	
		final EditText input = new EditText(this);
		// A single-line text field with sentence capitals and auto-correct, limited to 255
		// characters and shown two lines tall.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(255);
		input.setFilters(filterArray);
		input.setLines(2);
		input.setMinLines(2);		
		
		// Converts 250 dp to pixels, e.g. a density of 2.0 gives a 500 px wide field.
		final float scale = getResources().getDisplayMetrics().density;
		input.setWidth((int)(250 * scale));		
		input.setBackgroundColor(android.graphics.Color.WHITE);
		
		alert.setView(input);

    	alert.setPositiveButton("OK", new OnClickListener(){
    		public void onClick(View v) {
    			MyApplication.hideSystemUI(MainActivityTestVersion.this);
    			if (_preMessage)
    			{
    				// The typed text is passed through the profanity filter before it is stored in
    				// the active slot.
    				_preMessageText = Provider.ProfanityFilter(MainActivityTestVersion.this, input.getText().toString());
    			}
    			else{
    				_postMessageText = Provider.ProfanityFilter(MainActivityTestVersion.this, input.getText().toString());
    			}
				
    			llMessaging.setVisibility(View.GONE);
    			
    			// In post-message mode with a pending submit, the move is sent now that the
    			// message is in _postMessageText.
    			if (!_preMessage){
    				if (_submitAfterMessage){
    					submitMove();
    				}
    			}
    			_submitAfterMessage = false;
    			
    			// Lets the end-turn dialog show that a message has been attached.
    			if (_endTurnDialog!=null)
    				_endTurnDialog.setMessageAdded();
    		}     
    	});
  
    	alert.setNegativeButton("Cancel", new OnClickListener(){
    		public void onClick(View v) {
    			MyApplication.hideSystemUI(MainActivityTestVersion.this);
    			// Cancel still submits a pending post-turn move, just without a message.
    			if (!_preMessage){
    				if (_submitAfterMessage){
    					submitMove();
    				}
    			}
    			_submitAfterMessage = false;
    		}     
    	});
    	
    	alert.show();
    }

    private void checkPreMessage(){
    	// Needs objTurnPlayer to be set. It shows the replayed player's pre-turn message under
    	// turnPlayer's name.
    	if (objTurnPlayer.has("preMessage")){
    		try {
				showMessage(turnPlayer,objTurnPlayer.getString("preMessage"), objTurnPlayer.getInt("id"));
			} catch (JSONException e) {
				Provider.logError2(getApplicationContext(), e, "");
			}
    	};    	
    };
    
	/**
	 * Shows a message bar that hides itself after five seconds. The sender name takes the team
	 * colour of the player with a matching id. If no player matches, the colour set earlier is
	 * kept.
	 */
	private void showMessage(String strFrom, String strBody, int playerID){
		txtMessageBody.setText(strBody);
    	txtMessageFrom.setText(strFrom + ": ");
    	
		// iterate over players to show message in same colour
	    for (GamePlayer player : mGLView.getPlayers()){
	    	if (player.getID() == playerID){	    		
	    		// Team colour channels are fractions from 0 to 1, scaled to bytes, e.g. 0.5 gives
	    		// 127.
	    		txtMessageFrom.setTextColor(Color.argb(255, (int)(255*player.teamColour[0]), (int)(255*player.teamColour[1]), (int)(255*player.teamColour[2])));
	    	}
	    }
        
        llIncomingMessage.setVisibility(View.VISIBLE);
		llMessaging.setVisibility(View.VISIBLE);    		        
		messageShown();	        		        	    
    }
    
    /**
     * A cancelled Timer cannot schedule again, so messageShown replaces it each time. Only the
     * newest message's hide timer survives.
     */
    Timer messageTimer = new Timer();    
    private void messageShown(){
		messageTimer.cancel();
		messageTimer = new Timer();        
		messageTimer.schedule(new TimerTask(){
			public void run() {
				// The TimerTask runs on the timer's own thread, so the views are hidden through
				// runOnUiThread.
				runOnUiThread(new Runnable(){
					public void run() {
					    llIncomingMessage.setVisibility(View.GONE);
					    llMessaging.setVisibility(View.GONE);
				}});
			}}, 5000); // delay in milliseconds
    }
    
    /**
     * Uploads the last turn as a replay on a background thread. The start state comes from the
     * last stored game state and the end state from finalState. The app's versionCode is attached
     * as minVersion next to the caption. Any failure is only logged.
     */
    private void saveReplay(final boolean shared, final String strCaption){
        new Thread(new Runnable(){
			public void run() {
				
				try {
					// include the minimum client version with the replay
					PackageInfo pInfo = MainActivityTestVersion.this.getPackageManager().getPackageInfo(MainActivityTestVersion.this.getPackageName(), 0);
					int minimumVersion = pInfo.versionCode;
	
					JSONObject objReplay = new JSONObject();
					objReplay.put("caption", strCaption);					
					objReplay.put("minVersion", minimumVersion);					
					
					Provider.submitReplay(MainActivityTestVersion.this, objReplay, finalState, new JSONObject(Provider.GetLastGameState(MainActivityTestVersion.this)), levelDef, replayData, _multiplayers, shared);
				} catch (Exception e) {
					Provider.logError2(getApplicationContext(), e, "");
				}
			}        	
        }).start();
    }

    /**
     * Uploads levelDef on a background thread. The caption is read from the map dialog's caption
     * field, and mapPlayerID is passed along. Failures are only logged.
     */
    private void saveMap(final boolean shared, final String strCaption){
        new Thread(new Runnable(){
			public void run() {
				
				try {					
					Provider.submitMap(MainActivityTestVersion.this, levelDef, _txtMapCaption.getText().toString(), shared, mapPlayerID);
				} catch (Exception e) {
					Provider.logError2(getApplicationContext(), e, "");
				}
			}        	
        }).start();
    	
    }
    
    /**
     * Runs after each turn-end prompt. After a replayed turn it shows that player's post-turn
     * message and, if more turns are queued, starts the next replay behind a Play dialog. It
     * prompts a real turn only in local games, or in multiplayer once the replays have run out or
     * the local player died during them.
     */
    private void alertTurnEnded(){
    	boolean blnWasReplay = _blnWasReplay;
        boolean blnReplaying = false;
        boolean blnYouDiedDuringReplay = false;
    	if (blnWasReplay){
    		
    		_blnWasReplay = false;
    		
    		if (blnMultiplayer){
    			if (objTurnPlayer.has("postMessage")){
    				try {
    					// The post-turn message of the player whose replay just finished is shown
    					// in that player's team colour.
    					txtMessageBody.setText(objTurnPlayer.getString("postMessage"));
    			    	txtMessageFrom.setText(objTurnPlayer.getString("name") + ": ");    			    	
    			    	
    					// iterate over players to show message in same colour
    				    for (GamePlayer player : mGLView.getPlayers()){
    				    	if (player.getID() == objTurnPlayer.getInt("id")){
    				    		txtMessageFrom.setTextColor(android.graphics.Color.argb(255, (int)(255*player.teamColour[0]), (int)(255*player.teamColour[1]), (int)(255*player.teamColour[2])));
    				    	}
    				    }
    			        
    			        llIncomingMessage.setVisibility(View.VISIBLE);
    					llMessaging.setVisibility(View.VISIBLE);    		        
    					messageShown();		    			        	    
    				} catch (JSONException e) {
    					Provider.logError2(getApplicationContext(), e, "");
    				}
    			} 
    		}
    		
    		if (_turns != null && _turns.size()>0){

    			// we've replayed a move and there are more previous turns to replay
    			
    			mGLView.pauseGame();

    			// if this player died during the replay, the game over prompt is shown below
    			blnYouDiedDuringReplay = mGLView.didThisPlayerDieDuringReplay();
        		
        		// hide the ship name and weapon buttons
        		llSelectWeapon.setVisibility(View.GONE);
        		
        		// start the next replay, passing in its end state
	        	jSavedState = _endStates.remove(0);
	    		mGLView.enableReplay(_turns.remove(0), jSavedState);
	    		
	    		objTurnPlayer = _turnPlayers.remove(0);
	    		try {
					turnPlayer = objTurnPlayer.getString("name");
				} catch (JSONException e) {
					Provider.logError2(getApplicationContext(), e, "");
				}
				
	    		blnReplaying = true;
	    		
	    		// turnPlayer is null only if the name could not be read. In that case the next
	    		// replay starts without a pause or dialog.
	    		if (turnPlayer!=null){    			
	        		mGLView.pauseGame();
	
	    			runOnUiThread(new Runnable(){
		    			public void run() {
		    				PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));		
		    				alert.setMessage(turnPlayer + getString(R.string.has_taken_turn));
		    				alert.setTitle(turnPlayer);		
		    				alert.setPositiveButton("Play", new OnClickListener(){
					        	public void onClick(View v) {
					        			// Resuming starts the next replay. In multiplayer the
					        			// replayed player's pre-turn message is shown as it
					        			// begins.
					        			mGLView.resumeGame();

						        	    if (blnMultiplayer){
						        	    	checkPreMessage();
						        	    }
					        } });		    				
		    				alert.show();	    				
		    		}		    		
		    	});

	    		// make it easy to jump through the replays
	    		btnSkipReplay.setVisibility(View.VISIBLE);
	    		}	    			    			    		
    		}
    		else{
    			// no more replays, so prompt the user for their turn below
    			blnReplaying = false;
    		}
    		
    	}
    	// In a local game the prompt always follows. In multiplayer it follows only after a
    	// replayed turn that either started no further replay or killed the local player. A live
    	// multiplayer turn end is handled by the end-turn dialog from onTurnOver instead.
    	if ((blnWasReplay && blnMultiplayer && (!blnReplaying || blnYouDiedDuringReplay))
    			|| (!blnMultiplayer)){

			runOnUiThread(new Runnable(){
    			public void run() {
    				try {
		    			// Snapshot of alertPlayer taken on the UI thread, so the dialogs and
		    			// handlers below keep using the same player.
		    			final GamePlayer _alertPlayer = alertPlayer;   			
		    			
	    				// Once the replays are over, the next turn in multiplayer should be the
	    				// local player's. If the turn has passed to someone else, the local player
	    				// is out, and the death dialog with the game results is shown.
	    				if ((blnMultiplayer) && (_alertPlayer.getID() != Provider.getPlayerID(MainActivityTestVersion.this)))
	    				{
	    	    			// Submit that game over has been seen

							new Thread(new Runnable(){
								public void run() {
									Provider.LogGameOverSeen(getApplicationContext(), mGLView.getGameID(), false, true);
								}			
							}).start();
	    					
	    					// A fresh result is made before compileStats fills in the rewards that
	    					// the dialog displays.
	    					_gameResult = new GameResult();
	    				
	    					compileStats(_alertPlayer);
	    					
	    					EndGameDialogBuilder alert = new EndGameDialogBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView), _gameResult);    					    				    				
	    					alert.setMessage(getString(R.string.you_dead_message));
	    					alert.setTitle(getString(R.string.you_dead_title));		
		    				alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
					        	public void onClick(View v) {
					        		// A changed map rating is sent on its own thread before the
					        		// screen is left.
					        		if (blnRatingChanged){
					    				new Thread(new Runnable(){
					    					public void run() {
					    						Provider.submitMapRating(MainActivityTestVersion.this, mapID, userRating);
					    					}			
					    				}).start();
					                }
									
			    					if (blnMultiplayer){	
			    						Intent intent = new Intent(MainActivityTestVersion.this, MultiplayerGamesActivity.class);
			    						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);    						
			    						startActivity(intent);
			    					}
			    					finish();

					        }});	
					        
		    				alert.show();
		    				
	    					// The rating widget is placed into the dialog after it is shown, which
	    					// is the same order the save dialogs use for their lookups.
	    					addMapRating(alert);
	    					
	    					
	    				}
	    				else
	    				{ 	  
    		    			if (blnMultiplayer){
    		    				Log.d("alertTurnEnded", "getting state, new initial state...");
    		    				// Stores finalState as the starting state of the coming local
    		    				// turn. submitMove and saveReplay read it back through
    		    				// GetLastGameState.
    		    				Provider.SaveLastGameState(finalState, levelDef, MainActivityTestVersion.this);
    		    			}
	    					
    		    			if (_alertPlayer.getIsBot()){
    		    				
    		    				// A bot starts out on torpedoes, and confirming the dialog starts
    		    				// its automatic aiming.
    		    				mGLView.changeWeapon(WeaponType.torpedo);
    		    				
			    				PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));
			    				String strBot = getString(R.string.bot);
			    				String name = _alertPlayer.name;
			    				// Builds the possessive form: a name ending in s gets an
			    				// apostrophe only, e.g. Zeus gives Zeus', while Bob gives Bob's.
			    				String strLastLetter = _alertPlayer.name.endsWith("s") ? "' ":"'s ";
			    				alert.setMessage("[" + strBot + "] "+ name + strLastLetter + getString(R.string.turn_to_shoot));
			    				alert.setTitle(getString(R.string.player) + ": " + _alertPlayer.name);
			    				alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
			    					public void onClick(View v) {    					
			    				        messageTimer.cancel();
			    				        llIncomingMessage.setVisibility(View.GONE);
			    						glassPlane.setVisibility(View.GONE);
			    						beginTurn.sendEmptyMessage(0);
			    						mGLView.startBotAim();	
			    					}
			    				});
			    				alert.show();
			    				
    		    			} else {
    		    				
    		    				PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));
			    				alert.setMessage(getString(R.string.your_turn_to_shoot));
			    				alert.setTitle(getString(R.string.player) + ": " + _alertPlayer.name);
			    				alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
			    					public void onClick(View v) {
			    						// A message typed from now until the turn ends is sent as
			    						// the pre-turn message.
			    						_preMessage = true;
		    				        messageTimer.cancel();
		    				        llIncomingMessage.setVisibility(View.GONE);
		    				        if (blnMultiplayer) txtSendMessage.setVisibility(View.VISIBLE);
		    						if (blnMultiplayer) llMessaging.setVisibility(View.VISIBLE);
		    				        	
		    							glassPlane.setVisibility(View.GONE);
		    						beginTurn.sendEmptyMessage(0);
		    					}
		    				});
		    				alert.show();
		    				llSelectWeapon.setVisibility(View.VISIBLE);			    	            	
		    			}
	    				}
    				} catch (Exception ex){
    					Provider.logError2(getApplicationContext(), ex, "");
    				}
	    	
    			}});    			    		

    	}

    }


    
    /**
     * pdSubmitting is assigned before the background thread starts, so onPause sees the send in
     * progress. Queued achievements are retried at the same moment.
     */
    private void submitMove(){
    	pdSubmitting = ProgressDialog.show(this, getString(R.string.sending), getString(R.string.submitting_turn));
        submitTurnBackground();
                    		
        // Unlock any achievements queued during the game
    	submitPendingAchievements();
    }
    
    /**
     * Runs on the thread that created the activity and receives the result of
     * submitTurnBackground: what is nonzero for success, and arg1 is nonzero when the server
     * stored the turn. Each path that shows a dialog ends by leaving the screen.
     */
    private Handler moveSubmitted = new Handler(){
		@Override
		public void handleMessage(Message msg) {
						 
			//Clear the current player's saved state;
			Provider.SaveLastGameState(null, null, MainActivityTestVersion.this);
		
			boolean success = (msg.what != 0);
			boolean turnSaved = (msg.arg1 != 0);					

			try{
				// The saved partial turn is dropped only when the server stored the turn. A failed
				// send keeps it for a later attempt.
				if (turnSaved){
					Provider.ClearPartialTurn(mGLView.getGameID(), MainActivityTestVersion.this);
				}
				
				// The result dialog appears only while the progress dialog is still showing.
				if (pdSubmitting != null && pdSubmitting.isShowing()){
			       	pdSubmitting.dismiss();
			       	
        			if (turnSaved){

			        	final String strMessage;
			        	final String strTitle;
			        	
			        	// A stored turn whose success flag is false is still reported as sent, but
			        	// with warnings. Example: what = 0 and arg1 = 1 takes that path.
			        	if (success){
			        		strMessage = getString(R.string.turn_sent_long);
			        		strTitle = getString(R.string.turn_sent);
			        	}
			        	else{
			        		
			        		strMessage = getString(R.string.turn_sent_withwarnings_long); 
			        		strTitle = getString(R.string.turn_sent_withwarnings);
			        	}
						
			        	PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));
			        	
						alert.setMessage(strMessage);
						alert.setTitle(strTitle);		
	    				alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
				        	public void onClick(View v) {
		    					if (blnMultiplayer){	
		    						Intent intent = new Intent(MainActivityTestVersion.this, MultiplayerGamesActivity.class);
		    						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);    						
		    						startActivity(intent);
		    					}
		    					finish();
				        }});	
				        
	    				alert.show();			        	
			        	
        			}
        			else{
        		
			        	// A specific server message is used when there is one, and a generic error
			        	// text otherwise.
			        	String strError = Provider.getSubmitMoveMessage();			        	        		
			        	if (strError == null){
			        		strError = getString(R.string.error_sending_turn);
			        	}
						
			        	PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));
			        	
						alert.setMessage(strError);
						alert.setTitle(getString(R.string.error));		
	    				alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
				        	public void onClick(View v) {
		    					if (blnMultiplayer){
		    						Intent intent = new Intent(MainActivityTestVersion.this, MultiplayerGamesActivity.class);
		    						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    						startActivity(intent);
		    					}
		    					finish();					        	
		    					
				        }});	
				        
	    				alert.show();

        			}
			       	
				}
			} catch (Exception ex){
			}    		
			
		}
    };    
    
    /**
     * Shows the resume prompt for a restored partial turn. It is posted through this Handler from
     * onIntroFinished, which may run off the UI thread.
     */
    private Handler showResumeTurn = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, _rootView);
			alert.setTitle("Resume turn");
			alert.setMessage("Resume your turn");
			alert.setPositiveButton("OK", new OnClickListener(){
				public void onClick(View v) {
					mGLView.resumeGame();
				}
			});
			alert.show();
		}
    };
    
    /**
     * Sends the game id, device id, level XML, the turn's start and end states, the replay
     * recording and both messages. Both outcomes are posted to moveSubmitted. The messages are
     * cleared only after a response has been posted.
     */
    private void submitTurnBackground(){
        new Thread(new Runnable(){
			public void run() {
				try {
					
					int iGameID = mGLView.getGameID();
					Provider.SubmitMoveResponse smr = Provider.submitMove(
							MainActivityTestVersion.this.getApplicationContext(),
							iGameID, 
							Provider.getDeviceID(MainActivityTestVersion.this), 
							levelDef.toXMLString(MainActivityTestVersion.this), 
							Provider.GetLastGameState(MainActivityTestVersion.this), 
							finalState, 
							replayData,
							_preMessageText,
							_postMessageText);
					
					// Booleans are packed into the message as ints, e.g. success true with
					// turnSaved false gives what = 1 and arg1 = 0, which shows the error dialog.
					Message moveSubmittedMsg = Message.obtain(moveSubmitted, smr.success ? 1 : 0, smr.turnSaved ? 1 : 0 , 0);
					moveSubmitted.sendMessage(moveSubmittedMsg);
					_preMessageText = null;
					_postMessageText = null;
				} catch (Exception e) {
					Provider.logError2(getApplicationContext(), e, "");
					// An exception counts as a failed send that was not stored, so the error
					// dialog appears and the partial turn is kept.
					moveSubmitted.sendMessage(Message.obtain(moveSubmitted, 0, 0, 0));
				}										
			}
        }).start();
    }
    
    @Override
    public void playerStatusChanged() {
    	// The panel is rebuilt whenever the active player changes.
    	super.playerStatusChanged();
    	
        // update player status panel if new player becomes active
        refreshPlayerStatus();    
    }
        
    
	@Override
	public void onIntroFinished(){
		super.onIntroFinished();
		
		runOnUiThread(new Runnable(){
			public void run(){						
				if (blnReplay && !_partialTurn){
					
					
					try {
						// The first replay and its end state come from the front of the aligned
						// queues.
						if (_multiplayers!= null && _turns != null && _turns.size()>0){
							// Start the first replay
							mGLView.enableReplay(_turns.remove(0), _endStates.remove(0));
							
							objTurnPlayer = _turnPlayers.remove(0);
				    		turnPlayer = objTurnPlayer.getString("name");							
						}
					} catch (JSONException e) {
						Provider.logError2(getApplicationContext(), e, "");
					}
					
		    		if (turnPlayer!=null){
		    			mGLView.pauseGame();
		    			// The dialog lists the multiplayer players. When the turn player's id is
		    			// known it is marked in the dialog.
		    			TakeTurnDialogBuilder ttdb = new TakeTurnDialogBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView), _multiplayers);
			    		ttdb.setPositiveListener(new OnClickListener(){
				        	public void onClick(View v) {
					        	
				        		mGLView.resumeGame();
				        		if (blnMultiplayer && objTurnPlayer != null){
					    			checkPreMessage();
					    		}
					        }});			    		
			    		
			    		try {
							if (objTurnPlayer != null) ttdb.setTurnPlayerID(objTurnPlayer.getInt("id"));
			    		} catch (JSONException e) {
							Provider.logError2(getApplicationContext(), e, "");
						}
			    		
			    		ttdb.show();
					}

		    		// make it easy to jump through the replays
		    		btnSkipReplay.setVisibility(View.VISIBLE);					
				}
				else{
	        		// A partial turn skips this part, because the restore block below sets up its
	        		// own screen.
	        		if (!_partialTurn){
	        			llIncomingMessage.setVisibility(View.GONE);
	        			if (blnMultiplayer) txtSendMessage.setVisibility(View.VISIBLE);
	        			if (blnMultiplayer) llMessaging.setVisibility(View.VISIBLE);
	        		
	        			llSelectWeapon.setVisibility(View.VISIBLE);
	
	        			if (_multiplayers!=null){
	        				// The current battlefield is stored as the start of the local turn,
	        				// and later sent with the move as its initial state.
	        				Provider.SaveLastGameState(mGLView.getState().toString(), levelDef, MainActivityTestVersion.this);
	        				    				
		    				TakeTurnDialogBuilder alert = new TakeTurnDialogBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView), _multiplayers);
		    				alert.setPositiveListener(new OnClickListener(){
		    					public void onClick(View v) {    					
		    						beginTurn.sendEmptyMessage(0);	    						
		    					}
		    				});
		    				alert.setYourTurn(true);
		    				alert.show();
	        			}
	        		}
				}
            	// Weapon selection is shown only when no replay is running and the active player
            	// is human.
            	if ((mGLView.getTouchMode() != MyRenderer.TouchMode.replay)
            			&& !mGLView.getActivePlayer().getIsBot()){
            		
            		llSelectWeapon.setVisibility(View.VISIBLE);            		    		
            	}			
			}});
		
		refreshPlayerStatus();
		
		if (_launchedAsMission){
			
			// show the help for this mission
			showMessages("start");
			
		}
		
		// Restore a partially taken turn
		if (partialTurn != null){
			try {
				JSONObject jSavedState = new JSONObject(partialTurn.state);
				mGLView.restoreState(jSavedState);
				mGLView.restorePartialReplayData(partialTurn.replayData);
				
				mGLView.pauseGame();
				btnSkipIntro.setVisibility(View.GONE); 
				
				// Marks the intro as done so the restored position is not replaced by the intro
				// sequence.
				mGLView.setIntroFinished();
		    	setLook(true);
				
				// Show a dialog explaining what to do 
				showResumeTurn.sendEmptyMessage(0);
				
				// Stop this being treated as a replay
				blnReplay = false;
				
				// Weapon buttons are hidden unless the turn stopped before aiming started, and the
				// skip button is hidden while thrusting.
				if (mGLView.getTouchMode() != MyRenderer.TouchMode.startAim){
	            	llSelectWeapon.setVisibility(View.GONE);            		    		
	            }
				
				if (mGLView.getTouchMode() == MyRenderer.TouchMode.thrust){
					btnSkip.setVisibility(View.GONE);
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onShipTapped(int shipID, int offlinePlayerIndex){
	
		this.tappedShipID = shipID;
		this.tappedShipOfflinePlayerIndex = offlinePlayerIndex;
		
		// in multiplayer games the ship details come from the _multiplayers JSON
		if (blnMultiplayer){

			runOnUiThread(new Runnable(){
				public void run() {
					
					JSONObject objPlayer;
					for (int iPlayer=0; iPlayer<_multiplayers.length(); iPlayer++){
						try {
							objPlayer = _multiplayers.getJSONObject(iPlayer);
							
							JSONArray jastShips = objPlayer.getJSONArray("ships");
							
							int iThisPlayerID = objPlayer.getInt("id");
							
							for(int i=0; i<jastShips.length(); i++){
								JSONObject objShip = jastShips.getJSONObject(i);
								
								if ((!blnMultiplayer) && (tappedShipOfflinePlayerIndex != objShip.optInt("offlinePlayerIndex", 0))){
									continue;
								}
								
						        if (objShip.getInt("ID")==tappedShipID){
						        	// an enemy ship carrying an enabled jammer (weapon ID 12) hides its details
						        	boolean blnJammed = false;
						        	// The local player's own ships are never treated as jammed.
						        	if (iThisPlayerID != Provider.getPlayerID(MainActivityTestVersion.this)){
						        		JSONArray jaWeapons = objShip.getJSONArray("weapons");
						        		for (int w=0; w<jaWeapons.length(); w++){
						        			JSONObject objWeapon = jaWeapons.getJSONObject(w);
						        			if (objWeapon.optInt("ID", 0) == 12
						        					&& objWeapon.optInt("NumEquips", 0) > 0
						        					&& objWeapon.optBoolean("Enabled", false)){
						        				blnJammed = true;
						        				break;
						        			}
						        		}
						        	}
						        	
						        	if (blnJammed){
										PosteroToast.ShowToast(MainActivityTestVersion.this, "Sensors jammed by this ship!", Toast.LENGTH_SHORT, _rootView);
						        	}
						        	else
						        	{
								        // The details view is created once and then refilled for
								        // later taps.
								        if (shipDetailsView==null){
									        	shipDetailsView = new ShipDetailsView(MainActivityTestVersion.this, objShip, R.layout.player_ship_details_ingame, R.layout.equip_property_item_ingame, _rootView);
										        llShipDetailsParent.addView(shipDetailsView.getView());								        	
										}
										else{
											shipDetailsView.updateShip(objShip);
										}							
										
										rlShipDetails.setVisibility(View.VISIBLE);
						        	}
						        	break;
						        }								
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}										
				}});			
		}
		else{
			super.onShipTapped(shipID, offlinePlayerIndex);
		}
	}	
	
	@Override
	public void onTouchStarted(){
		super.onTouchStarted();
		
    	runOnUiThread(new Runnable(){
			public void run() {
				
		    	// hide any message bars
		    	if (llMessaging.getVisibility() == View.VISIBLE){
		    		llMessaging.setVisibility(View.GONE);
		    	}		    	
		    	
			}
		});
		
    	
	}
	
	@Override
	public void creditsPickedUp(int intNumCredits){
		PosteroToast.ShowToast(this, String.valueOf(intNumCredits) + " " + getString(R.string.credits_picked_up), Toast.LENGTH_SHORT, _rootView);
	}
	
	@Override
	public void onTurnOver(GamePlayer player, boolean blnWasReplay){
		super.onTurnOver(player, blnWasReplay);
		
		// From here on, leaving the screen sends the finished turn.
		if (!blnWasReplay)
    		_submitOnPause = true;

		Log.d("onTurnOver", "turn over");
		
			// The player handed over by the engine is kept for alertTurnEnded and the dialogs
			// below.
			this.alertPlayer = player; 
			
			// update the player info panel on the UI thread
    		runOnUiThread(new Runnable(){
    			public void run() {			
	        		btnSkipReplay.setVisibility(View.GONE);
		            refreshPlayerStatus();
    			}
    		});
			
			// keep the replay and final state of this turn
			_blnWasReplay = blnWasReplay;
			if (!blnWasReplay){
				try {
					replayData = mGLView.getLastRecording();
	
					// The previous final state becomes jSavedState before finalState is
					// overwritten with the state after this turn. Both the recording and the new
					// final state are also stored on the device.
					if (finalState != null){
			        	jSavedState = new JSONObject(finalState);
			        }
					
					finalState = mGLView.getState().toString();
					Provider.SaveLastReplay(this, replayData);
					Provider.SaveFinalGameState(finalState, this);
					
				} catch (Exception e) {
					Provider.logError2(getApplicationContext(), e, "");
				}
	
				if (blnMultiplayer){
					
					int iHits = 0;
					// The turn is over, so any message typed now is the post-turn message.
					_preMessage = false;
	
		    		runOnUiThread(new Runnable(){
		    			public void run() {
		    				
		    				txtSendMessage.setVisibility(View.VISIBLE);

		    				// Show End Turn Dialog Extension
		    				_endTurnDialog = new EndTurnDialog(MainActivityTestVersion.this, _rootView, mGLView.getGameXP(Provider.getPlayerID(MainActivityTestVersion.this)), mGLView.getTurnXP());
		    				_endTurnDialog.setTitle(getString(R.string.turn_over));
		    				
		    				_endTurnDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
		    					public void onClick(View v) {
		    						
		    						// Confirming the dialog sends the turn. Until then onPause
		    						// would also send it, because _submitOnPause is set.
		    						submitMove();
		    						
		    					} });		    					
		    				
		    				_endTurnDialog.setAddMessageListener(new OnClickListener(){
		    					public void onClick(View v) {
		    						
		    						_preMessage = false;
		    						// Adding a message from here does not send the turn. The
		    						// player still confirms the dialog afterwards.
		    						_submitAfterMessage = false;
		    						takeMessage();
		    						
		    					} });
		    					
			    				_endTurnDialog.setSaveReplayListener(new OnClickListener(){
			    					public void onClick(View v) {
			    						
		    							_saveReplayDialog = new PosteroAlertBuilder(MainActivityTestVersion.this, _rootView);
		    							_saveReplayDialog.setLayoutResource(R.layout.dialog_save_replay);
		    							_saveReplayDialog.setTitle(getString(R.string.save_replay));
		    							_saveReplayDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
		    								public void onClick(View v) {
		    									_saveReplayDialog.hide();
		    									saveReplay(_chkShareReplay.isChecked(), _txtReplayCaption.getText().toString());
		    									_endTurnDialog.setReplaySaved();
		    								} });		    							
		    							
		    							_saveReplayDialog.setNegativeButton(getString(android.R.string.cancel), new OnClickListener(){
		    								public void onClick(View v) {
		    									_saveReplayDialog.hide();		    									
		    								} });
		    							_saveReplayDialog.setWidthRatio(0.60F);
		    							
		    							_saveReplayDialog.show();		    										
			    										
		    							// The checkbox and caption are looked up only after show,
		    							// once the dialog's layout exists.
		    							_chkShareReplay = (CheckBox)_saveReplayDialog.findView(R.id.chkShareReplay);
			    										
		    							_txtReplayCaption = (EditText)_saveReplayDialog.findView(R.id.txtCaption);
											
		    							_txtReplayCaption.setTypeface(_face);
			    										
		    							((TextView)_saveReplayDialog.findView(R.id.captionLabel)).setTypeface(_face);
		    							((TextView)_saveReplayDialog.findView(R.id.title)).setTypeface(_face);
		    							_chkShareReplay.setTypeface(_face);
			    										

			    					}});
			    				
			    				// Saving the map is offered unless the local player authored it. A
			    				// mapPlayerID of 0 means the map is not shared, so saving is
			    				// offered.
			    				if (mapPlayerID==0 || mapPlayerID != Provider.getPlayerID(MainActivityTestVersion.this)){
				    				_endTurnDialog.setSaveMapListener(new OnClickListener(){
				    					public void onClick(View v) {

				    						_saveMapDialog = new PosteroAlertBuilder(MainActivityTestVersion.this, _rootView);
				    						_saveMapDialog.setLayoutResource(R.layout.dialog_save_map);
				    						_saveMapDialog.setTitle(getString(R.string.save_map));
				    						_saveMapDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
		    						        	public void onClick(View v) {
		    						        		_saveMapDialog.hide();
		    						        		saveMap(_chkShareMap.isChecked(), _txtMapCaption.getText().toString()); 
		    						        		_endTurnDialog.setMapSaved();
		    						            } });
				    						
				    						_saveMapDialog.setNegativeButton(getString(android.R.string.cancel), new OnClickListener(){
		    						        	public void onClick(View v) {
		    						        		_saveMapDialog.hide();
		    						            } });
				    						_saveMapDialog.setWidthRatio(0.60F);
				    						
				    						_saveMapDialog.show();				 
				    						
				    						_chkShareMap = (CheckBox)_saveMapDialog.findView(R.id.chkShareMap);
				    						
				    						_txtMapCaption = (EditText)_saveMapDialog.findView(R.id.txtMapCaption);
				    						
				    						// For another author's shared map, the share checkbox
				    						// is hidden and the caption cannot be edited.
				    						if (mapPlayerID>0 && mapPlayerID != Provider.getPlayerID(MainActivityTestVersion.this)){
				    							_chkShareMap.setVisibility(View.GONE);
				    							_txtMapCaption.setEnabled(false);
				    						}
				    						
				    						_txtMapCaption.setTypeface(_face);
				    						
				    						((TextView)_saveMapDialog.findView(R.id.captionLabel)).setTypeface(_face);
				    						((TextView)_saveMapDialog.findView(R.id.title)).setTypeface(_face);
				    						_chkShareMap.setTypeface(_face);
				    					} });
			    				}
			    				
			    				_endTurnDialog.show();
		    			}
		    		});
		    		
    				// count hits and kills this turn for achievements
    				int iDestroyed = 0;
    				
    				// Counts hits and kills from this turn's end reasons and skips null entries.
    				// Each kill also unlocks the first-destroy achievement, and some kill types
    				// unlock a second one.
    				for (TurnEndReason reason : reasonsTurnEnd){
    					if (reason==null)
    						continue;
    					
    					switch (reason){
						case ShipHit:
							iHits++;
							break;
						case EnemyShipCrashed:
							iDestroyed++;
							giefAchievement(getString(R.string.achievement_first_destroy));								
							giefAchievement(getString(R.string.achievement_pool_shark));								
							break;
						case EnemyShipDestroyed:
							iDestroyed++;
							giefAchievement(getString(R.string.achievement_first_destroy));
							break;
						case EnemyShipDestroyedByRamming:
							iDestroyed++;
							giefAchievement(getString(R.string.achievement_first_destroy));
							giefAchievement(getString(R.string.achievement_embolon));		
							break;
						default:
							break;		
    					}			    					
    				}
    				
    				// The thresholds are cumulative, e.g. three hits unlock both the double-hit
    				// and the triple-hit achievement.
    				if (iHits >= 2){
    					giefAchievement(getString(R.string.achievement_double_hit));
    				}
    				if (iHits >= 3){
    					giefAchievement(getString(R.string.achievement_triple_hit));
    				}
    				
    				if (iDestroyed >= 2){
    					giefAchievement(getString(R.string.achievement_double_kill));
    				}
    				if (iDestroyed >= 3){
    					giefAchievement(getString(R.string.achievement_triple_kill));
    				}
			
				}

			}
    		
    		// give prompt (on the UI thread)
			runOnUiThread(new Runnable(){
    			public void run() {
		    		
		    		
		    		// A pending pre-alert message is shown first, and the turn-end flow continues
		    		// when its OK is pressed.
		    		if (strPreAlertMessage != null){
		    			try{
		    				PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));
		    				alert.setMessage(strPreAlertMessage);
		    				alert.setTitle(getString(R.string.turn_over));
		    				alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
		    					public void onClick(View v) {
		    						alertTurnEnded();
		    					}
		    				} );
		    				alert.show();    	            	
		    			}
		    			catch (Exception ex){
		    				Provider.logError2(getApplicationContext(), ex, "");
		    			}
		    		}
		    		else{
		    			alertTurnEnded();
		    		}	    		
		    			
		    			// the Marvin bot sometimes comments on how the turn went
		    			if (alertPlayer.getIsBot()){
		    	        	if (alertPlayer.name.toLowerCase().equals("marvin")){
		    	        		
		    	        		String[] strBotTartUpSayings = null;		        				    	        			
		    					if (mGLView.getTurnXP()>5){
		    						strBotTartUpSayings = getResources().getStringArray(R.array.marvin_start_turn_went_well);
		    					}
		    					else if (mGLView.getTurnXP()<=0){
		    						strBotTartUpSayings = getResources().getStringArray(R.array.marvin_start_turn_went_bad);
				    	    	}
		    	    			else
		    	    			{
		    	    				strBotTartUpSayings = getResources().getStringArray(R.array.marvin_start_turn);
		    	    			}
			    				// The random index runs over twice the array length, so a line is
			    				// shown about half the time. Example: four lines give i from 0 to
			    				// 7, and only 0 to 3 show a remark.
			    				int i = (int)(Math.random() * (strBotTartUpSayings.length * 2));
								if (i<strBotTartUpSayings.length){
			    					showMessage(alertPlayer.name, strBotTartUpSayings[i], alertPlayer.getID());
								}		    						
		    	        	}
		    	        	_wasBot = true;
		    	        	_wasBotName = alertPlayer.name;
		    	        }
		    			else
		    			{
		    				// On the first human turn after a bot's turn, the bot's closing remark
		    				// is chosen with the same XP bands, and the bot memory is then
		    				// cleared.
		    				if (_wasBot){
		    					if (_wasBotName.toLowerCase().equals("marvin")){
		    						

			    	        		String[] strBotEndTurnSayings = null;		    				    	        			
			    					if (mGLView.getTurnXP()>5){
			    						strBotEndTurnSayings = getResources().getStringArray(R.array.marvin_end_turn_went_well);
			    					}
			    					else if (mGLView.getTurnXP()<=0){
			    						strBotEndTurnSayings = getResources().getStringArray(R.array.marvin_end_turn_went_bad);
					    	    	}
			    	    			else
			    	    			{
			    	    				strBotEndTurnSayings = getResources().getStringArray(R.array.marvin_end_turn);
			    	    			}			    					
			    					int i = (int)(Math.random() * (strBotEndTurnSayings.length * 2));
			    					if (i<strBotEndTurnSayings.length){
			        					showMessage(_wasBotName, strBotEndTurnSayings[i], alertPlayer.getID());
			        					
			    					}		    						
		    					}
		    				}
		    				
		    				_wasBotName = null;
		    				_wasBot = false;
		    			}	    		    		

    			}
    		});
    		
	}
	
	@Override
	public void onGameOver(GamePlayer player, boolean blnWasReplay, boolean moreThanOnePlayerLeft){	
		
		if (!blnWasReplay){
			// save the final state of the battlefield
			if (finalState != null){
				try {
					jSavedState = new JSONObject(finalState);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			replayData = mGLView.getLastRecording();
			finalState = mGLView.getState().toString();
		}
		
		_gameResult = new GameResult();
		
		if (blnMultiplayer){
			// A live game end, or a replay whose winner is the local player, is logged as game
			// over not yet seen, and leaving the screen will submit. Any other replayed ending is
			// logged as seen.
			if (!blnWasReplay || !blnMultiplayer || (player!=null && player.getID() == Provider.getPlayerID(MainActivityTestVersion.this)))
			{
				// Submit that we've not seen game over
				_submitOnPause = true;
				
				new Thread(new Runnable(){
					public void run() {
						Provider.LogGameOverSeen(getApplicationContext(), mGLView.getGameID(), false, false);
					}			
				}).start(); 
			}
			else
			{
				// Submit that game over has been seen

				new Thread(new Runnable(){
					public void run() {
						Provider.LogGameOverSeen(getApplicationContext(), mGLView.getGameID(), false, true);
					}			
				}).start();
			}
		}
		
		this.alertPlayer = player;
		
		// Called with a null player for a draw. compileStats treats null as a draw and a non-local
		// player as a loss.
		compileStats(alertPlayer); // process turn points, check for achievements etc.		
		
		if (alertPlayer!=null){
			_gameResult.winner = alertPlayer.name;
		}
		
		_blnWasReplay = blnWasReplay;

		if ((player == null) && !moreThanOnePlayerLeft){

			runOnUiThread(new Runnable(){
				public void run() {
					
		    		glassPlane.setVisibility(View.VISIBLE);
		    		
		    		try{
	    			// Local games that are not missions get a plain game-over dialog. Multiplayer
	    			// games and missions get the full end-game dialog with results.
	    			if (!blnMultiplayer && !_gameResult.mission){
	    						//Game Over - go back to previous menu
	    						PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));		
	    						alert.setMessage(getString(R.string.game_drawn));
	    						alert.setTitle(getString(R.string.game_over));		
	    		    			alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
	    						    public void onClick(View v) {
			        		    		glassPlane.setVisibility(View.GONE);
			        		    		
			        		    		if (blnMultiplayer && !_blnWasReplay){
			        		    			_submitOnPause = false;
			        		    			submitMove();
			        		    		}		        		    		
			        		    		else
			        		    		{			        		    									
			        		    			if (blnMultiplayer){
			    								Intent intent = new Intent(MainActivityTestVersion.this, (blnMultiplayer ? MultiplayerGamesActivity.class : SelectGameActivity.class));
			    								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    								startActivity(intent);
			    							}							
			        		    			finish();		
			        		    		}
	    		    				} });		    				
	    		    			alert.show();
	    		    	}
			        		else{
			        			// Show end game dialog
			        			_endGameDialog = new EndGameDialogBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView), _gameResult);
			        			
			        			_endGameDialog.setMessage(getString(R.string.game_drawn));
			        			_endGameDialog.setTitle(getString(R.string.game_over));
			        			
			        			_endGameDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
			        			    public void onClick(View v) {   		    				    				
		        		    		if (blnRatingChanged){
		        		    			new Thread(new Runnable(){
			    							public void run() {
			    								Provider.submitMapRating(MainActivityTestVersion.this, mapID, userRating);
			    							}			
		        		    			}).start();		        		    			
		        		    		}
			    				
		        		    		glassPlane.setVisibility(View.GONE);
			        		    		
			        		    		// A live multiplayer ending still has to send its final
			        		    		// move. _submitOnPause is cleared first, and submitMove
			        		    		// sets pdSubmitting, so onPause does not send it again.
			        		    		if (blnMultiplayer && !_blnWasReplay){
			        		    			_submitOnPause = false;
			        		    			submitMove();
			        		    		}		        		    		
			        		    		else
			        		    		{			        		    									
			        		    			if (blnMultiplayer){
			    								Intent intent = new Intent(MainActivityTestVersion.this, (blnMultiplayer ? MultiplayerGamesActivity.class : SelectGameActivity.class));
			    								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    								startActivity(intent);
			    							}							
			        		    			finish();		
			        		    		}
		        		    	} });
			        			

			        		    // Saving a replay or the map is offered only for a game played
			        		    // live on this device.
			        		    if (!blnWasReplay){
					    			_endGameDialog.setSaveReplayListener(new OnClickListener(){
					    				public void onClick(View v) {                           							
											Provider.playInterfaceSound(MainActivityTestVersion.this, R.raw.interface_general_button);																				
				    						_saveReplayDialog = new PosteroAlertBuilder(MainActivityTestVersion.this, _rootView);
				    						_saveReplayDialog.setLayoutResource(R.layout.dialog_save_replay);
				    						_saveReplayDialog.setTitle(getString(R.string.save_replay));
				    						_saveReplayDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
		    						        	public void onClick(View v) {
		    						        		_saveReplayDialog.hide();                							
		    						        		saveReplay(_chkShareReplay.isChecked(), _txtReplayCaption.getText().toString()); 
		    						        		_endGameDialog.setReplaySaved();                                               
		    						            } });
				    						
				    						_saveReplayDialog.setNegativeButton(getString(android.R.string.cancel), new OnClickListener(){
		    						        	public void onClick(View v) {
		    						        		_saveReplayDialog.hide();
		    						            } });
				    						_saveReplayDialog.setWidthRatio(0.60F);
				    						
				    						_saveReplayDialog.show();
				    						_chkShareReplay = (CheckBox)_saveReplayDialog.findView(R.id.chkShareReplay);
				    						
				    						_txtReplayCaption = (EditText)_saveReplayDialog.findView(R.id.txtCaption);
				    						
				    						_txtReplayCaption.setTypeface(_face);
				    						((TextView)_saveReplayDialog.findView(R.id.captionLabel)).setTypeface(_face);
				    						((TextView)_saveReplayDialog.findView(R.id.title)).setTypeface(_face);
				    						_chkShareReplay.setTypeface(_face);
				    					} });
					    			
					    			if (mapPlayerID==0 || mapPlayerID != Provider.getPlayerID(MainActivityTestVersion.this)){
					    			
						    			_endGameDialog.setSaveMapListener(new OnClickListener(){
						    				public void onClick(View v) {                           							
												Provider.playInterfaceSound(MainActivityTestVersion.this, R.raw.interface_general_button);																				
					    						_saveMapDialog = new PosteroAlertBuilder(MainActivityTestVersion.this, _rootView);
					    						_saveMapDialog.setLayoutResource(R.layout.dialog_save_map);
					    						_saveMapDialog.setTitle(getString(R.string.save_map));
					    						_saveMapDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
		    						        	public void onClick(View v) {
		    						        		_saveMapDialog.hide();                							
		    						        		saveMap(_chkShareMap.isChecked(), _txtMapCaption.getText().toString()); 
		    						        		_endGameDialog.setMapSaved();                                               
		    						            } });
					    						
					    						_saveMapDialog.setNegativeButton(getString(android.R.string.cancel), new OnClickListener(){
		    						        	public void onClick(View v) {
		    						        		_saveMapDialog.hide();
		    						            } });
					    						_saveMapDialog.setWidthRatio(0.60F);
					    						
					    						_saveMapDialog.show();
					    						_chkShareMap = (CheckBox)_saveMapDialog.findView(R.id.chkShareMap);
					    						
					    						_txtMapCaption = (EditText)_saveMapDialog.findView(R.id.txtMapCaption);
					    						
					    						if (mapPlayerID>0 && mapPlayerID != Provider.getPlayerID(MainActivityTestVersion.this)){
						    							_chkShareMap.setVisibility(View.GONE);
						    							_txtMapCaption.setEnabled(false);
						    					}
					    						
					    						_txtMapCaption.setTypeface(_face);
					    						((TextView)_saveMapDialog.findView(R.id.captionLabel)).setTypeface(_face);
					    						((TextView)_saveMapDialog.findView(R.id.title)).setTypeface(_face);
					    						_chkShareMap.setTypeface(_face);
					    					} });
					    			}
			        		    }			    					    					
		        		    
					    		_endGameDialog.show();
					    		
					    		// Missions get no map rating.
					    		if (!_gameResult.mission){
					    			addMapRating(_endGameDialog);
					    		}
					    			
			    				
			        		}
		        		} catch (Exception e) {
		        			Provider.logError2(getApplicationContext(), e, "");
		        		}
	    		}});
	    	}
	    	else
	    	{			
		    	this.alertPlayer = player;
	    		runOnUiThread(new Runnable(){
	    			public void run() {
				    		
			        		glassPlane.setVisibility(View.VISIBLE);
			        		
			        		try{
			        			if (!blnMultiplayer && !_gameResult.mission){
			        						//Game Over - go back to previous menu
			        						PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));		
			        						alert.setMessage(_gameResult.winner  + " " + getString(R.string.wins) + "!");
			        						alert.setTitle(getString(R.string.game_over));		
			        		    			alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
			        						    public void onClick(View v) {
						        		    		glassPlane.setVisibility(View.GONE);
						        		    		
						        		    		if (blnMultiplayer && !_blnWasReplay){
						        		    			_submitOnPause = false;
						        		    			submitMove();
						        		    		}		        		    		
						        		    		else
						        		    		{			        		    									
						        		    			if (blnMultiplayer){
						    								Intent intent = new Intent(MainActivityTestVersion.this, (blnMultiplayer ? MultiplayerGamesActivity.class : SelectGameActivity.class));
						    								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						    								startActivity(intent);
						    							}							
						        		    			finish();		
						        		    		}
			        		    				} });		    				
			        		    			alert.show();
			               	}
			        		else{
			        					// Show end game dialog
					    			_endGameDialog = new EndGameDialogBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView), _gameResult);
				        			
					    			// More than one player left means the local player was
					    			// eliminated while the game goes on for the others.
					    			if (moreThanOnePlayerLeft)
					    				_endGameDialog.setMessage(getString(R.string.you_dead_message));
					    			else
					    				_endGameDialog.setMessage(_gameResult.winner  + " " + getString(R.string.wins) + "!");
			        				_endGameDialog.setTitle(getString(R.string.game_over));
			        				
				        			_endGameDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
				        			    public void onClick(View v) {
				        		    		if (blnRatingChanged){
				        		    			new Thread(new Runnable(){
					    							public void run() {
					    								Provider.submitMapRating(MainActivityTestVersion.this, mapID, userRating);
					    							}			
				        		    			}).start();		        		    			
				        		    		}
					    				
				        		    		glassPlane.setVisibility(View.GONE);
					        		    		
					        		    		if (blnMultiplayer && !_blnWasReplay){
					        		    			_submitOnPause = false;
					        		    			submitMove();
					        		    		}		        		    		
					        		    		else
					        		    		{			        		    									
					        		    			if (blnMultiplayer){
					    								Intent intent = new Intent(MainActivityTestVersion.this, (blnMultiplayer ? MultiplayerGamesActivity.class : SelectGameActivity.class));
					    								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					    								startActivity(intent);
					    							}							
					        		    			finish();		
					        		    		}
				        		    	} });
				        			
				        			if (!blnWasReplay){
						    			_endGameDialog.setSaveReplayListener(new OnClickListener(){
						    				public void onClick(View v) {                           							
												Provider.playInterfaceSound(MainActivityTestVersion.this, R.raw.interface_general_button);																				
					    						_saveReplayDialog = new PosteroAlertBuilder(MainActivityTestVersion.this, _rootView);
					    						_saveReplayDialog.setLayoutResource(R.layout.dialog_save_replay);
					    						_saveReplayDialog.setTitle(getString(R.string.save_replay));
					    						_saveReplayDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
			    						        	public void onClick(View v) {
			    						        		_saveReplayDialog.hide();                							
			    						        		saveReplay(_chkShareReplay.isChecked(), _txtReplayCaption.getText().toString()); 
			    						        		_endGameDialog.setReplaySaved();                                               
			    						            } });
					    						
					    						_saveReplayDialog.setNegativeButton(getString(android.R.string.cancel), new OnClickListener(){
			    						        	public void onClick(View v) {
			    						        		_saveReplayDialog.hide();
			    						            } });
					    						_saveReplayDialog.setWidthRatio(0.60F);
					    						
					    						_saveReplayDialog.show();
					    						_chkShareReplay = (CheckBox)_saveReplayDialog.findView(R.id.chkShareReplay);
					    						
					    						_txtReplayCaption = (EditText)_saveReplayDialog.findView(R.id.txtCaption);
					    						
					    						_txtReplayCaption.setTypeface(_face);
					    						((TextView)_saveReplayDialog.findView(R.id.captionLabel)).setTypeface(_face);
					    						((TextView)_saveReplayDialog.findView(R.id.title)).setTypeface(_face);
					    						_chkShareReplay.setTypeface(_face);
					    					} });
						    			
						    			if (mapPlayerID==0 || mapPlayerID != Provider.getPlayerID(MainActivityTestVersion.this)){
						    			
							    			_endGameDialog.setSaveMapListener(new OnClickListener(){
							    				public void onClick(View v) {                           							
													Provider.playInterfaceSound(MainActivityTestVersion.this, R.raw.interface_general_button);																				
						    						_saveMapDialog = new PosteroAlertBuilder(MainActivityTestVersion.this, _rootView);
						    						_saveMapDialog.setLayoutResource(R.layout.dialog_save_map);
						    						_saveMapDialog.setTitle(getString(R.string.save_map));
						    						_saveMapDialog.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
		    						        	public void onClick(View v) {
		    						        		_saveMapDialog.hide();                							
		    						        		saveMap(_chkShareMap.isChecked(), _txtMapCaption.getText().toString()); 
		    						        		_endGameDialog.setMapSaved();                                               
		    						            } });
						    						
						    						_saveMapDialog.setNegativeButton(getString(android.R.string.cancel), new OnClickListener(){
			    						        	public void onClick(View v) {
			    						        		_saveMapDialog.hide();
			    						            } });
						    						_saveMapDialog.setWidthRatio(0.60F);
						    						
						    						_saveMapDialog.show();
						    						_chkShareMap = (CheckBox)_saveMapDialog.findView(R.id.chkShareMap);
						    						
						    						_txtMapCaption = (EditText)_saveMapDialog.findView(R.id.txtMapCaption);
						    						
						    						if (mapPlayerID>0 && mapPlayerID != Provider.getPlayerID(MainActivityTestVersion.this)){
						    							_chkShareMap.setVisibility(View.GONE);
						    							_txtMapCaption.setEnabled(false);
						    					}
						    						
						    						_txtMapCaption.setTypeface(_face);
						    						((TextView)_saveMapDialog.findView(R.id.captionLabel)).setTypeface(_face);
						    						((TextView)_saveMapDialog.findView(R.id.title)).setTypeface(_face);
						    						_chkShareMap.setTypeface(_face);
						    					} });
							    			}
				        		    }			    					    					
				        		    
							    		_endGameDialog.show();
							    		
							    		if (!_gameResult.mission){
							    			addMapRating(_endGameDialog);
							    		}
							    			
					    				
				        		}
			        	
			        		} catch (Exception e) {
			        			Provider.logError2(getApplicationContext(), e, "");
			        		}
	    		}});
	    
	    	}
	}	
	
	private void addMapRating(EndGameDialogBuilder endGameDialogBuilder){
    	// A rating widget with five stars, starting from userRating, is added only for a shared
    	// map that another player authored. Otherwise the rating label is hidden.
    	TextView txtRateLabel = (TextView)endGameDialogBuilder.findView(R.id.txtRateLabel);
		if (mapID > 0 && mapPlayerID > 0 && mapPlayerID != Provider.getPlayerID(MainActivityTestVersion.this)){
			ViewGroup ll = (ViewGroup)endGameDialogBuilder.findView(R.id.ratingsParent);					
			RatingView rv = new RatingView(this, userRating, 5, true);
			rv.setOnRatedListener(new RatedListener(){
				@Override
				public void onRated(int newRating) {
					// Only an actual change is flagged, so tapping the current rating sends
					// nothing.
					if (newRating != userRating){
						userRating = newRating;
						blnRatingChanged = true;
					}						
				}
			});
			
			ll.addView(rv);
			
			txtRateLabel.setTypeface(_face);
			txtRateLabel.setVisibility(View.VISIBLE);
		}
		else
		{
			txtRateLabel.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onShootTimeOver(GamePlayer player){
		super.onShootTimeOver(player);
		
	    // update player status panel if new player becomes active
        runOnUiThread(new Runnable(){
			public void run() {
				// The status panel is refreshed when the shooting time runs out.
				refreshPlayerStatus();
			}
        });
        
	}
	
	
	@Override
	public void onShotOver(GamePlayer player){
		// After a shot, the next player is told to move, and the thrust phase starts through the
		// beginThrust Handler.
		super.onShotOver(player);
		
		runOnUiThread(new Runnable(){
			public void run() {
		        refreshPlayerStatus();
			}
    	});
		
		
		this.alertPlayer = player;
		runOnUiThread(new Runnable(){
			public void run() {
	    	    	
				    	try{
		            		PosteroAlertBuilder alert = new PosteroAlertBuilder(MainActivityTestVersion.this, (RelativeLayout)findViewById(R.id.rootView));
		            		alert.setMessage(getString(R.string.your_turn_to_move));
		            		alert.setTitle(getString(R.string.player) + ": " + alertPlayer.name);
		            		alert.setPositiveButton(getString(android.R.string.ok), new OnClickListener(){
		            			public void onClick(View v) {
		            				glassPlane.setVisibility(View.GONE);
		            			}
		            		});
		            		alert.show();	    					    						
		
		        	    	beginThrust.sendEmptyMessage(0);
				    	}
		            	catch (Exception ex){
		            		Provider.logError2(getApplicationContext(), ex, "");    	
		            	}
	    	}
    	});
	}
	
	@Override
	public void onAimStarted(){
		// Starting to aim hides the message bar.
		super.onAimStarted();
		
    	runOnUiThread(new Runnable(){
			public void run() {
				
				// clear any showing messages
				llMessaging.setVisibility(View.GONE);
				
			}
    	});
	}
	
	@Override
	public void onFire(WeaponType wt){
		super.onFire(wt);
		
		runOnUiThread(new Runnable(){
			public void run() {
				// Firing changes weapon and status values, so the panel is rebuilt.
				refreshPlayerStatus();
			}
		});
	    	
	}
	
	/**
	 * Computes the game's rewards into _gameResult and applies them to the stored player state. A
	 * win, a draw (null player) and a loss each give base XP and credits. Everything is scaled by
	 * the multiplier, and the result updates wins, losses, draws, XP and credits. The XP
	 * leaderboard, the local save and the per-ship stats upload follow.
	 */
	private void compileStats(final GamePlayer _alertPlayer){

		JSONObject objPlayerState = Provider.getPlayerState(getApplicationContext());
		

		// Achievement for finishing a multiplayer game without losing a ship
    	if (blnMultiplayer){

    		// The unbreakable achievement is granted when the local player still has as many ships
    		// as the first player defined in the level.
    		ArrayList<GamePlayer> arrPlayers = mGLView.getPlayers();
    		for (GamePlayer player : arrPlayers){
    			if (player.getID() == Provider.getPlayerID(this)){
    				if (levelDef.players != null && levelDef.players.size()>0){
    					if (player.ships.size() == levelDef.players.get(0).ships.size()){
    						giefAchievement(getString(R.string.achievement_unbreakable));
    					}
    				}
    			}
    		}    		    			
    	}
			    	
        int gameXP=0;
        
		// player's current experience points
		int xp = 0;	        
        // A missing xp key counts as zero, and so do the missing counters read below.
        if (objPlayerState.has("xp")){
			try {        							
				xp = objPlayerState.getInt("xp");
			} catch (JSONException e) {
				Provider.logError2(getApplicationContext(), e, "");
			}
		}

        if (blnMultiplayer){
        	// Only multiplayer games compute a multiplier from the player list.
        	_gameResult.multiplier = Provider.calculateMultiplier(this,_multiplayers); 
        }
        
        try {
        	int pickedUpCredits = 0;  
        		
            gameXP = mGLView.getGameXP(Provider.getPlayerID(MainActivityTestVersion.this));
            pickedUpCredits = mGLView.getPickedUpCredits(Provider.getPlayerID(MainActivityTestVersion.this));
            
            if (blnMultiplayer){
                // The thresholds are cumulative, e.g. 120 game XP unlocks both the 50 and the 100
                // achievements.
                if (gameXP>=50){
    				giefAchievement(getString(R.string.achievement_50_game_xp));
    			}
    			if (gameXP>=100){
    				giefAchievement(getString(R.string.achievement_100_game_xp));
    			}
    			if (gameXP>=200){
    				giefAchievement(getString(R.string.achievement_200_game_xp));
    			}
            }
    		    			
		    _gameResult.grossXP += gameXP;
		    
		    _gameResult.gameXP = gameXP;
		    					        	
	    	// For a mission already completed before, the win path below grants no XP.
	    	if (levelDef._isMission){
	    		
	    		_gameResult.mission = true;
	    		
				if (Provider.getTutorialComplete(MainActivityTestVersion.this, levelDef.ID)){
					// the tutorial has already been completed
					_gameResult.tutorialAlreadyComplete = true;
				}
	    	}
	    	
	    	ArrayList<ShipStats> hmShips = mGLView.getShipStats(Provider.getPlayerID(MainActivityTestVersion.this));
	        	    		    		      	    	
    	    	// current totals from the stored player state
            int credits = 0;
            if(objPlayerState.has("credits")){
				credits = objPlayerState.getInt("credits");	}									
			
			int wins = 0;
            if(objPlayerState.has("wins")){
				wins = objPlayerState.getInt("wins");	}									
			
            int Losses = 0;
            if(objPlayerState.has("losses")){
				Losses = objPlayerState.getInt("losses");	}									
			
            int draws = 0;
            if(objPlayerState.has("draws")){
				draws = objPlayerState.getInt("draws");	}									
			
			
			// Counts as a win when the winner is the local player, or, in a mission, when the
			// winner is any human.
			if (_alertPlayer!=null && _alertPlayer.getID()==Provider.getPlayerID(this) || (_gameResult.mission && _alertPlayer!=null && !_alertPlayer.getIsBot())){								
			
				if (_gameResult.mission && _gameResult.tutorialAlreadyComplete){
					// this mission has already been completed
					_gameResult.resultXP = 0;
				}
				else
				{
			
					// Credits for a mission are a tenth of its XP, truncated, e.g. 85 mission XP
					// gives 8 credits.
					if (_gameResult.mission && (_missionXP > 0)){	
						// For Missions, reward depends on how much XP was scored that level with the addition of credits
						
						_gameResult.grossXP += _missionXP;
						_gameResult.resultXP = _missionXP;
						_gameResult.credits = (int)(((float)_gameResult.resultXP) / 10);
					}
					else {
						// Base "you won" reward (2 credits + 30 XP)
						
						_gameResult.credits = 2;
						_gameResult.grossXP += 30;
						
						_gameResult.resultXP = 30;						
					}
					
					// Missions do not add to the win counter.
					if (!_gameResult.mission){
						wins++;
					}
					
				}
				
				
				_gameResult.win = true;
		    	
			}
			else if (_alertPlayer==null){
				
				// Draw
				if (!_gameResult.mission || !_gameResult.tutorialAlreadyComplete){
				
					if (!_gameResult.mission){
			            _gameResult.credits = 1;
			            draws++;
			        	_gameResult.grossXP += 20;
						
						_gameResult.resultXP = 20;
			    	}
				}
				
		    	
			}
			else 
			{
				// Lost
				if (!_gameResult.mission || !_gameResult.tutorialAlreadyComplete){
					// A loss gives 10 XP outside missions and no base credits.
					if (!_gameResult.mission){
						Losses++;         	        	        	    	       	
			        	_gameResult.grossXP += 10;	
						
						_gameResult.resultXP = 10;
					}
				}
		    	
		    	_gameResult.loss = true;
			}
			
			
			
			
			if (hmShips!=null){
				_gameResult.statsSummary = new GameResultStatsSummary();

				for (int iships=0; iships < hmShips.size(); iships++){
		    		    		
		    		ShipStats s = hmShips.get(iships);
		    		
		    		// apply the multiplier
		    		s._xp = (int)(s._xp * _gameResult.multiplier);
		    		
		    		_gameResult.statsSummary.hits += s._hits;
		    		_gameResult.statsSummary.shots += s._shots;		    		
		    		_gameResult.statsSummary.damageDealt += s._damageDealt;
		    		_gameResult.statsSummary.damageTaken += s._damageTaken;
		    		_gameResult.statsSummary.powerUps += s._powerupsCollected;
		    		
		    		
		    		// Each ship's win, loss or draw counter is raised, which is sent along with
		    		// the ship stats. Missions leave it unchanged.
		    		if (blnMultiplayer){						    								        		
		    			// win / loss / draw counts per ship, submitted with the ship stats
		    			if (_gameResult.win && !_gameResult.mission){
		        			s._wins++;
		        		
		    			}
		    			else if (_gameResult.loss && !_gameResult.mission){
		        			s._losses++;
		    			}
		    			else if (!_gameResult.mission){
		        			s._draws++;
		        		}
		    		}		    		
		    	}
			}

			if (!blnMultiplayer) 
				_gameResult.statsSummary = null;

			// Net XP is the gross XP scaled and rounded. Credits then gain one per started 20 net
			// XP, plus credits picked up. Example: a win with 40 game XP has gross 70, and with a
			// multiplier of 1.5 net 105, so credits are 2 + ceil(105/20) + pickups = 2 + 6 +
			// pickups.
			_gameResult.netXP = Math.round(_gameResult.grossXP * _gameResult.multiplier);
			_gameResult.pickedUpCredits = pickedUpCredits;
			_gameResult.credits += Math.ceil((float)_gameResult.netXP / 20) + pickedUpCredits;

			if (_gameResult.win){
				
				// A first mission completion is recorded with its XP and credits, and the player
				// state is read again afterwards.
				if (_gameResult.mission && !_gameResult.tutorialAlreadyComplete){
					Provider.setTutorialComplete(MainActivityTestVersion.this, levelDef.ID, _gameResult.netXP, _gameResult.credits);
					
					objPlayerState = Provider.getPlayerState(this);
				}
				else
				{
					giefAchievement(getString(R.string.achievement_first_win));
				}
			}				
			
			// The rank comes from the stored rankID if present, otherwise it is computed from the
			// state before this game's gains.
			int prevRank = 0;
            if(objPlayerState.has("rankID")){
				prevRank = objPlayerState.getInt("rankID");	}
            else{
				prevRank = Provider.getPlayerRank(getApplicationContext(), objPlayerState).id;				
				
            }

			objPlayerState.put("wins", wins);
			objPlayerState.put("losses", Losses);
			objPlayerState.put("draws", draws);
			// The new totals are the values read at the start plus this game's net XP and credits.
			objPlayerState.put("xp", xp + _gameResult.netXP);
			objPlayerState.put("credits", credits + _gameResult.credits);
			
			int newRank = Provider.getPlayerRank(getApplicationContext(), objPlayerState).id;
			
			// log the XP and credits gained
			Provider.logAddPlayerXP(getApplicationContext(), _gameResult.netXP);
			Provider.logAddCredits(getApplicationContext(), _gameResult.credits + 0);
			
			// submit the XP leaderboard score, or keep it pending until connected
			if (getApiClient().isConnected()){
				Games.Leaderboards.submitScore(getApiClient(), getString(R.string.leaderboard_xp), objPlayerState.getInt("xp"));
			}
			else
				Provider.setPendingScore(getApplicationContext(), objPlayerState.getInt("xp"));
			
			Provider.savePlayerStateLocal(getApplicationContext(), objPlayerState);
			
			new Thread(new Runnable(){
				public void run() {
					// The ship stats, including the scaled XP and the counters changed above, are
					// uploaded on a background thread.
					Provider.submitStats2(getApplicationContext(), hmShips);
				}			
			}).start();
		} catch (JSONException e) {
			Provider.logError2(getApplicationContext(), e, "");
		}
        
	}
	
	@Override
	protected void updateLookText(){
		// During replays the look button text is left as it is. Touch modes that are not listed
		// also leave it unchanged.
		if (!blnReplay){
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
	}
    
    /**
     * Rebuilds the whole player status panel from the renderer's players each time it is called.
     * It is posted to the UI thread itself, so it can be called from any thread.
     */
    private void refreshPlayerStatus(){
    	runOnUiThread(new Runnable(){
			public void run() {
				try {
					
			        ivActiveShip.setImageResource(ShipDef.getIconResource(mGLView.getActiveShipDef().baseID));
			        txtActiveShipPower.setText(String.valueOf(mGLView.getActiveShipDef().getPower()));
			        // Rounded to one decimal place, e.g. 3.46 becomes 34.6, then 35, then 3.5.
			        txtActiveDefencePower.setText(String.valueOf((float)Math.round((mGLView.getActiveDefencePower() * 10)) / 10));
			        			        
			        Resources r = getResources();
			        DisplayMetrics metrics = r.getDisplayMetrics();
			        // Available width in dp. Example: 1280 px at density 2 gives 640 dp, minus 130
			        // leaves 510.
			        float maxWidth = (metrics.widthPixels / metrics.density) - ps_listPadding;
			        			        
			        ArrayList<GamePlayer> players = mGLView.getPlayers();
			        
			        	// Adapt player / health status panel to be equally distributed across available width space
					float widthPerEntry = (maxWidth - (players.size()*4)) / players.size();
			        float totHealth;
			        
			        llPlayerStatusParent.removeAllViews();
			        
			        // inflate player details
			        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        			        
					for (GamePlayer player : players){


						final View viPlayerStatusItem = vi.inflate(R.layout.player_status_item, null);
						
						final TextView txtPlayerName = (TextView)viPlayerStatusItem.findViewById(R.id.txtPlayerName);  
        				final TextView txtGameXP = (TextView)viPlayerStatusItem.findViewById(R.id.txtGameXP);
        				final TextView txtTotalHealth = (TextView)viPlayerStatusItem.findViewById(R.id.txtTotalHealthLabel);  

        				txtPlayerName.setTypeface(_face);
        				txtGameXP.setTypeface(_face);
				        
				        txtPlayerName.setSelected(true);																
				        txtPlayerName.setText(player.name);
																	
				        txtGameXP.setText(player.getGameXP() + " XP");
				        			        
						totHealth = 0.0F;
						// A player's health is the sum of its ships' energy.
						for (Ship ship : player.ships){
							totHealth += ship.getEnergy();
						}
						
				        final RelativeLayout llHealthParent = (RelativeLayout)viPlayerStatusItem.findViewById(R.id.llHealthParent); 
				        final LinearLayout llTotalHealth = (LinearLayout)viPlayerStatusItem.findViewById(R.id.llTotalHealth);
				        final LinearLayout llPlayerShipIcons = (LinearLayout)viPlayerStatusItem.findViewById(R.id.llPlayerShipIcons);
				        
				        for (int i=0; i<player.ships.size(); i++){
				        	ImageView ivShipIcon = new ImageView(MainActivityTestVersion.this);
				        	ivShipIcon.setImageResource(player.ships.get(i).getShipDef().getIconResource());
				        	
				        	// Each ship icon is 13 dp square.
				        	ivShipIcon.setLayoutParams(new LinearLayout.LayoutParams((int) (13f * metrics.density),
							         (int) (13f * metrics.density)));
				        	
				        	llPlayerShipIcons.addView(ivShipIcon);
				        }																		
				
				        txtTotalHealth.setText(String.valueOf((float)Math.round(totHealth * 10) / 10));
				        
						llHealthParent.setLayoutParams(new LinearLayout.LayoutParams((int) ((widthPerEntry) * metrics.density),
				         (int) (20f * metrics.density)));
				        
				        // size the health bar in proportion to the remaining energy
						llTotalHealth.setLayoutParams(new RelativeLayout.LayoutParams((int) ((widthPerEntry) * metrics.density * totHealth / player.getStartingEnergy()), RelativeLayout.LayoutParams.MATCH_PARENT));
				        															
						// The player name is drawn in the team colour at alpha 175, so it is
						// partly transparent.
						txtPlayerName.setTextColor(Color.argb(175, (int)(255*player.teamColour[0]), (int)(255*player.teamColour[1]), (int)(255*player.teamColour[2])));																															

						viPlayerStatusItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));						
				        
				        // The active player is highlighted by climbing the view tree from the
				        // health bar. This relies on the nesting in player_status_item, where it
				        // sits in a RelativeLayout inside two LinearLayouts.
				        if (player.getID() == mGLView.getActivePlayerID()){							            	
				        	((LinearLayout)((RelativeLayout)llTotalHealth.getParent()).getParent()).setBackgroundResource(R.drawable.ui_player_status_active_bg);
				        	((LinearLayout)((RelativeLayout)llTotalHealth.getParent()).getParent().getParent()).setBackgroundResource(R.drawable.ui_onscreen_box_small);
				        }
							
				        llPlayerStatusParent.addView(viPlayerStatusItem);
					}
						    	
				} catch (Exception e) {
					Provider.logError2(getApplicationContext(), e, "");
				}
    	}});

    }
    
	@Override
	protected void pauseMenuSurrender(){
		
		// missions use the default surrender handling
		if (levelDef._isMission){
			// Missions use the base surrender handling. Other games resume play first and then let
			// the renderer surrender.
			super.pauseMenuSurrender();
		}
		else
		{
    		mGLView.resumeGame();
    		mGLView.surrender();
		}
	}	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);            	
        return true;
    }
	
	private void closeShipDetails(){
		rlShipDetails.setVisibility(View.GONE);
	}	
    
 // region google play gaming service
    
    @Override
    public void onSignInSucceeded() {
    	// Sign-in must have succeeded before giefAchievement unlocks directly. Until then ids are
    	// queued.
    	_signedIn = true;    	
    }
    
    /**
     * Unlocks an achievement at once when signed in. If the unlock throws, or there is no sign-in
     * yet, the id is queued for submitPendingAchievements.
     */
    private void giefAchievement(String id){
		if (_signedIn){
			try{
				Games.Achievements.unlock(getApiClient(), id);
			} catch (Exception ex){
				Provider.logError2(this, ex, "Error unlocking achievement " + id + " (apparently signed in)");
				_pendingAchievements.add(id);
			}									
		}
		else
		{
			Provider.logError(this, "Not signed in when unlocking achievement " + id);
			_pendingAchievements.add(id);
		}
    }
    
    /*
     * Called when the turn is submitted; unlocks any achievements queued earlier.
     */
    private void submitPendingAchievements(){
    	// Each queued id is tried once. A failure is logged, and the list itself is left
    	// unchanged.
    	if (_signedIn){
			if (_pendingAchievements.size()>0){
				for (String id : _pendingAchievements){
					try{
						Games.Achievements.unlock(getApiClient(), id);
					} catch (Exception ex){
						Provider.logError2(this, ex, "Terminal error unlocking achievement " + id + " (apparently signed in)");
					}
				}
			}
		}
		else
		{
	        Provider.logError(this, "Was still not signed in to game services at end of turn");
		}
    }

    @Override
    public void onSignInFailed() {
    }
    
    @Override
    public void onTargetDestroyed() {
    }

    // endregion
    
    @Override
	public void onDetachedFromWindow() {
    	
    	// A turn in which a shot was fired but which has not finished is saved with its state and
    	// partial recording. onIntroFinished restores it through partialTurn the next time the
    	// game opens.
    	if (_shotFiredAtAll && !_submitOnPause){
    		// save the partly taken turn
        	String strSaveState = mGLView.getState().toString();
    		String strSavedReplayData = mGLView.getPartialReplayData();
        		
    		Provider.SavePartialTurn(mGLView.getGameID(), strSaveState, strSavedReplayData, MainActivityTestVersion.this);
    	}    	
        
		super.onDetachedFromWindow();
	}	
}
