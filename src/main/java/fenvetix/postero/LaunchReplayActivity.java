/*
 * Fetches a replay by ID on a worker thread, then on the main thread parses its level, stores its
 * states and replay data through Provider and opens ViewReplayActivity before finishing itself. An
 * ID of zero or less closes the activity at once.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;

public class LaunchReplayActivity extends Activity {

	JSONObject _replay;
	/* replayID from web */
	private int replayID;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * the worker sets _replay before sending the message.
	 */
	private Handler dataLoaded = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			//Завершение загрузки данных
			try {
				//разбор уровня
				XmlPullParser xpp = null;
				try {
					xpp = XmlPullParserFactory.newInstance().newPullParser();
					// The level definition arrives as an XML string inside the replay JSON.
					xpp.setInput(new StringReader(_replay.getString("levelDef")));
				} catch (XmlPullParserException e1) {			
					Provider.logError2(getApplicationContext(), e1, "");
				}
				// Parsed first because SaveLastGameState takes the Level object.
				Level level = new Level(xpp, getApplicationContext());
				
				Provider.SaveLastGameState(
						_replay.getString("initialState"), level,
						getApplicationContext());
				Provider.SaveLastReplay(getApplicationContext(), _replay.getString("replayData"));
				Provider.SaveFinalGameState(_replay.getString("finalState"), getApplicationContext());
				Provider.setReplayData(_replay.getString("ships"));
				
				/* launch Single player replay view */
				Intent intent = new Intent(getApplicationContext(),ViewReplayActivity.class);
				intent.putExtra("replayLastMove", true);
				intent.putExtra("multiplayers", "getStatic");
				intent.putExtra("replayID", replayID);
				// A replay without a rating passes 0.
				intent.putExtra("userRating", _replay.optInt("userRating", 0));
				intent.putExtra("replayPlayerID", _replay.optInt("playerID"));
				startActivity(intent);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.hideSystemUI(this);
		
		// A missing extra defaults to 0, which the check below treats as invalid.
		replayID = getIntent().getIntExtra("replayID", 0);
		if(replayID > 0)
		{
			//обработка ответа от сервера
			new Thread(new Runnable() {
						
						@Override
						public void run() {
							boolean myReplay = getIntent().getBooleanExtra("myReplay", false);
							_replay = Provider.getReplay(LaunchReplayActivity.this, replayID, myReplay);
							// For the player's own replay the ID is zeroed both in the JSON and in
							// the field, so the intent then carries 0.
							if(myReplay)
								try {
									_replay.put("replayID", 0);
									replayID = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							dataLoaded.sendEmptyMessage(0);
						}
					}).start();
		}
		else finish();
	}

}
