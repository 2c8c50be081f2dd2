/*
 * Builds a compact player summary card inside a given parent view group from a player-state JSON
 * object fetched from Provider. The constructor loads that state once, and show() inflates the
 * layout, binds the widget fields, applies the shared font, fills in the current-rank figures and
 * wires the two rank buttons. Each button runs a two-step slide animation that swaps the card
 * between current values and next-rank targets while it is off-screen. Every populate and
 * animation method uses widget fields assigned in show(), so show() must run first, and refresh()
 * reloads the state and rebuilds the card.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.images.ImageManager;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

/* 
 * Shows only few details of player profile, without actual level progress bar.
 * 
 */
public class PlayerDetailsSmall {


	/* Private fields
	 * --------------------------------
	 */
	private View theView;
	private boolean firstRender = true;

	private Activity _context;
	private int _layoutResourceId;
	private ViewGroup _parentView;
	/**
	 * Snapshot of the player state; changes stored elsewhere appear only after refresh() reloads
	 * it.
	 */
	private JSONObject _playerState;
	/**
	 * Created once per card and used by populateCurrentRank to load the avatar from the player's
	 * icon URI.
	 */
	private ImageManager _im;


	/* UI components
	 * --------------------------------
	 */
	// Labels
	TextView txtXPLabel;
	TextView txtCreditsLabel;
	TextView txtWinsLabel;

	// Data
	TextView txtXP;
	TextView txtCredits;
	TextView txtWins;
	TextView txtPlayerName;
	TextView txtPlayerRank;
	/**
	 * Null when the inflated layout has no txtPlayerLevel view, so every use below checks for null
	 * first.
	 */
	TextView txtPlayerLevel;  //Optional
	ImageView ivPlayerIcon;
	Button btnNextRank;
	Button btnCurrentRank;


	/* Constructor
	 * ---------------------------
	 */
	public PlayerDetailsSmall(Activity context, ViewGroup parentView, int layoutResourceId) {
		this._context = context;
		this._layoutResourceId = layoutResourceId;
		this._parentView = parentView;
		// Read only here and in refresh(), so the populate methods never fetch fresh data
		// themselves.
		this._playerState = Provider.getPlayerState(context.getApplicationContext());
		_im = ImageManager.create(_context);

	}



