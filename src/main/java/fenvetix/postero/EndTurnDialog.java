/*
 * Builds an end-of-turn panel inside the activity's own layout rather than as a system dialog.
 * Callers set a title, a message or custom view and optional button listeners, then call show().
 * show() inflates the layout, hides every part left unset, staggers the XP pop-ins and slides the
 * panel into the root view. The positive button slides the panel out and, once that animation
 * ends, calls the caller's listener and detaches the panel. The setReplaySaved, setMapSaved and
 * setMessageAdded methods restyle buttons that show() looked up, so show() must run first.
 */
package fenvetix.postero;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenvetix.postero.provider.Provider;

public class EndTurnDialog {

	private String _title;
	
	private String _message;
	
	private View _customView;
	
	private String _positiveText;
	
	private View.OnClickListener _addMessageListener;
	
	private View.OnClickListener _saveReplayListener;
	
	private View.OnClickListener _saveMapListener;
	
	private View.OnClickListener _positiveListener;
	
	private ViewGroup _rootView;
	
	Button btnSaveMap;
	
	Button btnAddMessage;
	
	Button btnSaveReplay;
	
	private Typeface _face;
	
	/**
	 * Panel attached by show(); positiveClick animates it out, removes it from the root and sets
	 * this back to null.
	 */
	private View _visibleDialog;
	
	private Activity _ctx;
	
	/**
	 * Any layout given through setLayoutResource must contain every view ID that show() looks up,
	 * because each found view gets a typeface without a null check.
	 */
	private int _layoutResourceID = R.layout.postero_end_turn_dialog;
	
	private int _totalXP;
	
	private int _turnXP;
	
	/**
	 * The XP values are only written into the panel when show() runs; there is no setter to change
	 * them afterwards.
	 */
	public EndTurnDialog(Activity ctx, ViewGroup rootView, int totalXP, int turnXP) {
		_ctx = ctx;
		_rootView = rootView;
		_totalXP = totalXP;
		_turnXP = turnXP;
		
		_face = Provider.getFont(ctx);
	}
	
	public void setLayoutResource(int resID) {
		_layoutResourceID = resID;
	}
	
	public void setMessage(String message) {
		_message = message;
	}
	
	public void setTitle(String title) {
		_title = title;
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		_positiveText = text;
		_positiveListener = listener;
	}
	
	public void setAddMessageListener(View.OnClickListener l) {
		_addMessageListener = l;
	}

	public void setSaveReplayListener(View.OnClickListener l) {
		_saveReplayListener = l;
	}
	
	public void setSaveMapListener(View.OnClickListener l) {
		_saveMapListener = l;
	}
	
	/**
	 * A custom view takes precedence over the message: show() swaps it in for the inner content
	 * area, so text from setMessage is then never shown.
	 */
	public void setView(View v) {
		_customView = v;
	}
	
