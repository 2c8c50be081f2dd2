/*
 * Builds the community screen. It shows the player's rank, call sign, XP, credits and achievement
 * count, plus a rotating panel of stat snippets, and links to other screens and outside pages.
 * onCreate wires the views and listeners, then calls showStats. showStats starts two worker
 * threads: one fetches the player stats, the other fetches the snippet list, and each posts back
 * to its own Handler that fills the views on the UI thread. The snippet animation listeners share
 * _snippets and _lastChild to take a 3D ship viewer out of the outgoing snippet and put one into
 * the incoming snippet. A successful games sign-in loads the achievements to fill the count.
 */
package fenvetix.postero;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.example.games.basegameutils.BaseGameActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

/**
 * Activity that hosts the community dashboard; the replay-fragment callback it implements does
 * nothing.
 */
public class Community extends BaseGameActivity implements ReplaysFragment.OnFragmentInteractionListener
{
	private TextView  txtRank;
	private TextView  txtPlayerName;
	private TextView  txtXP;
	private TextView  txtCredits;
	private TextView  txtAchievementsCount;
	private ImageView ivPlayerIcon;

	private ImageButton btnForum;
	private ImageButton btnTwitter;
	private ImageButton btnInstagram;
	private ImageButton btnDiscord;

	// Snippet animations: 1 is from right, 2 is from left
	private ViewFlipper vfSnippetParent;
	/**
	 * Two in/out animation pairs that the out-animation listeners swap after every transition, so
	 * the snippet slides alternate direction.
	 */
	private Animation   anim_in1,anim_out1,anim_in2,anim_out2;
	private boolean     _anims1 = true;
	private int _animsEnded = 0;

	/**
	 * Progress dialog shown while the player stats load; only the dataLoaded handler dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Player stats written by the worker thread in showStats and read by dataLoaded once it is
	 * notified; null means nothing could be loaded.
	 */
	private JSONObject stats;
	private boolean forceRefresh;

	/**
	 * Ship viewer currently attached to a ship snippet; the animation listeners replace it with a
	 * new instance before it is added again.
	 */
	private ShipViewerGL            _shipViewer;

	private final Integer      REQUEST_ACHIEVEMENTS = 1;

	/**
	 * Snippet list from the provider; index i matches the i-th child of vfSnippetParent, because
	 * snippetsLoaded adds one child per entry in order.
	 */
	private JSONArray _snippets;

	/**
	 * Description of the achievement with the newest update timestamp, set in onSignInSucceeded.
	 */
	private String _latestAchievement = null;

	private String googleUserID;

