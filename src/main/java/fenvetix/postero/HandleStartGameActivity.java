/*
 * Shows a game's players and fleet before play starts, then hands off to the game screen or the
 * turn screen. refreshGameDeets fetches the game on a worker thread and posts to one of the
 * main-thread handlers. invalidNotification closes the screen. dataLoaded builds the player rows
 * and the fleet viewer. When the ships have loaded, shipsLoadedHandler spins a die to the first
 * player and then posts gameReady, which announces that player and shows the start button. A click
 * fades the list, zooms the fleet view and, after a delay, posts startGameHandler. gameDeets,
 * _numPlayers and firstPlayerIndex are written in one step and read in the later ones.
 */
package fenvetix.postero;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.images.ImageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.ImageDownloader;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Provider;

public class HandleStartGameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.hideSystemUI(this);
		
		Provider.loadInterfaceSounds(this);
		
		setContentView(R.layout.activity_handle_start_game);
		
		btnStartGame = (Button) findViewById(R.id.btnStartGame);
		txtGameDeets = (TextView) findViewById(R.id.txtGameDeets);
		llFleetViewerParent = (LinearLayout) findViewById(R.id.llFleetViewerParent);
		lvPlayerList = (RelativeLayout) findViewById(R.id.lvPlayerList);
		rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
		
		// getExtras() must be non-null here, and a missing gameID reads as 0.
		gameID = getIntent().getExtras().getInt("gameID");
		startImmediately = getIntent().getExtras().getBoolean("startImmediately", false);
		_newGame = getIntent().getExtras().getBoolean("newGame", false);
		
		// When the extra is absent, _turnPlayer stays null and is passed on as null to the turn
		// screen.
		if (getIntent().getExtras().containsKey("turnPlayer"))
			_turnPlayer = getIntent().getExtras().getString("turnPlayer");
		
		// Stays disabled until dataLoaded has created fleets, so the click handler's call to
		// fleets.setStartGame cannot reach a null viewer.
		btnStartGame.setEnabled(false);

		btnStartGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				btnStartGame.setVisibility(View.GONE);
				
				//fade out players list
				Animation animation = new AlphaAnimation(1.0f, 0.0f);
				// With fill-after the list stays invisible once the 1.5 s fade ends, instead of
				// snapping back.
				animation.setDuration(1500);
				animation.setFillAfter(true);
				
				lvPlayerList.startAnimation(animation);
				
				//zoom out to reveal universe
				fleets.setStartGame();
				
				//play startgame fly by
				new Thread(new Runnable(){
					@Override
					public void run() {
						try {
							// Gives the 1.5 s fade and the fleet zoom time to play before the
							// fly-by sound and the hand-off.
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						Provider.playInterfaceSound(HandleStartGameActivity.this, R.raw.interface_startgame_ship_flyby);
						
						// Runs on the worker thread, so the hand-off is posted to the main-thread
						// handler rather than done here.
						startGameHandler.sendEmptyMessage(0);
					}
				}).start();

				// The launch sound plays right away on the click; the fly-by sound follows about 4
				// s later on the worker thread.
				Provider.playInterfaceSound(HandleStartGameActivity.this, R.raw.interface_launch_button);
			}
			
		});
		
		btnStartGame.setTypeface(Provider.getFont(getApplicationContext()));
		
		//load game details
		refreshGameDeets();
		
	}
	
	/**
	 * A notification reuses this screen (CLEAR_TOP | SINGLE_TOP) and hands over its game here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent() calls see the new extras;
		// startImmediately keeps its earlier value.
		setIntent(intent);
		gameID = intent.getExtras().getInt("gameID");
		_newGame = intent.getExtras().getBoolean("newGame", false);
		// Unlike onCreate, this reads turnPlayer unconditionally, so a missing extra sets it to
		// null.
		_turnPlayer = intent.getExtras().getString("turnPlayer");
		refreshGameDeets();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Provider.playMenuMusic(getApplicationContext());
	}
	
	private void refreshGameDeets(){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Runs off the main thread; the result is only read by handlers after one of the
				// messages below is posted.
				gameDeets = Provider.getGame(HandleStartGameActivity.this, gameID, true);
				
				// A currentPlayer of 0 passes this check, as does the local player's own ID.
				// Example: currentPlayer 7 with local ID 3 closes the screen.
				if (gameDeets.optInt("currentPlayer") != Provider.getPlayerID(getApplicationContext()) && gameDeets.optInt("currentPlayer") != 0){
					
					invalidNotification.sendEmptyMessage(0);
					
				} else if (_newGame && (gameDeets.optInt("statusID") != 4)){
					
					invalidNotification.sendEmptyMessage(0);
					
				} else {
					
					dataLoaded.sendEmptyMessage(0);
					
					// Both handlers share the main looper's queue, so dataLoaded runs before
					// startGameHandler when both are posted here.
					if (startImmediately)
						startGameHandler.sendEmptyMessage(0);
					
				}
			}
			
		}).start();
		
	}
	
	private boolean _newGame = false;
	/**
	 * Set in dataLoaded from the players array and read by shipsLoadedHandler to pick the die
	 * angle.
	 */
	private int _numPlayers;
	/**
	 * Index of the first player in the players array, matching the order of the rows laid out in
	 * dataLoaded.
	 */
	private int firstPlayerIndex;
	private String _turnPlayer;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.handle_start_game, menu);
		return true;
	}
	
	private Button btnStartGame;
	private TextView txtGameDeets;
	private LinearLayout llFleetViewerParent;
	private RelativeLayout lvPlayerList;
	private RelativeLayout rlRoot;
	
	private int gameID;
	private boolean startImmediately;
	private JSONObject gameDeets;
	private FleetsViewerGL fleets;
	private JSONObject firstPlayer;
	
	private ImageView ivSelector;
	private ImageView ivSelectorBG;
	private ImageView ivRotator;
	private int selectorDrawable;
	/**
	 * Converted to pixels in shipsLoadedHandler for the die's width and height.
	 */
	private final int SELECTOR_SIZE_DP = 180;
	
	/**
	 * Field handlers built with the no-argument constructor bind to the looper of the thread that
	 * creates the activity, which is the main thread, so their code may touch views.
	 */
	private Handler invalidNotification = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
	};
	
	private Handler dataLoaded = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			
			ImageManager imgMan = ImageManager.create(HandleStartGameActivity.this);
			
			float screenWidth = metrics.widthPixels;
			float screenHeight = metrics.heightPixels;
			
			// Cleared so a refresh from onNewIntent cannot keep the previous game's first player
			// when no ID matches.
			firstPlayer = null;
			
			try {
				int firstPlayerID = gameDeets.getInt("firstPlayer");
				
				JSONArray players;
				players = gameDeets.getJSONArray("players");
				
				int acceptedPlayers = 0;
				
				for (int i = 0; i < players.length(); i++){
					
					JSONObject player;
					player = players.getJSONObject(i);
					
					// isNull is true for a missing key as well as JSON null, so both count as not
					// accepted.
					if (!player.isNull("accepted")){
						if (player.getBoolean("accepted")){
							acceptedPlayers++;
						}
					}

				}
				
				// Example: "Game 12: 3 players (2 accepted)".
				txtGameDeets.setText("Game " + String.valueOf(gameID) + ": " + String.valueOf(players.length()) + " players (" + String.valueOf(acceptedPlayers) + " accepted)");
				
				// Clears the rows from any earlier load so a refresh does not stack duplicates.
				lvPlayerList.removeAllViews();
				
				StartGamePlayerAdapter lvAdapter = new StartGamePlayerAdapter(HandleStartGameActivity.this, R.layout.item_accepted_player, players, false, screenWidth, screenHeight);
				
				_numPlayers = players.length();
				
				for (int i = 0; i < _numPlayers; i++){

					View v;
					v = lvAdapter.getView(i, null, lvPlayerList);

					LinearLayout llDeets = (LinearLayout) v.findViewById(R.id.llPlayerDeets);
					ImageView imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
					
					RelativeLayout.LayoutParams paramsDeets = (RelativeLayout.LayoutParams) llDeets.getLayoutParams();
					RelativeLayout.LayoutParams paramsPic = (RelativeLayout.LayoutParams) imgProfile.getLayoutParams();
					
					// With 2 players both rows put the picture on the right; with 4 players rows 0
					// and 3 do; every other case, including all 3-player rows, puts it on the
					// left.
					if ((_numPlayers == 2 && i == 0) || (_numPlayers == 2 && i < 2) || (_numPlayers == 4 && (i == 0 || i == 3))) {
						paramsPic.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						paramsDeets.addRule(RelativeLayout.LEFT_OF, R.id.imgProfile);
						llDeets.setGravity(Gravity.RIGHT);
					} else {
						paramsPic.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						paramsDeets.addRule(RelativeLayout.RIGHT_OF, R.id.imgProfile);
						llDeets.setGravity(Gravity.LEFT);
					}
					
					lvPlayerList.addView(v);
					
					JSONObject player;
					player = players.getJSONObject(i);
					
					try
					{
						ImageDownloader imgDown = new ImageDownloader(imgProfile);
						imgDown.execute(new String[] { "http://" + Provider.getSettings(HandleStartGameActivity.this).serverIP + player.getString("profileImage") });
					} catch (Exception ex){
						ex.printStackTrace();
					}
					
					// If no id matches firstPlayer, firstPlayer stays null and gameReady skips
					// the announcement.
					if (player.getInt("id") == firstPlayerID) {
						firstPlayer = player;
						// Kept together with firstPlayer so the die angle and the toast refer to
						// the same player.
						firstPlayerIndex = i;
					}
					
				}

				// The viewer is created once; later loads only swap its players, so the
				// ships-loaded handler is registered only on the first load.
				if (fleets == null) {
					
					OptionsDef options = Provider.getOptions(HandleStartGameActivity.this);
					fleets = new FleetsViewerGL(HandleStartGameActivity.this, options);
					fleets.setPlayers(players);
					
					llFleetViewerParent.addView(fleets);
					
					//create rotation selector overlay
					fleets.setShipsLoadedHandler(shipsLoadedHandler);
					
				} else {
					
					fleets.setPlayers(players);
					
				}
				
				// Reached only when every JSON read above succeeded; on a JSONException the button
				// stays disabled.
				btnStartGame.setEnabled(true);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
		}
	};
	
	private Handler shipsLoadedHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			// Property animators such as ObjectAnimator exist only from API 11, so older devices
			// skip the die and go straight to gameReady.
			if (Build.VERSION.SDK_INT >= 11){

				if (_numPlayers == 2){

					selectorDrawable = R.drawable.ui_rotation_selector_2p;
					
				} else {

					selectorDrawable = R.drawable.ui_rotation_selector_3p;
					
				}

				float degrees = 0;
				
				if (_numPlayers == 2){
					
					// Example: with 2 players, index 0 gives 0 degrees and index 1 gives 1 * 180 =
					// 180.
					degrees = firstPlayerIndex * (360 / _numPlayers);
					
				} else if (_numPlayers == 3) {
					
					// For 3 and 4 players the angles are fixed per index. Any other player count
					// leaves degrees at 0.
					if (firstPlayerIndex == 0)
						degrees = 30;
					else if (firstPlayerIndex == 1)
						degrees = 270;
					else if (firstPlayerIndex == 2)
						degrees = 150;
					
				} else if (_numPlayers == 4){
					
					if (firstPlayerIndex == 0)
						degrees = 45;
					else if (firstPlayerIndex == 1)
						degrees = 315;
					else if (firstPlayerIndex == 2)
						degrees = 135;
					else if (firstPlayerIndex == 3)
						degrees = 225;
					
				}
				
				// Example: 180 dp at a density of 2.0 gives 360 px; the int cast drops any
				// fraction.
				float pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SELECTOR_SIZE_DP, getResources().getDisplayMetrics());
				RelativeLayout.LayoutParams lpRotator = new RelativeLayout.LayoutParams((int) pixelSize, (int) pixelSize);
				lpRotator.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				ivRotator = new ImageView(HandleStartGameActivity.this);
				ivRotator.setImageResource(R.drawable.ui_rotation_die);
				ivRotator.setLayoutParams(lpRotator);
				
				rlRoot.addView(ivRotator);

				// Decelerates from -1720 degrees to the target over 3 s. Example: a target of 180
				// spins through 1900 degrees.
				ObjectAnimator oaDice = ObjectAnimator.ofFloat(ivRotator, "rotation", -1720f, degrees);
				oaDice.setInterpolator(new DecelerateInterpolator());
				oaDice.setDuration(3000);
				AnimatorSet aset = new AnimatorSet();
				aset.play(oaDice);
				aset.start();

				oaDice.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						rlRoot.removeView(ivSelectorBG);
						rlRoot.removeView(ivSelector);
						
						rlRoot.removeView(ivRotator);
						
						// Posted only after the die is removed, so the toast and button appear
						// over a clear view.
						gameReady.sendEmptyMessage(0);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				});
			} else {
				
				gameReady.sendEmptyMessage(0);
				
			}
			
		}
		
	};
	
	private Handler gameReady = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			//announce who starts the game
			try {
				// Null when no player's id matched firstPlayer; in that case only the button is
				// shown.
				if (firstPlayer != null)
					PosteroToast.ShowToast(HandleStartGameActivity.this, firstPlayer.getString("name") + " to go first.", 1, rlRoot);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//show START GAME button
			btnStartGame.setVisibility(View.VISIBLE);
		}
	};
	
	private Handler startGameHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A new game that the local player does not open just closes the screen. A missing
			// firstPlayer reads as 0.
			if (_newGame && gameDeets.optInt("firstPlayer", 0) != Provider.getPlayerID(HandleStartGameActivity.this)){

				finish();
				
			} else if (_newGame) {
				
				// The first player of a new game launches it with the level definition and the
				// full players array as a JSON string.
				Intent intent = new Intent(HandleStartGameActivity.this, MainActivityTestVersion.class);
				
				try {
					String levelDef = gameDeets.getString("levelDef");
					JSONArray accepted = gameDeets.getJSONArray("players");

					intent.putExtra("levelDef", levelDef);
					intent.putExtra("gameID", gameID);
					intent.putExtra("multiplayer", true);

					intent.putExtra("multiplayers", accepted.toString());

					startActivity(intent);
					finish();

				} catch (JSONException e) {
					// On a missing levelDef or players field nothing is launched, and this screen
					// stays open.
					e.printStackTrace();
				}
				
			} else {
				
				// An existing game hands off to the turn screen, and the downloadTurn flag makes
				// it fetch the turn.
				Intent intent = new Intent(HandleStartGameActivity.this, HandleTurnActivity.class);
				intent.putExtra("turnPlayer", _turnPlayer);
				intent.putExtra("gameID", gameID);
				intent.putExtra("downloadTurn", true);
				
				startActivity(intent);
				finish();

			}
		}
	};
	
}
