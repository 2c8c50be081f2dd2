/*
 * Shows the player's stats screen with two panels: a stats table filled from a JSON object, and a
 * leaderboard centred on the player and loaded from Google Play Games. On each resume, showStats
 * opens a progress dialog and starts a worker thread that fetches the stats through Provider. The
 * worker stores them in the stats field and signals the dataLoaded handler, which closes the
 * dialog and fills the views on the main thread. The leaderboard loads only after sign-in, first
 * from onSignInSucceeded and then from the span buttons, each of which sets lbSpan before calling
 * showLeaderboard.
 */
package fenvetix.postero;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

/**
 * The base class supplies isSignedIn, getApiClient and the sign-in callbacks that this activity
 * overrides below.
 */
public class PlayerStatsActivity extends BaseGameActivity {
	
	/*
	 * Leaderboard Span (default value)
	 */
	private String lbSpan = "alltime";
	
	/*
	 * Google G+ User ID
	 */
	private String googleUserID;
	
	/*
	 * Google Play Achievements
	 */
	private final Integer REQUEST_ACHIEVEMENTS = 1;
	
	/*
	 * Stats Views
	 */
	private ScrollView svStats;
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
	private ImageView ivPlayerIcon;
	private TextView txtRank;
	private TextView txtPlayerName;
	private TextView txtXP;
	private TextView txtCredits;
	/*
	 * Buttons
	 */
	private Button btnPlay;
	private Button btnPort;
	private Button btnAllTime;
	private Button btnWeek;
	private Button btnDay;
	private Button btnCommunity;
	private Button btnViewStats;
	private Button btnViewLeaderboard;
	private Button btnViewAchievements;
	
	// Leaderboard
	private RelativeLayout rlLeaderboard;
	/**
	 * Hidden while a leaderboard request is pending, and made visible again by the result callback
	 * once its adapter is set.
	 */
	private ListView lvLeaderboard;
	/*
	 * Progress Dialog
	 */
	private ProgressDialog pd;
	/*
	 * JSON Player Stats reference
	 */
	private JSONObject stats;

	/*
	 * Forced refresh
	 */
	private boolean forceRefresh;
	
   @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// This must run before super.onCreate, because the base activity builds its Games API
    	// client from the requested clients during that call.
    	setRequestedClients(BaseGameActivity.CLIENT_GAMES);
        super.onCreate(savedInstanceState);
        MyApplication.hideSystemUI(this);// hide status bar and virtual nav keys
        setContentView(R.layout.activity_player_stats);

        // Assign views
        Button btnRefresh = (Button) findViewById(R.id.btnRefresh);
        rlLeaderboard = (RelativeLayout) findViewById(R.id.rlLeaderboard);
        lvLeaderboard = (ListView) findViewById(R.id.lvLeaderboard);
        svStats = (ScrollView) findViewById(R.id.svStats);
        txtCaps = (TextView) findViewById(R.id.txtCaps);
        txtWins = (TextView) findViewById(R.id.txtWins);
        txtLosses = (TextView) findViewById(R.id.txtLosses);
        txtDraws = (TextView) findViewById(R.id.txtDraws);
        txtShipsDestroyed = (TextView) findViewById(R.id.txtShipsDestroyed);
        txtShipsLost = (TextView) findViewById(R.id.txtShipsLost);
        txtHits = (TextView) findViewById(R.id.txtHits);
        txtShots = (TextView) findViewById(R.id.txtShots);
        txtAccuracy = (TextView) findViewById(R.id.txtAccuracy);
        txtDamageTaken = (TextView) findViewById(R.id.txtDamageTaken);
        txtDamageDealt = (TextView) findViewById(R.id.txtDamageDealt);
        txtPowerUps = (TextView) findViewById(R.id.txtPowerUps);
        ivPlayerIcon = (ImageView) findViewById(R.id.ivPlayerIcon);
        txtRank = (TextView) findViewById(R.id.txtRank);
        txtPlayerName = (TextView) findViewById(R.id.txtPlayerName);
        txtXP = (TextView) findViewById(R.id.txtXP);
        txtCredits = (TextView) findViewById(R.id.txtCredits);
        // Buttons
        btnPlay = (Button) findViewById(R.id.btnPlay);
        btnPort = (Button) findViewById(R.id.btnPort);
        btnAllTime = (Button) findViewById(R.id.btnAllTime);
        btnWeek = (Button) findViewById(R.id.btnWeek);
        btnDay = (Button) findViewById(R.id.btnDay);
        btnCommunity = (Button) findViewById(R.id.btnCommunity);
        btnViewStats = (Button) findViewById(R.id.btnViewStats);
        btnViewLeaderboard = (Button) findViewById(R.id.btnViewLeaderboard);
        btnViewAchievements = (Button) findViewById(R.id.btnViewAchievements);
       