	/**
	 * Hides the system UI again each time the window regains focus, because a dialog or another
	 * app can bring the bars back.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		MyApplication.hideSystemUI(this);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		MyApplication.hideSystemUI(this);

		setContentView( R.layout.activity_community );

		ivPlayerIcon = (ImageView) findViewById(R.id.ivPlayerIcon);
		txtRank = (TextView) findViewById(R.id.txtRank);
		txtPlayerName = (TextView) findViewById(R.id.txtPlayerName);
		txtXP = (TextView) findViewById(R.id.txtXP);
		txtCredits = (TextView) findViewById(R.id.txtCredits);
		btnForum = (ImageButton) findViewById(R.id.btnForum);
		btnTwitter = (ImageButton) findViewById(R.id.btnTwitter);
		btnInstagram = (ImageButton) findViewById(R.id.btnInstagram);
		btnDiscord = (ImageButton) findViewById(R.id.btnDiscord);
		txtAchievementsCount = (TextView) findViewById(R.id.txtAchievementsCount);

		vfSnippetParent = (ViewFlipper) findViewById(R.id.vfSnippetParent);

		TextView label1 = (TextView) findViewById(R.id.label1);
		TextView label2 = (TextView) findViewById(R.id.label2);
		TextView label3 = (TextView) findViewById(R.id.label3);
		TextView label4 = (TextView) findViewById(R.id.label4);
		TextView label5 = (TextView) findViewById(R.id.label5);

		Button btnPort = (Button) findViewById(R.id.btnPort);
		Button btnStats = (Button) findViewById(R.id.btnStats);
		Button btnPlay = (Button) findViewById(R.id.btnPlay);

		// Marks the stats tab as the selected one in the tab strip.
		btnStats.setSelected( true );

		btnPort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_tab);
				Intent intent = new Intent( Community.this, SpacePort.class );
				// CLEAR_TOP reuses an existing SpacePort instance in the task instead of stacking
				// a new copy on top of this screen.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity(intent);
			}
		});

		btnPlay.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_tab);
				Intent intent = new Intent( Community.this, MultiplayerGamesActivity.class );
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
			}
		});

		btnForum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_general_button);

				// Opens the forum link from string resources in whatever app handles ACTION_VIEW
				// for it; the other social buttons work the same way with their own URLs.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData( Uri.parse(getString(R.string.forum_url)) );
				startActivity(i);
			}
		});

		btnTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_general_button);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData( Uri.parse(getString(R.string.twitter_url)) );
				startActivity(i);
			}
		});

		btnInstagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_general_button);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData( Uri.parse(getString(R.string.instagram_url)) );
				startActivity(i);
			}
		});

		btnDiscord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_general_button);

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData( Uri.parse(getString(R.string.discord_url)) );
				startActivity(i);
			}
		});

		LinearLayout btnViewAchievements = (LinearLayout) findViewById( R.id.btnViewAchievements );
		btnViewAchievements.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_general_button);
				// Opens the Play Games achievements UI through the API client, so it needs a
				// signed-in client.
				startActivityForResult( Games.Achievements.getAchievementsIntent(getApiClient()), REQUEST_ACHIEVEMENTS );
			}
		} );

		LinearLayout btnReplays = (LinearLayout) findViewById( R.id.btnReplays );
		btnReplays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_general_button);
				Intent intent = new Intent( Community.this, CommunityReplays.class );
				startActivity( intent );
			}
		});

		LinearLayout btnStatsLeaderboards = (LinearLayout) findViewById( R.id.btnStatsLeaderboards );
		btnStatsLeaderboards.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_general_button);
				Intent intent = new Intent( Community.this, Stats.class );
				startActivity( intent );
			}
		});

		// Applies the shared game font to every text view and tab button.
		Typeface font = Provider.getFont(getApplicationContext());
		txtRank.setTypeface(font);
		txtPlayerName.setTypeface(font);
		txtXP.setTypeface(font);
		txtCredits.setTypeface(font);
		txtAchievementsCount.setTypeface(font);

		label1.setTypeface(font);
		label2.setTypeface(font);
		label3.setTypeface(font);
		label4.setTypeface(font);
		label5.setTypeface(font);
		btnPort.setTypeface(font);
		btnStats.setTypeface(font);
		btnPlay.setTypeface(font);

		anim_in1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		anim_out1 = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);

		anim_in2 = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		anim_out2 = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);

		// The flipper advances every 7000 ms once it is flipping.
		vfSnippetParent.setFlipInterval( 7000 );

		// Creates a first viewer; the animation listeners replace it before any ship is shown.
		_shipViewer = new ShipViewerGL(this, Provider.getOptions(this));

		// Plays a pop-in sound when a snippet finishes sliding in from either side.
		anim_in1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_text_pop_in_large);
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		anim_in2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_text_pop_in_large);
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// Out-animation 1 runs together with in-animation 1; its listener moves the ship viewer
		// between snippets and then switches the flipper to pair 2.
		anim_out1.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_panel_hidden);

				Log.d("Community", "Anim start, Last child: " + String.valueOf(_lastChild));
				// hide ship
				if (_lastChild >= 0) {
					// _lastChild starts at -1, so the first transition skips this step because no
					// snippet has shown a ship yet.
					try {
						// Only snippets of the three ship types hold a viewer, so only their image
						// container is emptied.
						JSONObject child = _snippets.getJSONObject(_lastChild);
						final String t = child.getString("type");
						if (t.equals("topshipmonth") || t.equals("topshipweek") || t.equals("mostdestroyedmonth")) {
							Log.d("Community", "child is ship");
							((LinearLayout)vfSnippetParent.getChildAt(_lastChild).findViewById(R.id.llImageContainer)).removeAllViews();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// By the time the out-animation ends, the flipper already reports the incoming
				// child as displayed.
				int current = vfSnippetParent.getDisplayedChild();
				Log.d("Community", "Anim end, current child: " + String.valueOf(current));

				// check if child is ship
				try {
					final JSONObject child = _snippets.getJSONObject(current);
					final String t = child.getString("type");
					if (t.equals("topshipmonth") || t.equals("topshipweek") || t.equals("mostdestroyedmonth")) {
						Log.d("Community", "child is ship");
						// Builds a new viewer for each ship snippet so the one just removed from
						// the old container is not reused.
						_shipViewer = new ShipViewerGL(Community.this, Provider.getOptions(Community.this));
						_shipViewer.setShip(ShipDef.fromPlayerShip(child), false);
						((LinearLayout)vfSnippetParent.getCurrentView().findViewById(R.id.llImageContainer)).addView( _shipViewer );
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Records the shown index so the next out-animation knows which container to
				// empty.
				_lastChild = current;
				// Switches to pair 2, so the next flip slides in from the left and out upward.
				vfSnippetParent.setInAnimation(anim_in2);
				vfSnippetParent.setOutAnimation(anim_out2);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Mirror of the pair-1 listener. Here the new viewer is created when the old ship is
		// removed, and onAnimationEnd only sets its ship.
		anim_out2.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Provider.playInterfaceSound(Community.this, R.raw.interface_panel_hidden);

				Log.d("Community", "Anim start, Last child: " + String.valueOf(_lastChild));
				// hide ship
				if (_lastChild >= 0) {
					try {
						JSONObject child = _snippets.getJSONObject(_lastChild);
						final String t = child.getString("type");
						if (t.equals("topshipmonth") || t.equals("topshipweek") || t.equals("mostdestroyedmonth")) {
							Log.d("Community", "child is ship");
							// The replacement viewer is created here; onAnimationEnd below relies
							// on it being a fresh, unattached instance.
							_shipViewer = new ShipViewerGL(Community.this, Provider.getOptions(Community.this));
							((LinearLayout)vfSnippetParent.getChildAt(_lastChild).findViewById(R.id.llImageContainer)).removeAllViews();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int current = vfSnippetParent.getDisplayedChild();
				Log.d("Community", "Anim end, current child: " + String.valueOf(current));

				// check if child is ship
				try {
					final JSONObject child = _snippets.getJSONObject(current);
					final String t = child.getString("type");
					if (t.equals("topshipmonth") || t.equals("topshipweek") || t.equals("mostdestroyedmonth")) {
						Log.d("Community", "child is ship");
						// Loads the current snippet's ship into the viewer made at animation
						// start; for a non-ship previous snippet, this is the viewer left by an
						// earlier step.
						_shipViewer.setShip(ShipDef.fromPlayerShip(child), false);
						((LinearLayout)vfSnippetParent.getCurrentView().findViewById(R.id.llImageContainer)).addView( _shipViewer );
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				_lastChild = current;
				// Returns to pair 1, so the slides keep alternating direction on each flip.
				vfSnippetParent.setInAnimation(anim_in1);
				vfSnippetParent.setOutAnimation(anim_out1);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		// The first flip uses pair 1.
		vfSnippetParent.setInAnimation(anim_in1);
		vfSnippetParent.setOutAnimation(anim_out1);

		showStats();
	}

	/**
	 * Index of the snippet shown after the last completed transition; -1 until the first one
	 * completes.
	 */
	private int _lastChild = -1;

