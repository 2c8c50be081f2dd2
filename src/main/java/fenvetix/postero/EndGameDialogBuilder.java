/*
 * Builds and shows an animated end-of-game results panel inside a given root view, not a system
 * dialog. Callers set the title, message, buttons, save listeners or a custom view through the
 * setters, then call show(). show() inflates the layout, fills the XP, credit and stats fields
 * from the GameResult, and staggers their animations and sounds. The panel is then added to the
 * root view. The positive and negative handlers slide the panel out, call the caller's listener,
 * and then remove it. setReplaySaved, setMapSaved and findView rely on show() having run first.
 */
package fenvetix.postero;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenvetix.postero.provider.Provider;

public class EndGameDialogBuilder
{
	/**
	 * Source of every number and flag shown; read only in show().
	 */
	private GameResult						_gameResult;
	private Activity						_ctx;
	private Typeface						_face;
	private ViewGroup						_rootView;
	private String							_title;
	private String							_message;
	private Button							btnViewResult;
	private Button							btnViewStats;
	private LinearLayout					llContentInner;
	private LinearLayout					llContentStats;

	Button									btnSaveReplay;
	Button									btnSaveMap;
	private String							_positiveText;
	private String							_negativeText;
	private android.view.View.OnClickListener	_negativeListener;
	private android.view.View.OnClickListener	_positiveListener;
	private android.view.View.OnClickListener	_saveReplayListener;
	private android.view.View.OnClickListener	_saveMapListener;
	/**
	 * When set, this replaces the inner result content, and the message text is not applied.
	 */
	private View							_customView;
	/**
	 * The panel currently attached to the root view. It is set at the end of show() and cleared
	 * when a button's slide-out finishes, so it is null both before show() and after dismissal.
	 */
	private View							_visibleDialog;
	
	/**
	 * Layout inflated by show(); nothing shown here changes it.
	 */
	private int	_layoutResourceID	= R.layout.postero_end_game_dialog;

	/**
	 * Wraps the caller's positive listener so the panel slides out before that listener runs.
	 */
	private OnClickListener	positiveClick	= new View.OnClickListener()
											{

												@Override
												public void onClick(View v)
												{
													// Disabling the button first stops a second tap from
													// starting another slide-out and calling the
													// listener twice.
													v.setEnabled(false);
													Provider.playInterfaceSound(_ctx, R.raw.interface_positive);
													Animation out = AnimationUtils.loadAnimation(_ctx, R.anim.slide_out);
													out.setAnimationListener(new AnimationListener()
													{
														@Override
														public void onAnimationStart(Animation animation) { }
														@Override
														public void onAnimationRepeat(Animation animation) { }
														@Override
														public void onAnimationEnd(Animation animation)
														{
															// The listener runs before removal, with the panel
															// as its argument, so it can still reach the panel's
															// views, including through findView.
															if (_positiveListener != null)
																_positiveListener.onClick(_visibleDialog);

															// Removal and clearing happen only after the
															// slide-out ends, so the panel stays visible for the
															// whole animation.
															_rootView.removeView(_visibleDialog);
															_visibleDialog = null; 
														}
													});

													_visibleDialog.startAnimation(out);
												}
											};
	/**
	 * Same flow as positiveClick, but it calls the negative listener; it plays the same positive
	 * interface sound.
	 */
	private OnClickListener	negativeClick	= new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													Provider.playInterfaceSound(_ctx, R.raw.interface_positive);
													v.setEnabled(false);
													Animation out = AnimationUtils.loadAnimation(_ctx, R.anim.slide_out);
													out.setAnimationListener(new AnimationListener()
													{
														@Override
														public void onAnimationStart(Animation animation) { }
														@Override
														public void onAnimationRepeat(Animation animation) { }
														@Override
														public void onAnimationEnd(Animation animation)
														{
															if (_negativeListener != null)
																_negativeListener.onClick(_visibleDialog);

															_rootView.removeView(_visibleDialog);
															_visibleDialog = null;
														}
													});

