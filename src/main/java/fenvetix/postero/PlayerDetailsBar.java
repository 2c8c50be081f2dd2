/*
 * Builds a bar of player details (icon, call sign, XP, credits and rank level) inside a given
 * parent view. The constructor caches the player state JSON from Provider. show clears the parent,
 * inflates the layout, finds and styles its views, fills them through populateCurrentRank and then
 * attaches the result. refresh reloads the state and calls show again, so each call rebuilds the
 * bar from scratch.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.images.ImageManager;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

public class PlayerDetailsBar {
	private View theView;
	private JSONObject _playerState;
	ImageView ivPlayerIcon;
	TextView txtPlayerName;
	TextView txtPlayerLevel;
	TextView txtXP;
	TextView txtXPLabel;
	TextView txtCredits;

	private Activity _context;
	private int _layoutResourceId;
	private ViewGroup _parentView;

	
	private ImageManager _im;
	
	private boolean firstRender = true;
	
	public PlayerDetailsBar(Activity context, ViewGroup parent, int layoutResourceId) {
		this._context = context;
		this._layoutResourceId = layoutResourceId;
		this._parentView = parent;
		// Read once here; later changes to the stored state appear only after refresh.
		this._playerState = Provider.getPlayerState(context.getApplicationContext());
		_im = ImageManager.create(_context);
	}
	
	
	/**
	 * Inflates the player details layout into the parent view.
	 */
	public void show() {
			// Clearing first makes repeated show calls replace the bar instead of stacking copies.
			this._parentView.removeAllViews();
			
			// get the layout inflater
			LayoutInflater inflater = _context.getLayoutInflater();
			
			// Not attached yet, so layout params come from the parent while the views are filled
			// before the addView at the end.
			theView = inflater.inflate(this._layoutResourceId, this._parentView, false); //only inflate subviews of the given parent
			this.txtXPLabel = (TextView)theView.findViewById(R.id.txtXPLabel);
			this.txtXP = (TextView)theView.findViewById(R.id.txtXP);
			this.txtCredits = (TextView)theView.findViewById(R.id.txtCredits);
			
			this.ivPlayerIcon = (ImageView)theView.findViewById(R.id.ivPlayerIcon);
			this.txtPlayerName = (TextView)theView.findViewById(R.id.txtPlayerName);
			this.txtPlayerLevel = (TextView)theView.findViewById(R.id.txtPlayerLevel);
	
			// Set fonts
			this.txtXPLabel.setTypeface(Provider.getFont(this._context.getApplicationContext()));
			
			this.txtXP.setTypeface(Provider.getFont(this._context.getApplicationContext()));
			this.txtCredits.setTypeface(Provider.getFont(this._context.getApplicationContext()));
			this.txtPlayerName.setTypeface(Provider.getFont(this._context.getApplicationContext()));
			// The level view is null-checked here and in populateCurrentRank, so a layout without
			// txtPlayerLevel still works.
			if (this.txtPlayerLevel!=null) this.txtPlayerLevel.setTypeface(Provider.getFont(this._context.getApplicationContext()));
			
			// Animate the player name scroll
			txtPlayerName.setSelected(true);
			
			populateCurrentRank();
			
			this._parentView.addView(theView);
	}
	
	
	private void populateCurrentRank() {
		try {
			// Player name.
			String googleUserID = Provider.getGoogleUserID(_context);
			if (googleUserID!=null) {
				// The icon gets a click handler only when a user id exists; the handler opens a
				// profile URL built from that id with ACTION_VIEW.
				this.ivPlayerIcon.setTag(googleUserID);
				ivPlayerIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Open the player's Google+ page.
						String plusUrl = "https://plus.google.com/u/0/" + googleUserID + "/";
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(plusUrl));
						_context.startActivity(intent);
					}
				});
			}
			// A missing callSign throws JSONException, which is caught and leaves the name text as
			// inflated.
			this.txtPlayerName.setText(this._playerState.getString("callSign"));
		} catch (JSONException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
		// Player icon
		if (Provider.getPlayerIconUri(_context)==null) {
			this.ivPlayerIcon.setImageResource(R.drawable.profile_default);
		} else {
			_im.loadImage(ivPlayerIcon, Provider.getPlayerIconUri(_context));
		}
		this.ivPlayerIcon.setVisibility(View.VISIBLE);
	
		// XP & credits
		try {
			// Absent xp or credits keys show 0; a present but non-integer value throws and skips
			// the rest of this block, including the rank.
			if (this._playerState.has("xp")) this.txtXP.setText(String.valueOf(this._playerState.getInt("xp"))); else this.txtXP.setText("0");
			txtXP.setTextColor(_context.getResources().getColor(R.color.screen_text_value));
			if (this._playerState.has("credits")) this.txtCredits.setText(String.valueOf(this._playerState.getInt("credits"))); else this.txtCredits.setText("0");
			Provider.Rank theRank = Provider.getPlayerRank(_context, this._playerState);
			if (this.txtPlayerLevel!=null) this.txtPlayerLevel.setText(String.valueOf(theRank.level));
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	
	/**
	 * Reloads the player state from the provider and redraws the bar.
	 */
	public void refresh() {
		// Reloads before show so the rebuilt bar reflects the latest saved state.
		this._playerState = Provider.getPlayerState(this._context.getApplicationContext());
		this.show();
	}
	
	
	
	
	
}