	public void show() {
		LayoutInflater inflater = _ctx.getLayoutInflater();
		
		// Inflating against the root with attachToRoot false gives the panel the root's layout
		// parameters without adding it yet; it is added only after every field is filled in.
		View dialogView = inflater.inflate(_layoutResourceID, _rootView, false);
		RelativeLayout llcontent = (RelativeLayout)dialogView.findViewById(R.id.llcontent); 
		TextView title = (TextView)dialogView.findViewById(R.id.title);
		TextView message = (TextView) dialogView.findViewById(R.id.message);
		Button positiveButton = (Button) dialogView.findViewById(R.id.btnPositive);
		TextView gameXP = (TextView) dialogView.findViewById(R.id.txtGameXP);
		TextView turnXP = (TextView) dialogView.findViewById(R.id.txtTurnXP);
		TextView txtTurnXPLabel = (TextView) dialogView.findViewById(R.id.txtTurnXPLabel);
		TextView txtGameXPLabel = (TextView) dialogView.findViewById(R.id.txtGameXPLabel);
		
		// Kept as fields so setReplaySaved, setMapSaved and setMessageAdded can restyle these
		// buttons after the panel is shown.
		this.btnAddMessage = (Button) dialogView.findViewById(R.id.btnAddMessage);
		this.btnSaveReplay = (Button) dialogView.findViewById(R.id.btnSaveReplay);
		this.btnSaveMap = (Button) dialogView.findViewById(R.id.btnSaveMap);
		
		title.setTypeface(_face);
		message.setTypeface(_face);
		positiveButton.setTypeface(_face);
		gameXP.setTypeface(_face);
		turnXP.setTypeface(_face);
		txtTurnXPLabel.setTypeface(_face);
		txtGameXPLabel.setTypeface(_face);
		this.btnAddMessage.setTypeface(_face);
		this.btnSaveReplay.setTypeface(_face);
		this.btnSaveMap.setTypeface(_face);
		
		if(_title != null) {
			title.setText(_title);
		} else {
			title.setVisibility(View.GONE);
		}
		
		if(_customView != null) {
			llcontent.removeView(llcontent.findViewById(R.id.llcontentInner));
			llcontent.addView(_customView);
		} else if(_message != null) {
			message.setText(_message);
		} else {
			message.setVisibility(View.GONE);
		}
		
		// Values get a leading plus sign, so a turn worth 250 XP shows as +250.
		gameXP.setText("+" + String.valueOf(_totalXP));
		turnXP.setText("+" + String.valueOf(_turnXP));
		
		// Clicks go through positiveClick rather than straight to the caller's listener, so the
		// slide-out plays before the listener runs.
		if(_positiveListener != null) {
			positiveButton.setOnClickListener(positiveClick);
			positiveButton.setText(_positiveText);
		} else {
			positiveButton.setVisibility(View.GONE);
		}
		
		// Each optional action button appears only when its listener is set, and then calls that
		// listener directly without closing the panel.
		if(_addMessageListener != null) {
			this.btnAddMessage.setOnClickListener(_addMessageListener);
		} else {
			this.btnAddMessage.setVisibility(View.GONE);
		}
		
		if(_saveReplayListener != null) {
			this.btnSaveReplay.setOnClickListener(_saveReplayListener);
		} else {
			this.btnSaveReplay.setVisibility(View.GONE);
		}
		
		if(_saveMapListener != null) {
			this.btnSaveMap.setOnClickListener(_saveMapListener);
		} else {
			this.btnSaveMap.setVisibility(View.GONE);
		}

		// Two Animation instances are needed because each carries its own start offset: turn XP
		// pops in 800 ms after show() and the game total 1800 ms after, one second later.
		Animation anim = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in);
		Animation anim2 = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in);
		
		anim.setStartOffset(800);
		turnXP.startAnimation(anim);
		
		anim2.setStartOffset(1800);
		gameXP.startAnimation(anim2);
		
		_visibleDialog = dialogView;
		
		_rootView.addView(dialogView);
		
		anim = AnimationUtils.loadAnimation(_ctx, R.anim.slide_in);
		dialogView.startAnimation(anim);
		
		Provider.playInterfaceSound(_ctx, R.raw.interface_dialog_shown);
	}	
	
	private View.OnClickListener positiveClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Disabling the button first stops repeated taps from starting more slide-out
			// animations while one is running.
			v.setEnabled(false);
			Provider.playInterfaceSound(_ctx, R.raw.interface_positive);
			
			Animation anim = AnimationUtils.loadAnimation(_ctx, R.anim.slide_out);
			
			anim.setAnimationListener(new Animation.AnimationListener() {

				// The caller's listener receives the panel view, not the button, and runs before
				// the panel is removed from the root.
				@Override
				public void onAnimationEnd(Animation arg0) {
					Provider.playInterfaceSound(_ctx, R.raw.interface_dialog_hidden);
					
					if(_positiveListener != null) {
						_positiveListener.onClick(_visibleDialog);
					}
					
					_rootView.removeView(_visibleDialog);
					_visibleDialog = null;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
			
			_visibleDialog.startAnimation(anim);
		}
		
	};
			
	/**
	 * The replay button gets a checked icon above its text and is disabled, so the replay cannot
	 * be saved again from this panel.
	 */
	public void setReplaySaved()
	{
		this.btnSaveReplay.setCompoundDrawablesWithIntrinsicBounds(null,  this._ctx.getResources().getDrawable(android.R.drawable.checkbox_on_background), null, null);
		this.btnSaveReplay.setText(this._ctx.getString(R.string.replay_saved));
		this.btnSaveReplay.setEnabled(false);
	}
	
	/**
	 * Same treatment as setReplaySaved, applied to the map button.
	 */
	public void setMapSaved()
	{
		this.btnSaveMap.setCompoundDrawablesWithIntrinsicBounds(null,  this._ctx.getResources().getDrawable(android.R.drawable.checkbox_on_background), null, null);
		this.btnSaveMap.setText(this._ctx.getString(R.string.map_saved));
		this.btnSaveMap.setEnabled(false);
	}
	
	/**
	 * Same treatment as setReplaySaved, applied to the add-message button.
	 */
	public void setMessageAdded()
	{
		this.btnAddMessage.setCompoundDrawablesWithIntrinsicBounds(null,  this._ctx.getResources().getDrawable(android.R.drawable.checkbox_on_background), null, null);
		this.btnAddMessage.setText(this._ctx.getString(R.string.message_added));
		this.btnAddMessage.setEnabled(false);
	}
}