	/**
	 * Shows a blocking progress dialog, then loads stats and snippets on two separate threads. The
	 * two results can arrive in either order because each thread notifies its own handler.
	 */
	private void showStats() {
		pd = ProgressDialog.show(this, "Loading", "Loading Data", true);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// forceRefresh is read and cleared on the worker thread; the provider decides
				// whether to use cached stats.
				stats = Provider.getPlayerStats( Community.this, forceRefresh );
				forceRefresh = false;
				dataLoaded.sendEmptyMessage( 0 );
			}
		});
		t.start();

		Thread snippetsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				_snippets = Provider.getSnippetStats( Community.this );
				snippetsLoaded.sendEmptyMessage( 0 );
			}
		});
		snippetsThread.start();
	}

	/**
	 * Handler created with the activity, so its messages run on the UI thread and can safely add
	 * views to the flipper.
	 */
	private Handler snippetsLoaded = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			if ( _snippets != null ) {
				Context ctx = Community.this;
				// Sizes each snippet from the flipper's current height: for a 200 px height it
				// passes 360 (200 × 1.8) and 200. If the flipper has not been laid out yet, both
				// sizes are 0.
				final SnippetStatsAdapter adapter = new SnippetStatsAdapter( ctx, _snippets, R.layout.item_snippet_stat, (int)(vfSnippetParent.getHeight()*1.8f), vfSnippetParent.getHeight() );
				// Adds one view per snippet in list order, which keeps flipper child indexes
				// aligned with _snippets indexes.
				for ( int i = 0; i < _snippets.length(); i++ ) {
					vfSnippetParent.addView(adapter.getView(i, null, vfSnippetParent));
				}
			}
		}
	};

	/**
	 * Fills the player header on the UI thread once the stats thread finishes; the dialog is
	 * dismissed first even if stats is null.
	 */
	private Handler dataLoaded = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			pd.dismiss();

			if ( stats != null ) {
				try {

					// With a Google user id, the icon becomes clickable and opens that user's
					// profile page built from the id; without one, the icon has no click action.
					googleUserID = Provider.getGoogleUserID(Community.this);
					if (googleUserID != null) {
						ivPlayerIcon.setTag(googleUserID);
						ivPlayerIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Provider.playInterfaceSound(Community.this, R.raw.interface_general_button);
								Intent intent = new Intent( Intent.ACTION_VIEW,Uri.parse("https://plus.google.com/u/0/" + googleUserID + "/"));
								startActivity(intent);
							}
						});

					}

					// Rank and call sign share one try, so a failure in the rank lookup also
					// leaves the call sign unset.
					txtRank.setText( Provider.getPlayerRank(Community.this, stats).name );
					txtPlayerName.setText( stats.getString("callSign") );
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Uses the default profile drawable when the provider has no icon URI; otherwise
				// the Play services ImageManager loads it into the view.
				if ( Provider.getPlayerIconUri(Community.this) == null ) {
					ivPlayerIcon.setImageResource( R.drawable.profile_default );
				} else {

					ImageManager im = ImageManager.create(Community.this);
					im.loadImage(ivPlayerIcon, Provider.getPlayerIconUri(Community.this));
				}

				// A missing xp or credits key shows "0". A non-numeric value throws, and if xp
				// fails that way, credits is skipped as well.
				try {
					if(stats.has("xp")) {
						txtXP.setText( String.valueOf(stats.getInt("xp")) );
					} else {
						txtXP.setText("0");
					}
					if(stats.has("credits")) {
						txtCredits.setText( String.valueOf(stats.getInt("credits")) );
					} else {
						txtCredits.setText("0");
					}
				} catch ( JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * After sign-in, loads achievements without forcing a reload and shows earned/total, for
	 * example 3 unlocked of 10 gives "3/10".
	 */
	@Override
	public void onSignInSucceeded()
	{
		PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(getApiClient(),false);
		result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
			@Override
			public void onResult(Achievements.LoadAchievementsResult achievementsResult) {
				long last_updated_achievement = 0;
				int total_count = 0;
				int earned_count = 0;
				AchievementBuffer ab = achievementsResult.getAchievements();
				try {
					// Every buffer entry counts toward the total; only entries in STATE_UNLOCKED
					// count as earned.
					for ( int i = 0; i < ab.getCount(); i++ ) {
						total_count += 1;
						if ( ab.get(i).getState() == Achievement.STATE_UNLOCKED ) {
							earned_count += 1;
						}

						// A strict greater-than keeps the first entry among equal timestamps; if
						// no timestamp is above 0, _latestAchievement is left unchanged.
						if ( ab.get(i).getLastUpdatedTimestamp() > last_updated_achievement ) {
							last_updated_achievement = ab.get(i).getLastUpdatedTimestamp();
							_latestAchievement = ab.get(i).getDescription();
						}
					}

					txtAchievementsCount.setText( String.valueOf(earned_count) + "/" + String.valueOf(total_count) );
				} finally {
					// Closed and released in finally so the buffer is freed even if reading an
					// entry throws.
					ab.close();
					ab.release();
				}
			}
		});
	}

	/**
	 * Sign-in failure leaves the achievement count as it is in the layout.
	 */
	@Override
	public void onSignInFailed()
	{

	}

	@Override
	public void onFragmentInteraction(String id) {
		;
	}
}