													_visibleDialog.startAnimation(out);
												}
											};

	/**
	 * Resolves the font once so that show() can apply it to every text view.
	 */
	public EndGameDialogBuilder(Activity ctx, ViewGroup rootView, GameResult result)
	{
		_ctx = ctx;
		_rootView = rootView;
		_gameResult = result;
		_face = Provider.getFont(ctx);
	}

	public void setMessage(String message)
	{
		_message = message;
	}

	public void setTitle(String title)
	{
		_title = title;
	}

	/**
	 * Either a text or a listener is enough for show() to display the positive button; with only a
	 * listener, its text is set to null.
	 */
	public void setPositiveButton(String positiveText, OnClickListener positiveListener)
	{
		_positiveText = positiveText;
		_positiveListener = positiveListener;
	}

	/**
	 * show() displays the negative button only when the listener is non-null, whatever the text.
	 */
	public void setNegativeButton(String negativeText, OnClickListener negativeListener)
	{
		_negativeText = negativeText;
		_negativeListener = negativeListener;
	}

	public void setSaveReplayListener(OnClickListener listener)
	{
		_saveReplayListener = listener;
	}

	public void setSaveMapListener(OnClickListener listener)
	{
		_saveMapListener = listener;
	}

	public void setView(View view)
	{
		_customView = view;
	}

	/**
	 * Call this once per builder on the UI thread. Each call inflates a new panel and overwrites
	 * _visibleDialog and the save-button fields.
	 */
	public void show()
	{
		// Inflating with the root but attachToRoot false gives the panel the root's layout params
		// without adding it yet. It is attached near the end, after all content and animations are
		// set up.
		View dialog = _ctx.getLayoutInflater().inflate(_layoutResourceID, _rootView, false);
		
		TextView title = (TextView) dialog.findViewById(R.id.title);
		TextView message = (TextView) dialog.findViewById(R.id.message);
		Button btnPositive = (Button) dialog.findViewById(R.id.btnPositive);
		Button btnNegative = (Button) dialog.findViewById(R.id.btnNegative);
		TextView txtGameXP = (TextView) dialog.findViewById(R.id.txtGameXP);
		TextView txtResultXP = (TextView) dialog.findViewById(R.id.txtResultXP);
		TextView txtTotalXP = (TextView) dialog.findViewById(R.id.txtTotalXP);
		TextView txtMultiplier = (TextView) dialog.findViewById(R.id.txtMultiplier);
		TextView txtNetXP = (TextView) dialog.findViewById(R.id.txtNetXP);
		TextView txtCredits = (TextView) dialog.findViewById(R.id.txtCredits);
		TextView txtCreditsPickedUp = (TextView) dialog.findViewById(R.id.txtCreditsPickedUp);

		TextView txtGameXPLabel = (TextView) dialog.findViewById(R.id.txtGameXPLabel);
		TextView txtResultXPLabel = (TextView) dialog.findViewById(R.id.txtResultXPLabel);
		TextView txtTotalXPLabel = (TextView) dialog.findViewById(R.id.txtTotalXPLabel);
		TextView txtMultiplierLabel = (TextView) dialog.findViewById(R.id.txtMultiplierLabel);
		TextView txtNetXPLabel = (TextView) dialog.findViewById(R.id.txtNetXPLabel);
		TextView txtCreditsLabel = (TextView) dialog.findViewById(R.id.txtCreditsLabel);
		TextView txtCreditsPickedUpLabel = (TextView) dialog.findViewById(R.id.txtCreditsPickedUpLabel);
		TextView txtAlreadyComplete = (TextView) dialog.findViewById(R.id.txtAlreadyComplete);

		btnSaveReplay = (Button) dialog.findViewById(R.id.btnSaveReplay);
		btnSaveMap = (Button) dialog.findViewById(R.id.btnSaveMap);

		btnViewResult = (Button) dialog.findViewById(R.id.btnViewResult);
		btnViewStats = (Button) dialog.findViewById(R.id.btnViewStats);
		llContentInner = (LinearLayout) dialog.findViewById(R.id.llcontentInner);
		llContentStats = (LinearLayout) dialog.findViewById(R.id.llcontentStats);

		TextView txtHitsLabel = (TextView) dialog.findViewById(R.id.txtHitsLabel);
		TextView txtHits = (TextView) dialog.findViewById(R.id.txtHits);
		TextView txtShotsLabel = (TextView) dialog.findViewById(R.id.txtShotsLabel);
		TextView txtShots = (TextView) dialog.findViewById(R.id.txtShots);
		TextView txtAccuracyLabel = (TextView) dialog.findViewById(R.id.txtAccuracyLabel);
		TextView txtAccuracy = (TextView) dialog.findViewById(R.id.txtAccuracy);
		TextView txtDamageDealtLabel = (TextView) dialog.findViewById(R.id.txtDamageDealtLabel);
		TextView txtDamageDealt = (TextView) dialog.findViewById(R.id.txtDamageDealt);
		TextView txtDamageTakenLabel = (TextView) dialog.findViewById(R.id.txtDamageTakenLabel);
		TextView txtDamageTaken = (TextView) dialog.findViewById(R.id.txtDamageTaken);
		TextView txtPowerUpsLabel = (TextView) dialog.findViewById(R.id.txtPowerUpsLabel);
		TextView txtPowerUps = (TextView) dialog.findViewById(R.id.txtPowerUps);

		title.setTypeface(_face);
		message.setTypeface(_face);
		btnPositive.setTypeface(_face);
		btnNegative.setTypeface(_face);
		txtGameXP.setTypeface(_face);
		txtResultXP.setTypeface(_face);
		txtTotalXP.setTypeface(_face);
		txtMultiplier.setTypeface(_face);
		txtNetXP.setTypeface(_face);
		txtCredits.setTypeface(_face);
		txtCreditsPickedUp.setTypeface(_face);
		txtGameXPLabel.setTypeface(_face);
		txtResultXPLabel.setTypeface(_face);
		txtTotalXPLabel.setTypeface(_face);
		txtMultiplierLabel.setTypeface(_face);
		txtNetXPLabel.setTypeface(_face);
		txtCreditsLabel.setTypeface(_face);
		txtCreditsPickedUpLabel.setTypeface(_face);
		txtAlreadyComplete.setTypeface(_face);
		btnSaveReplay.setTypeface(_face);
		btnSaveMap.setTypeface(_face);
		btnViewResult.setTypeface(_face);
		btnViewStats.setTypeface(_face);
		txtHitsLabel.setTypeface(_face);
		txtHits.setTypeface(_face);
		txtShotsLabel.setTypeface(_face);
		txtShots.setTypeface(_face);
		txtAccuracyLabel.setTypeface(_face);
		txtAccuracy.setTypeface(_face);
		txtDamageDealtLabel.setTypeface(_face);
		txtDamageDealt.setTypeface(_face);
		txtDamageTakenLabel.setTypeface(_face);
		txtDamageTaken.setTypeface(_face);
		txtPowerUpsLabel.setTypeface(_face);
		txtPowerUps.setTypeface(_face);
		
		if (_title != null)
			title.setText(_title);
		else
			title.setVisibility(View.GONE);

		// The result tab starts selected; the two tab handlers keep exactly one of the two content
		// areas visible and one tab selected.
		btnViewResult.setSelected(true);
		btnViewResult.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Provider.playInterfaceSound(_ctx, R.raw.interface_tab);
				llContentInner.setVisibility(View.VISIBLE);
				llContentStats.setVisibility(View.GONE);
				btnViewResult.setSelected(true);
				btnViewStats.setSelected(false);
			}
		});

		btnViewStats.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Provider.playInterfaceSound(_ctx, R.raw.interface_tab);
				llContentInner.setVisibility(View.GONE);
				llContentStats.setVisibility(View.VISIBLE);
				btnViewResult.setSelected(false);
				btnViewStats.setSelected(true);
			}
		});

		// The custom view takes the place of llcontentInner inside llcontent. The message branch
		// below runs only without a custom view.
		if (_customView != null)
		{
			RelativeLayout llcontent = (RelativeLayout) dialog.findViewById(R.id.llcontent);
			llcontent.removeView(llcontent.findViewById(R.id.llcontentInner));
			llcontent.addView(_customView);
		}
		else
		{
			if (_message != null)
				message.setText(_message);
			else
				message.setVisibility(View.GONE);
		}

		// With gameXP 120, for example, the text becomes "+120".
		txtGameXP.setText("+" + String.valueOf(_gameResult.gameXP));

		if (_gameResult.tutorialAlreadyComplete)
		{
			txtAlreadyComplete.setVisibility(View.VISIBLE);
			// When the tutorial is already complete, only a mission with result XP shows the earned
			// result XP; otherwise a dash shows.
			if (!_gameResult.mission || _gameResult.resultXP == 0)
				txtResultXP.setText("-");
			else
				txtResultXP.setText("+" + String.valueOf(_gameResult.resultXP));
		}
		else
			txtResultXP.setText("+" + String.valueOf(_gameResult.resultXP));

		// The multiplier and total XP rows hide when there is no positive multiplier or in a
		// tutorial; a tutorial also hides the game XP row.
		if (_gameResult.multiplier <= 0 || _gameResult.tutorial)
		{
			txtMultiplier.setVisibility(View.GONE);
			txtMultiplierLabel.setVisibility(View.GONE);
			txtTotalXP.setVisibility(View.GONE);
			txtTotalXPLabel.setVisibility(View.GONE);

			if (_gameResult.tutorial)
			{
				txtGameXP.setVisibility(View.GONE);
				txtGameXPLabel.setVisibility(View.GONE);
			}
		}
		else
		{
			// Rounds to two decimals: 1.256 × 100 = 125.6, which rounds to 126, and 126 / 100f
			// gives "x1.26".
			txtMultiplier.setText("x" + String.valueOf(Math.round(_gameResult.multiplier * 100) / 100f));
			txtTotalXP.setText(String.valueOf(_gameResult.grossXP));
		}

		// A tutorial that was already complete shows dashes for credits and net XP instead of
		// numbers.
		if (_gameResult.tutorialAlreadyComplete && _gameResult.tutorial)
			txtCredits.setText("-");
		else
			txtCredits.setText(String.valueOf(_gameResult.credits));

		if (_gameResult.tutorialAlreadyComplete && _gameResult.tutorial)
			txtNetXP.setText("-");
		else
			txtNetXP.setText("+" + String.valueOf(_gameResult.netXP));

		// The picked-up credits row appears only for a positive amount; zero or a negative value
		// hides the row and its label.
		if (_gameResult.pickedUpCredits > 0)
		{
			txtCreditsPickedUp.setText("+" + String.valueOf(_gameResult.pickedUpCredits));
		}
		else
		{
			txtCreditsPickedUp.setVisibility(View.GONE);
			txtCreditsPickedUpLabel.setVisibility(View.GONE);
		}

		// A win labels tutorials and missions with tutorial_complete and other games with you_win.
		// A mission that is not a win always takes the loss branch, even if loss is false. Only a
		// non-mission game that is neither won nor lost is labelled a draw.
		if (_gameResult.win)
		{
			if (_gameResult.tutorial || _gameResult.mission)
				txtResultXPLabel.setText(_ctx.getString(R.string.tutorial_complete));
			else
				txtResultXPLabel.setText(_ctx.getString(R.string.you_win));
		}
		else if (_gameResult.loss || _gameResult.mission)
		{
			if (_gameResult.tutorial)
				txtResultXPLabel.setText(_ctx.getString(R.string.tutorial_failed));
			else
				txtResultXPLabel.setText(_ctx.getString(R.string.you_lose));
		}
		else
			txtResultXPLabel.setText(_ctx.getString(R.string.you_draw));

		// Without a stats summary, the whole tab strip is hidden, so the stats page cannot be
		// opened. Each stats view is null-checked, so a layout without one of them is skipped.
		if (_gameResult.statsSummary != null)
		{
			if (txtHits != null)
				txtHits.setText(String.valueOf(_gameResult.statsSummary.hits));
			if (txtShots != null)
				txtShots.setText(String.valueOf(_gameResult.statsSummary.shots));
			if (txtAccuracy != null)
				txtAccuracy.setText(String.valueOf(Math.round(_gameResult.statsSummary.accuracy() * 10) / 10f) + "%");
			if (txtDamageDealt != null)
				txtDamageDealt.setText(String.valueOf(Math.round(_gameResult.statsSummary.damageDealt * 100) / 100f));
			if (txtDamageTaken != null)
				txtDamageTaken.setText(String.valueOf(Math.round(_gameResult.statsSummary.damageTaken * 100) / 100f));
			if (txtPowerUps != null)
				txtPowerUps.setText(String.valueOf(_gameResult.statsSummary.powerUps));
		}
		else
			dialog.findViewById(R.id.llTabs).setVisibility(View.GONE);

		if (_positiveText != null || _positiveListener != null)
		{
			btnPositive.setOnClickListener(positiveClick);
			btnPositive.setText(_positiveText);
		}
		else
			btnPositive.setVisibility(View.GONE);

		if (_negativeListener != null)
		{
			btnNegative.setOnClickListener(negativeClick);
			btnNegative.setText(_negativeText);
		}
		else
			btnNegative.setVisibility(View.GONE);

		// Save buttons with no listener are hidden rather than left inert.
		if (_saveReplayListener != null)
			btnSaveReplay.setOnClickListener(_saveReplayListener);
		else
			btnSaveReplay.setVisibility(View.GONE);

		if (_saveMapListener != null)
			btnSaveMap.setOnClickListener(_saveMapListener);
		else
			btnSaveMap.setVisibility(View.GONE);

		// Each row's value plays the large pop sound as its pop-in ends.
		AnimationListener popInLargeSoundListener = new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation)
			{
				Provider.playInterfaceSound(_ctx, R.raw.interface_text_pop_in_large);
			}
		};
		
		AnimationListener popInSoundListener = new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation)
			{
				Provider.playInterfaceSound(_ctx, R.raw.interface_text_pop_in);
			}
		};
		
		// Used for the credits value and the buttons; it plays the pop sound together with the
		// credit sound.
		AnimationListener popInCreditListener = new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation)
			{
				Provider.playInterfaceSound(_ctx, R.raw.interface_text_pop_in);
				Provider.playInterfaceSound(_ctx, R.raw.interface_credit_earnt);
			}
		};

		Animation animGameXP = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in);
		Animation animResultXP = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in);
		Animation animTotalXP = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in);
		Animation animMultiplier = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in);
		Animation animNetXP = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in);
		Animation animCredits = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in);
		Animation animButtons = AnimationUtils.loadAnimation(_ctx, R.anim.pop_in); 
		
		// Values pop in every 800 ms from 400 ms onward. Labels fade over 400 ms starting at 0,
		// 800, 1600 and so on. Each value therefore appears as its label finishes: the result
		// label fades over 800–1200 ms, and its value pops at 1200 ms.
		animGameXP.setStartOffset(400);
		animResultXP.setStartOffset(1200);
		animTotalXP.setStartOffset(2000);
		animMultiplier.setStartOffset(2800);
		animNetXP.setStartOffset(3600);
		animCredits.setStartOffset(4400);
		animButtons.setStartOffset(5200);

		animGameXP.setAnimationListener(popInLargeSoundListener);
		animResultXP.setAnimationListener(popInLargeSoundListener);
		animTotalXP.setAnimationListener(popInLargeSoundListener);
		animMultiplier.setAnimationListener(popInLargeSoundListener);
		animNetXP.setAnimationListener(popInLargeSoundListener);
		animCredits.setAnimationListener(popInCreditListener);
		// animButtons carries the credit sound listener and is later started on the credits value
		// and on both buttons.
		animButtons.setAnimationListener(popInCreditListener); 
		
		Animation animGameXPLabel = AnimationUtils.loadAnimation(_ctx, R.anim.fade_in);
		Animation animResultXPLabel = AnimationUtils.loadAnimation(_ctx, R.anim.fade_in);
		Animation animTotalXPLabel = AnimationUtils.loadAnimation(_ctx, R.anim.fade_in);
		Animation animMultiplierLabel = AnimationUtils.loadAnimation(_ctx, R.anim.fade_in);
		Animation animNetXPLabel = AnimationUtils.loadAnimation(_ctx, R.anim.fade_in);
		Animation animCreditsLabel = AnimationUtils.loadAnimation(_ctx, R.anim.fade_in);
		Animation animCreditsPickedUpLabel = AnimationUtils.loadAnimation(_ctx, R.anim.fade_in);

		// A fixed 400 ms duration keeps each fade ending exactly when the next value's pop-in
		// starts.
		animGameXPLabel.setDuration(400);
		animResultXPLabel.setDuration(400);
		animTotalXPLabel.setDuration(400);
		animMultiplierLabel.setDuration(400);
		animNetXPLabel.setDuration(400);
		animCreditsLabel.setDuration(400);
		animCreditsPickedUpLabel.setDuration(400);
		
		// The game XP label has no offset, so it fades in as soon as the panel appears.
		animResultXPLabel.setStartOffset(800);
		animTotalXPLabel.setStartOffset(1600);
		animMultiplierLabel.setStartOffset(2400);
		animNetXPLabel.setStartOffset(3200);
		animCreditsLabel.setStartOffset(4000);
		animCreditsPickedUpLabel.setStartOffset(5200);

		animGameXPLabel.setAnimationListener(popInSoundListener);
		animResultXPLabel.setAnimationListener(popInSoundListener);
		animTotalXPLabel.setAnimationListener(popInSoundListener);
		animMultiplierLabel.setAnimationListener(popInSoundListener);
		animNetXPLabel.setAnimationListener(popInSoundListener);
		animCreditsLabel.setAnimationListener(popInSoundListener);
		animCreditsPickedUpLabel.setAnimationListener(popInSoundListener); 
		
		txtGameXPLabel.startAnimation(animGameXPLabel);
		txtResultXPLabel.startAnimation(animResultXPLabel);
		txtTotalXPLabel.startAnimation(animTotalXPLabel);
		txtMultiplierLabel.startAnimation(animMultiplierLabel);
		txtNetXPLabel.startAnimation(animNetXPLabel);
		// With picked-up credits, the picked-up label takes the 4000 ms animation and the credits
		// label the 5200 ms one, so the picked-up row comes first. Without them, the credits label
		// fades at 4000 ms.
		if (_gameResult.pickedUpCredits > 0)
		{
			txtCreditsPickedUpLabel.startAnimation(animCreditsLabel);
			txtCreditsLabel.startAnimation(animCreditsPickedUpLabel);
		}
		else
			txtCreditsLabel.startAnimation(animCreditsLabel);

		txtGameXP.startAnimation(animGameXP);
		txtResultXP.startAnimation(animResultXP);
		txtTotalXP.startAnimation(animTotalXP);
		txtMultiplier.startAnimation(animMultiplier);
		txtNetXP.startAnimation(animNetXP);
		// The same ordering applies to values: picked-up credits pop at 4400 ms, and the credits
		// value then shares the 5200 ms animation with the buttons.
		if (_gameResult.pickedUpCredits > 0)
		{
			txtCreditsPickedUp.startAnimation(animCredits); 
			txtCredits.startAnimation(animButtons);
		}
		else
			txtCredits.startAnimation(animCredits);
		
		btnPositive.startAnimation(animButtons);
		btnNegative.startAnimation(animButtons); 
		
		// This is stored before the panel is added, so the button handlers and findView can reach
		// the new panel once it is on screen.
		_visibleDialog = dialog;
		_rootView.addView(dialog);
		
		// The panel slides in as a whole while the per-row animations, already started on its
		// children, run inside it.
		Animation inAnim = AnimationUtils.loadAnimation(_ctx, R.anim.slide_in);
		dialog.startAnimation(inAnim);

		Provider.playInterfaceSound(_ctx, R.raw.interface_dialog_endgame);
	}

	/**
	 * btnSaveReplay is assigned only in show(), so this must follow show(). It swaps in a checked
	 * icon above the text and disables the button so that the replay cannot be saved again.
	 */
	public void setReplaySaved()
	{
		btnSaveReplay.setCompoundDrawablesWithIntrinsicBounds(null, 
				_ctx.getResources().getDrawable(android.R.drawable.checkbox_on_background),
				null,
				null);
		btnSaveReplay.setText(_ctx.getString(R.string.replay_saved)); 
		btnSaveReplay.setEnabled(false);
	}
	
	/**
	 * Same as setReplaySaved for the map button; btnSaveMap is also assigned only in show().
	 */
	public void setMapSaved()
	{
		btnSaveMap.setCompoundDrawablesWithIntrinsicBounds(null, 
				_ctx.getResources().getDrawable(android.R.drawable.checkbox_on_background),
				null,
				null);
		btnSaveMap.setText(_ctx.getString(R.string.map_saved)); 
		btnSaveMap.setEnabled(false);
	}

	/**
	 * Looks up a view inside the panel on screen, returning null before show() or once a button's
	 * slide-out has removed the panel.
	 */
	public View findView(int resId)
	{
		if (_visibleDialog != null)
			return _visibleDialog.findViewById(resId);
		return null;
	}
}
