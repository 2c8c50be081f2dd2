/*
 * Fetches the latest turn of a multiplayer game on a worker thread and then either launches the
 * game screen with it or closes. onCreate builds the turn URL from the intent's gameID, the player
 * ID and whether a level definition is saved locally. downloadTurn stores the JSON in jTurnData
 * and posts to MyHandler. On the main thread, MyHandler reads the data back through getTurnData
 * and decides from nextPlayerID and youDead whether this player acts now.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

public class HandleTurnActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Provider.loadInterfaceSounds(this);
		
		MyApplication.hideSystemUI(this);
		
		// Created before any download starts so the worker thread always has a handler to post to.
		// jTurnData is still null at this point; handleMessage later reads the data back from the
		// activity.
		turnDownloadedHandler = new MyHandler(this, jTurnData, turnPlayer);

		//download turn data for current logged in player
		if (getIntent().getBooleanExtra("downloadTurn", false)){
			
			gameID = getIntent().getIntExtra("gameID", 0);
			// With downloadTurn false or a gameID of 0, no download runs and no hand-off happens.
			if (gameID > 0){
				
				// The [playerid] placeholder in the URL resource is replaced with the local player
				// ID, and the gameID is appended directly after it.
				turnDataURL = "http://" + Provider.getSettings(this).serverIP + "/" + getString(R.string.get_turn_url).replace("[playerid]", String.valueOf(Provider.getPlayerID(this))) + gameID;
				
				//check if level def is saved locally
				String levelDef = Provider.getSavedLevelDef(this, gameID);
				
				// When a level definition is saved locally, the server is asked to leave the level
				// out. The handler then falls back to the saved copy.
				if (levelDef != null){
					turnDataURL += "&incLevel=false";
				} else {
					turnDataURL += "&incLevel=true";
				}
				
				// Read before downloadTurn so the worker thread passes the right value to the
				// handler.
				turnPlayer = getIntent().getStringExtra("turnPlayer");
				
				downloadTurn();
				
			}
			
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Provider.playMenuMusic(getApplicationContext());
	}
	
	int gameID;
	String turnPlayer;
	JSONObject jTurnData;
	String turnDataURL;
	private MyHandler turnDownloadedHandler;
	
	private void downloadTurn(){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				// This blocking download runs off the main thread. The field is then read back by
				// the handler through getTurnData.
				jTurnData = Provider.downloadJSON(turnDataURL);
				
				turnDownloadedHandler.setData(jTurnData, turnPlayer);
				turnDownloadedHandler.sendEmptyMessage(0);
				
			}
			
		}).start();
		
	}
	
	public JSONObject getTurnData(){
		return jTurnData;
	}

	private static class MyHandler extends Handler {
		
	    /**
	     * Holds the activity only weakly, so a message still queued does not keep a closed
	     * activity alive.
	     */
	    private final WeakReference<HandleTurnActivity> mContext; 
	    private JSONObject _turnData;
	    private String _turnPlayer;
	    
	    MyHandler(HandleTurnActivity context, JSONObject turnData, String turnPlayer) {
	        mContext = new WeakReference<HandleTurnActivity>(context);
	        _turnData = turnData;
	        _turnPlayer = turnPlayer;
	    }
	    
	    public void setData(JSONObject turnData, String turnPlayer){
	    	_turnData = turnData;
	    	_turnPlayer = turnPlayer;
	    }

	    @Override
	    public void handleMessage(Message msg) {
	      super.handleMessage(msg);
	      
	      // Overwrites whatever setData stored with the activity's current turn data.
	      _turnData = mContext.get().getTurnData();
	      
			try {
				Intent intent = new Intent(mContext.get(), MainActivityTestVersion.class);
				
				// The game screen opens only when this player is dead, no valid next player is
				// set, or the next player is this player. Example: nextPlayerID 5 with local ID 5
				// launches the game, while 8 with local ID 5 just closes.
				if (_turnData.optBoolean("youDead", false) || !_turnData.has("nextPlayerID") || (_turnData.getInt("nextPlayerID") <= 0) || (_turnData.getInt("nextPlayerID") == Provider.getPlayerID(mContext.get()))){
					
					// A non-null gameState means the turn is replayed from saved state; otherwise
					// the game starts from a plain level definition.
					if (_turnData.has("gameState") && !_turnData.isNull("gameState")){
						intent.putExtra("fromState", true);
						intent.putExtra("levelState", _turnData.has("levelState") ? _turnData.getString("levelState") : Provider.getSavedLevelDef(mContext.get(), mContext.get().gameID));
						intent.putExtra("gameState", _turnData.getString("gameState"));
						intent.putExtra("finalState", _turnData.getString("finalState"));
						intent.putExtra("turnPlayer", _turnPlayer);
					} else {
						intent.putExtra("levelDef", _turnData.has("levelState") ? _turnData.getString("levelState") : Provider.getSavedLevelDef(mContext.get(), mContext.get().gameID));
					}
					
			    	if (_turnData.has("arrPlayers")){
				    	Provider.setReplayData(_turnData.getString("arrPlayers"));
				    	// The players are handed over through Provider.setReplayData rather than
				    	// in the intent, and this marker value signals that.
				    	intent.putExtra("multiplayers", "getStatic");
			    	}

			    	intent.putExtra("multiplayer", true);
			    	intent.putExtra("gameID", _turnData.getInt("gameID"));
			    	
			    	// Once sharedMapID is present, the player ID and caption must be there too, or
			    	// the JSONException path closes the screen.
			    	if (_turnData.has("sharedMapID")){
				    	intent.putExtra("sharedMapID", _turnData.getInt("sharedMapID"));
				    	intent.putExtra("sharedMapPlayerID", _turnData.getInt("sharedMapPlayerID"));
				    	intent.putExtra("sharedMapCaption", _turnData.getString("sharedMapCaption"));
			    	}

					mContext.get().startActivity(intent);
					mContext.get().finish();
					
				} else {
					
					mContext.get().finish();
					
				}

			} catch (JSONException e) {
				// Any missing or mistyped field closes the screen instead of launching.
				e.printStackTrace();
				mContext.get().finish();
			}

	    }
	}

}