	/* Update UI
	 * ---------------------------
	 */
	public void show(){

		// Clearing the parent first means a repeated show() call, such as the one from refresh(),
		// replaces the card instead of stacking a second copy.
		this._parentView.removeAllViews();
		// Inflated with attachToRoot false so the parent's layout params apply, but the view is
		// added only at the end, after it is fully populated.
		this.theView = this._context.getLayoutInflater().inflate(this._layoutResourceId, this._parentView, false);

		/* Initialize labels */
		this.txtXPLabel = (TextView) this.theView.findViewById(R.id.txtXPLabel);
		this.txtCreditsLabel = (TextView) this.theView.findViewById(R.id.txtCreditsLabel);
		this.txtWinsLabel = (TextView) this.theView.findViewById(R.id.txtWinsLabel);

		/* Initialize data */
		this.txtXP = (TextView)this.theView.findViewById(R.id.txtXP);
		this.txtCredits = (TextView)this.theView.findViewById(R.id.txtCredits);
		this.txtWins = (TextView) this.theView.findViewById(R.id.txtWins);
		this.ivPlayerIcon = (ImageView)this.theView.findViewById(R.id.ivPlayerIcon);
		this.txtPlayerName = (TextView)this.theView.findViewById(R.id.txtPlayerName);
		this.txtPlayerRank = (TextView)this.theView.findViewById(R.id.txtPlayerRank);
		this.btnNextRank = (Button)this.theView.findViewById(R.id.btnNextRank);
		this.btnCurrentRank = (Button)this.theView.findViewById(R.id.btnCurrentRank);
		// findViewById returns null here for layouts without this view, which is the case the null
		// checks below handle.
		this.txtPlayerLevel = (TextView)this.theView.findViewById(R.id.txtPlayerLevel);
		
		
		/* Apply custom font */
		this.txtXPLabel.setTypeface( Provider.getFont(this._context.getApplicationContext()));
		this.txtCreditsLabel.setTypeface( Provider.getFont(this._context.getApplicationContext()));
		this.txtWinsLabel.setTypeface(Provider.getFont(this._context.getApplicationContext()));
		this.txtXP.setTypeface( Provider.getFont(this._context.getApplicationContext()));
		this.txtCredits.setTypeface( Provider.getFont(this._context.getApplicationContext()));
		this.txtWins.setTypeface(Provider.getFont(this._context.getApplicationContext()));
		this.txtPlayerName.setTypeface(Provider.getFont(this._context.getApplicationContext()));
		this.txtPlayerRank.setTypeface(Provider.getFont(this._context.getApplicationContext()));
		if (this.txtPlayerLevel != null){
			this.txtPlayerLevel.setTypeface(Provider.getFont(this._context.getApplicationContext()));
		}


		/* Prepare the layout */

		this.txtPlayerName.setSelected(true);
		this.txtPlayerRank.setSelected(true);

		/* Render the layout first with current rank */
		populateCurrentRank();

		/* Event: NextRank button click */
		this.btnNextRank.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				/* Make sound */
				Provider.playInterfaceSound(_context, R.raw.interface_next);
				// The sound plays immediately, while the content swap happens only after the first
				// slide finishes.
				showNextRank();			
			}
		});

		/* Event: CurrentRank button click */
		this.btnCurrentRank.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				/* Make sound */
				Provider.playInterfaceSound(_context, R.raw.interface_previous);
				showCurrentRank();
			}
		});

		/* Show new layout */
		this._parentView.addView(this.theView);

	}


	/* Animate from Next to Current rank
	 * ---------------------------------
	 */
	private void showCurrentRank(){

		// Slides the card right by one parent width, so with a 400 px parent it moves from 0 to
		// 400 px over 600 ms. It then re-enters from -400 px back to 0, which is the mirror of
		// showNextRank.
		TranslateAnimation slide = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(600);
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Contents and buttons change only once the card is off-screen, so the user never sees
			// the values switch.
			@Override
			public void onAnimationEnd(Animation animation) {
				/* Manipulate the buttons */
				btnCurrentRank.setVisibility(View.GONE);
				// Only one of the two buttons is visible at a time; here the card returns to the
				// current view, so the next-rank button comes back.
				btnNextRank.setVisibility(View.VISIBLE);

				/* Set new values */
				populateCurrentRank();

				/* Apply sliding animation */
				TranslateAnimation slide2 = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
				slide2.setDuration(600);
				slide2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						/* Make noise */
						Provider.playInterfaceSound(_context, R.raw.interface_text_pop_in);

					}

				});

				// The pop sound plays only when this second slide ends, so the full transition
				// takes about 1200 ms.
				theView.startAnimation(slide2);

			}

		});

		theView.startAnimation(slide);

	}


	/**
	 * Fills the card with current values and shows "0" for missing xp or wins. The XP and wins
	 * colours are reset to the value colour because populateNextRank may have switched them to the
	 * warning colour.
	 */
	private void populateCurrentRank(){
		try {

			/* Player name & avatar */
			final String googleUserID = Provider.getGoogleUserID(this._context);
			// The avatar click handler and tag are set only when a Google user id is available, so
			// without one the icon has no click action.
			if (googleUserID != null){

				this.ivPlayerIcon.setTag(googleUserID);							
				this.ivPlayerIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Open player's page in Google+
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/u/0/" + googleUserID +"/"));
						// Opens the profile URL built from the user id in whatever app handles
						// ACTION_VIEW.
						_context.startActivity(intent);	
					}
				});

			}			
			// getString throws when callSign is absent. The catch below then leaves the name view
			// with its previous text.
			this.txtPlayerName.setText( this._playerState.getString("callSign"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


		/* Load icon */
		if ( Provider.getPlayerIconUri(this._context) == null){
			// Falls back to the bundled default picture when Provider has no icon URI.
			this.ivPlayerIcon.setImageResource(R.drawable.profile_default);
		}else{			
			_im.loadImage( this.ivPlayerIcon, Provider.getPlayerIconUri(this._context));
		}
		this.ivPlayerIcon.setVisibility(View.VISIBLE);	 

		//Get player state data and display them
		try {
			// has() avoids a missing-key exception, but getInt still throws for a non-numeric
			// value. That skips every field after it, down to the catch.
			if ( this._playerState.has("xp"))
				this.txtXP.setText(String.valueOf(this._playerState.getInt("xp")));
			else
				this.txtXP.setText("0");
			// Restores the normal colour in case the next-rank view had marked XP as short.
			this.txtXP.setTextColor(this._context.getResources().getColor(R.color.screen_text_value));

			//Credits
			if ( this._playerState.has("credits"))
				this.txtCredits.setText( this._context.getString(R.string.credit_currency) +  String.valueOf(this._playerState.getInt("credits")));
			else
				this.txtCredits.setText( this._context.getString(R.string.credit_currency) + "0");		
			
			//Wins
			if ( this._playerState.has("wins"))
				this.txtWins.setText(String.valueOf(this._playerState.getInt("wins")));
			else
				this.txtWins.setText("0");		
			this.txtWins.setTextColor(this._context.getResources().getColor(R.color.screen_text_value));

			//Rank & Level
			Provider.Rank rank = Provider.getPlayerRank(this._context, this._playerState);			
			// The rank title and level come from Provider's mapping of the player state to a rank.
			this.txtPlayerRank.setText(rank.name);
			
			if (this.txtPlayerLevel != null){
				this.txtPlayerLevel.setText(String.valueOf(rank.level));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}	

	/* Animate two ranks. From current to next.
	 * ---------------------------------
	 */
	private void showNextRank(){

		// Slides the card left by one parent width, then brings it back in from the right (1.0 to
		// 0), the opposite direction of showCurrentRank.
		TranslateAnimation slide = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		slide.setDuration(600);
		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				/* Manipulate the buttons */
				btnCurrentRank.setVisibility(View.VISIBLE);
				// Swapping visibility means the only control left leads back to the current rank.
				btnNextRank.setVisibility(View.GONE);

				/* Set new value */
				populateNextRank();

				/* Apply sliding animation */
				TranslateAnimation slide2 = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
						TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
				slide2.setDuration(600);
				slide2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						/* Make noise */
						Provider.playInterfaceSound(_context, R.raw.interface_text_pop_in);
					}

				});

				theView.startAnimation(slide2);
			}

		});

		theView.startAnimation(slide);
	}

	/**
	 * Shows progress toward the next rank as "current/required" pairs. The warning colour marks
	 * any shortfall: 150 xp against a 200 requirement reads "150/200" in warning colour. At 250 xp
	 * the colour is left untouched, so it keeps the value colour set by populateCurrentRank.
	 */
	private void populateNextRank(){

		// Replaces the call sign with the next-rank label. populateCurrentRank restores the name
		// when the card returns.
		this.txtPlayerName.setText( this._context.getString(R.string.next_rank));
		Provider.Rank rank = Provider.getNextPlayerRank(this._context, this._playerState);

		try {
			
			if ( this._playerState.has("xp")){
				this.txtXP.setText( String.valueOf(this._playerState.getInt("xp")) + "/" + String.valueOf(rank.xp));
				//If more XP is required to achieve the next rank, alert the player
				if (this._playerState.getInt("xp") < rank.xp){
					this.txtXP.setTextColor(this._context.getResources().getColor(R.color.screen_text_warn));					 
				}
			}
			else{
				// Without any xp the required amount is not shown, and the value is always flagged
				// as short.
				this.txtXP.setText("0");
				this.txtXP.setTextColor(this._context.getResources().getColor(R.color.screen_text_warn));
			}

				
			//Credits
			if ( this._playerState.has("credits"))
				this.txtCredits.setText( this._context.getString(R.string.credit_currency) +  String.valueOf(this._playerState.getInt("credits")));
			else
				this.txtCredits.setText( this._context.getString(R.string.credit_currency) + "0");		

			//Wins
			if ( this._playerState.has("wins")){
				this.txtWins.setText( String.valueOf(this._playerState.getInt("wins")) + "/" + String.valueOf(rank.wins));
				// For example, 3 wins against a requirement of 5 shows "3/5" in the warning
				// colour.
				if (this._playerState.getInt("wins") < rank.wins){
					this.txtWins.setTextColor(this._context.getResources().getColor(R.color.screen_text_warn));					 
				}

			}
			else{
				this.txtWins.setText("0");
				this.txtWins.setTextColor(this._context.getResources().getColor(R.color.screen_text_warn));
			}


			//Rank & Level
			this.txtPlayerRank.setText(rank.name);

			if (this.txtPlayerLevel != null){
				this.txtPlayerLevel.setText(String.valueOf(rank.level));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Rebuilds the card from freshly loaded state, so a card showing the next rank returns to the
	 * current-rank view with its buttons as laid out.
	 */
	public void refresh() {
		this._playerState = Provider.getPlayerState(this._context.getApplicationContext());
		this.show();
	}

}