        btnViewStats.setOnClickListener(new OnClickListener(){

        	@Override
        	public void onClick(View view) {
        		Intent intent = new Intent(PlayerStatsActivity.this,Stats.class);
        		PlayerStatsActivity.this.startActivity(intent);
        	}
        	
        });
        
        
        // Only swaps which panel is visible; the list's content comes from showLeaderboard, so
        // before sign-in it is still empty.
        btnViewLeaderboard.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				rlLeaderboard.setVisibility(ImageView.VISIBLE);
				svStats.setVisibility(ImageView.GONE);
			}
        	
        });
        
        btnViewAchievements.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// show achievements, which need a signed-in player
				if (isSignedIn())
					startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), REQUEST_ACHIEVEMENTS);
			}
        	
        });

        btnCommunity.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PlayerStatsActivity.this,Community.class);
				PlayerStatsActivity.this.startActivity(intent);
			}
        	
        });
        // The flag is set before showStats so the worker thread passes true to
        // Provider.getPlayerStats; the worker clears it afterwards.
        btnRefresh.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				forceRefresh = true;
				showStats();
			}
        	
        });
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing copy of the target activity in the task is
        // brought forward and the activities above it are closed, instead of a new copy being
        // stacked.
        btnPlay.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PlayerStatsActivity.this,MultiplayerGamesActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PlayerStatsActivity.this.startActivity(intent);
			}
        	
        });
        btnPort.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PlayerStatsActivity.this,SpacePort.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PlayerStatsActivity.this.startActivity(intent);
			}
        	
        });
        
        // Each span button stores its key and reloads at once; showLeaderboard turns the key into
        // a Play Games time span.
        btnAllTime.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				lbSpan = "alltime";
				showLeaderboard();
			}
        	
        });
        
        btnWeek.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				lbSpan = "week";
				showLeaderboard();
			}
        	
        });
        
        btnDay.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				lbSpan = "day";
				showLeaderboard();
			}

        	
        });
        
        // Plays a short sound when the table's pop-in layout animation ends; this relies on the
        // layout defining a layout animation for tlStats.
        TableLayout tlStats = (TableLayout) findViewById(R.id.tlStats);
        tlStats.getLayoutAnimation().getAnimation().setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// Animation over
				Provider.playInterfaceSound(PlayerStatsActivity.this,R.raw.interface_text_pop_in_mini);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
        	
        });

    }
    @Override
    protected void onResume(){
    	 super.onResume();
 		// Runs on every return to the foreground, for example after coming back from Stats or
 		// Community, so the table is reloaded each time.
 		showStats();
    }
    /**
     * Returns early when not signed in. Otherwise it hides the list, requests the player-centred
     * public XP scores for the chosen span, and rebuilds the list in the callback.
     */
    private void showLeaderboard(){
    	// Before sign-in there is no player to centre on; onSignInSucceeded shows the span picked.
    	if (!isSignedIn())
    		return;
    	lvLeaderboard.setVisibility(ListView.GONE);
    	
    	// All-time is the fallback, so any lbSpan value other than "week" or "day" loads the
    	// all-time board.
    	int span = LeaderboardVariant.TIME_SPAN_ALL_TIME;
    	if(lbSpan.equals("alltime"))
    		span = LeaderboardVariant.TIME_SPAN_ALL_TIME;
    	if(lbSpan.equals("week"))
    		span = LeaderboardVariant.TIME_SPAN_WEEKLY;
    	if(lbSpan.equals("day"))
    		span = LeaderboardVariant.TIME_SPAN_DAILY;
    		
    	// The last argument asks for at most 25 entries around the player's own position.
    	PendingResult<Leaderboards.LoadScoresResult> result = Games.Leaderboards.loadPlayerCenteredScores(getApiClient(), getString(R.string.leaderboard_xp), span, LeaderboardVariant.COLLECTION_PUBLIC, 25);
    	result.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {

			@Override
			public void onResult(Leaderboards.LoadScoresResult lbResult) {
				ArrayList<Score> scores = new ArrayList<Score>();
 				// When the status is not OK, the list stays empty, and an empty board is still
 				// shown below.
 				if(lbResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK){
 					LeaderboardScoreBuffer lsb = lbResult.getScores();
 					for(int i=0;i<lsb.getCount();i++){
 						// Name, score and rank are the display strings Play Games has already
 						// formatted; nothing is computed here.
 						LeaderboardScore acheivedScore = lbResult.getScores().get(i);
 		                Score score = new Score();
 		                score.Name = acheivedScore.getScoreHolderDisplayName();
 		                score.Score = acheivedScore.getDisplayScore();
 		                score.Rank = acheivedScore.getDisplayRank();
 		                scores.add(score);
 					}
 					// Closes the buffer so the data it holds is released once the entries have
 					// been copied into Score objects.
 					lsb.close();
 				}
 				
 				LeaderboardAdapter adapter = new LeaderboardAdapter(PlayerStatsActivity.this,R.layout.leaderboard_item,scores);
 				// The list's animation listener is set again on every load, so only one sound
 				// listener is attached at a time.
 				lvLeaderboard.getLayoutAnimation().getAnimation().setAnimationListener(new AnimationListener() {

		    			@Override
		    			public void onAnimationEnd(Animation animation) {
		    				// Animation over
		    				Provider.playInterfaceSound(PlayerStatsActivity.this,R.raw.interface_text_pop_in_mini);
		    			}

		    			@Override
		    			public void onAnimationRepeat(Animation animation) {
		    				
		    			}

		    			@Override
		    			public void onAnimationStart(Animation animation) {
		    			}
		        	
		        });
 				
 		        lvLeaderboard.setAdapter(adapter);
 		        lvLeaderboard.setVisibility(ListView.VISIBLE);
			}
    		
    	});
    }
    
    /**
     * Every call opens a new progress dialog and starts a new thread, and only dataLoaded
     * dismisses the dialog.
     */
    private void showStats(){
    	pd = ProgressDialog.show(PlayerStatsActivity.this, "Loading", "Loading Data", true);
    	
        Thread thread = new Thread(new Runnable(){
        	@Override
        	public void run(){
        		// Runs off the main thread; the result is only read in dataLoaded after the
        		// message below is handled.
        		stats = Provider.getPlayerStats(PlayerStatsActivity.this, forceRefresh);
        		// Cleared after the fetch, so one press of Refresh forces exactly one reload and
        		// later resumes do not.
        		forceRefresh = false;
        		// The message content is unused; sending it moves the view updates onto the main
        		// thread, where the handler was created.
        		dataLoaded.sendEmptyMessage(0);// send message back to ui
        	}
        });
        thread.start();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player_stats, menu);
        return true;
    }

	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the main
	 * looper and may touch views.
	 */
	private Handler dataLoaded = new Handler(){
        @Override
        public void handleMessage(Message msg) {

        	pd.dismiss();
        	
        	// When the fetch returns null, only the dialog closes and every view keeps its
        	// previous text.
        	if(stats != null){
        		
        		try {
        			googleUserID = Provider.getGoogleUserID(PlayerStatsActivity.this);

            		// The profile link is only attached when a Google user ID is known; otherwise
            		// the icon has no click action.
            		if(googleUserID != null){        			
            			ivPlayerIcon.setTag(googleUserID);
	            		ivPlayerIcon.setOnClickListener(new OnClickListener(){
	
									@Override
									public void onClick(View v) {
										Intent viewIntent =
									            new Intent("android.intent.action.VIEW",
									            Uri.parse("https://plus.google.com/u/0/"+ googleUserID + "/"));
										
										startActivity(viewIntent);
									}
	            			
	            		});
            		}

					// Rank and call sign share one try block, so an exception from getPlayerRank
					// leaves the player name unset.
					txtRank.setText((Provider.getPlayerRank(PlayerStatsActivity.this, stats)).name);
	        		txtPlayerName.setText(stats.getString("callSign"));
				} catch (JSONException e2) {
					e2.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
        		
        		// Falls back to the bundled default image when no icon URI is available, and
        		// otherwise has ImageManager load it into the view.
        		if(Provider.getPlayerIconUri(PlayerStatsActivity.this) == null){
        			ivPlayerIcon.setImageResource(R.drawable.profile_default);
        		}
        		else {
        			ImageManager im = ImageManager.create(PlayerStatsActivity.this);
        			im.loadImage(ivPlayerIcon, Provider.getPlayerIconUri(PlayerStatsActivity.this));
        		}
        		try {
        			// XP and credits show "0" when their keys are absent, while the keys in the
        			// next block are all required.
        			if(stats.has("xp"))
        				txtXP.setText(String.valueOf(stats.getInt("xp")));
        			else
        				txtXP.setText("0");
        			if(stats.has("credits"))
        				txtCredits.setText(String.valueOf(stats.getInt("credits")));
        			else
        				txtCredits.setText("0");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
        		try {
        			// getInt throws JSONException on the first missing key, and every view after
        			// it keeps its old text.
        			txtCaps.setText(String.valueOf(stats.getInt("caps")));
        			float winRate = 0;
					// Win rate is a percentage: 7 wins in 9 caps gives 700 / 9 = 77.78, then
					// round(777.8) / 10 gives "7 (77.8%)"; zero caps gives 0 rather than dividing
					// by zero.
					winRate = stats.getInt("caps") > 0 ? (((float)stats.getInt("wins") * 100) / (float)stats.getInt("caps")) : 0;
					txtWins.setText(String.valueOf(stats.getInt("wins")) + " (" + String.valueOf(Math.round(winRate * 10) / 10f) + "%)");
					txtLosses.setText(String.valueOf(stats.getInt("losses")));
					txtDraws.setText(String.valueOf(stats.getInt("draws")));
					txtShipsDestroyed.setText(String.valueOf(stats.getInt("shipsDestroyed")));
					txtShipsLost.setText(String.valueOf(stats.getInt("timesDestroyed")));
					txtHits.setText(String.valueOf(stats.getInt("hits")));
					txtShots.setText(String.valueOf(stats.getInt("shots")));
					// Zero shots shows "-" instead of dividing by zero; 3 hits in 8 shots gives
					// 0.375 × 1000 = 375, then 375 / 10 gives "37.5%".
					if(stats.getInt("shots") > 0){
						float accuracy = (float)stats.getInt("hits") / (float)stats.getInt("shots");
						txtAccuracy.setText(String.valueOf(Math.round(accuracy * 1000) / 10f) + "%");
					} else{
						txtAccuracy.setText("-");
					}
					// Damage values are rounded to one decimal place: 12.345 × 10 = 123.45 rounds
					// to 123, which gives 12.3.
					txtDamageTaken.setText(String.valueOf(Math.round(stats.getDouble("damageTaken")*10)/10f));
					txtDamageDealt.setText(String.valueOf(Math.round(stats.getDouble("damageDealt")*10)/10f));
					txtPowerUps.setText(String.valueOf(stats.getInt("powerUps")));
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        	
        }
	};
	
	/**
	 * Left empty, so after a failed sign-in the leaderboard is never loaded and the stats panel
	 * still works.
	 */
	@Override
	public void onSignInFailed() {
		
	}

	@Override
	public void onSignInSucceeded() {
		// This is the first point at which showLeaderboard passes its sign-in check, so the board
		// for the current lbSpan loads here.
		showLeaderboard();
	}
	/**
	 * Plain holder of display strings passed to LeaderboardAdapter; its package-private fields are
	 * meant to be read directly by code in the same package.
	 */
	public class Score{
		String Name;
		String Score;
		String Rank;
	}
}
