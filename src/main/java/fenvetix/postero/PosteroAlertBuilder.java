/*
 * Shows a custom dialog as an overlay inside a given root view, rather than as a system window.
 * Setters only store options, and show() reads them when it inflates the layout, fills it in, adds
 * it to the root and plays the slide and fade animations. There are three ways to close it: the
 * positive button animates out and then calls the positive listener, the negative button animates
 * out and then calls the negative listener, and hide() removes the overlay at once. hide() is also
 * what auto-dismiss calls. The field _visibleDialog holds the current overlay; findView, isVisible
 * and every close path read it or clear it.
 */
package fenvetix.postero;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.images.ImageManager;

import java.util.Timer;
import java.util.TimerTask;

import fenvetix.postero.provider.Provider;

public class PosteroAlertBuilder
{
	private int _layoutResourceID = R.layout.postero_dialog;
	private String _title, _message, _positiveText, _negativeText;
	private Integer _imageResourceID = null;
	private Uri _imageURI;
	private ViewGroup _rootView;
	private View _visibleDialog, _customView;
	private View.OnClickListener _positiveListener, _negativeListener;
	private View _visibleActualDialog;
	private float _widthRatio;
	private int _showAnim, _hideAnim;
	private int _dialogShownSound = R.raw.interface_dialog_shown;
	private int _dialogHiddenSound = R.raw.interface_dialog_hidden;
	private boolean _hideRobot;
	private int _rewardCredits;
	private Activity _ctx;
	private Typeface _face;
	private boolean _isTutorial;
	private Button _positiveButton;
	private int _autoDismissMS = 0;
	
	/**
	 * setAutoDismiss fires on a Timer thread, which must not touch views, so that thread posts an
	 * empty message here. A no-arg Handler is bound to the Looper of the thread that built it, so
	 * hide() runs on that thread.
	 */
	private Handler dismiss = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
		    hide();
		  }
	};
	
	/**
	 * These are loaded once in the constructor and reused by every show. The "actual" pair slides
	 * the inner dialog box, and the other pair fades the whole overlay.
	 */
	private Animation actualDialogShowAnim, dialogShowAnim, actualDialogHideAnim, dialogHideAnim;
	
	public PosteroAlertBuilder(Activity context, ViewGroup rootView)
	{
		_ctx = context;
		_rootView = rootView;
		_showAnim = R.anim.slide_in;
		_showAnim = R.anim.slide_out;
		_face = Provider.getFont(context);
		
		actualDialogShowAnim = AnimationUtils.loadAnimation(_ctx, R.anim.slide_in);
		dialogShowAnim = AnimationUtils.loadAnimation(_ctx, R.anim.fade_in);
		actualDialogHideAnim = AnimationUtils.loadAnimation(_ctx, R.anim.slide_out);
		dialogHideAnim = AnimationUtils.loadAnimation(_ctx, R.anim.fade_out);
		
		dialogShowAnim.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {
				Provider.playInterfaceSound(_ctx, _dialogShownSound);
			}});
		
		// Only animateOut (the positive path) uses this listener. When the fade ends, it plays the
		// hidden sound, calls the positive listener with the overlay view and then removes the
		// overlay.
		dialogHideAnim.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				Provider.playInterfaceSound(_ctx, _dialogHiddenSound);
				if (_positiveListener != null)
					_positiveListener.onClick(_visibleDialog);
				
				_rootView.removeView(_visibleDialog);
				_visibleDialog = null;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
			
		});
	}
	
	/**
	 * This is a fraction of the display width, and show() applies it to the inner box only when it
	 * is above 0. For example, 0.8 on a 1080 px wide display gives a width of 864 px.
	 */
	public void setWidthRatio(float widthRatio)
	{
		_widthRatio = widthRatio;
	}
	
	public void setLayoutResource(int resource)
	{
		_layoutResourceID = resource;
	}
	
	public void setMessage(String message)
	{
		_message = message;
	}
	
	public void setTitle(String title)
	{
		_title = title;
	}
	
	public void setNegativeButton(String text, OnClickListener listener)
	{
		_negativeText = text;
		_negativeListener = listener;
	}
	
	public void setPositiveButton(String text, OnClickListener listener)
	{
		_positiveText = text;
		_positiveListener = listener;
	}
	
	public void setDialogShownSound(int resourceID)
	{
		_dialogShownSound = resourceID;
	}
	
	public void setDialogHiddenSound(int resourceID)
	{
		_dialogHiddenSound = resourceID;
	}
	
	public void HideRobot()
	{
		_hideRobot = true;
	}
	
	public void setImageUri(Uri uri)
	{
		_imageURI = uri;
	}
	
	public void setImageResource(int resourceId)
	{
		_imageResourceID = resourceId;
	}
	
	public void setView(View view)
	{
		_customView = view;
	}
	
	/**
	 * Returns null before show() and after any close, because every close path clears
	 * _visibleDialog.
	 */
	public View findView(int resourceID)
	{
		if(_visibleDialog != null)
			return _visibleDialog.findViewById(resourceID);
		else
			return null;
	}
	
	public void setAnimation(int showAnim, int hideAnim)
	{
		_showAnim = showAnim;
		_hideAnim = hideAnim;
	}
	
	public void setRewardCredits(int value)
	{
		_rewardCredits = value;
	}
	
	/**
	 * show() reads this value, so set it beforehand. A value of 0 or less means no auto-dismiss.
	 */
	public void setAutoDismiss(int miliseconds)
	{
		_autoDismissMS = miliseconds;
	}
	
	/**
	 * Each call inflates a fresh view with attachToRoot false, so the view is filled in before
	 * addView, and the call replaces the stored overlay reference. The layout must contain
	 * btnPositive and btnNegative, because both are used without null checks.
	 */
	public void show()
	{
		LayoutInflater inflater = _ctx.getLayoutInflater();
		final View dialog = inflater.inflate(_layoutResourceID, _rootView, false);
		
		TextView title = (TextView)dialog.findViewById(R.id.title);
		TextView message = (TextView)dialog.findViewById(R.id.message);
		ImageView image = (ImageView)dialog.findViewById(R.id.image);
		_positiveButton = (Button)dialog.findViewById(R.id.btnPositive);
		Button _negativeButton = (Button)dialog.findViewById(R.id.btnNegative);
		
		ImageView robot = (ImageView)dialog.findViewById(R.id.ivTutorobot);
		final RelativeLayout actualDialog = (RelativeLayout)dialog.findViewById(R.id.actualDialog);
		LinearLayout llReward = (LinearLayout)dialog.findViewById(R.id.llReward);
		
		_positiveButton.setTypeface(_face);
		_negativeButton.setTypeface(_face);
		
		if(_title != null)
		{
			title.setTypeface(_face);
			title.setText(_title);
		}
		else
		{
			if (title != null)
				title.setVisibility(View.GONE);
		}
		
		// A custom view takes the place of the llcontentInner container inside llcontent. The
		// message, the image source, the tutorial robot and the reward row are then not set up.
		if(_customView != null)
		{
			RelativeLayout p = (RelativeLayout)dialog.findViewById(R.id.llcontent);
			View v = p.findViewById(R.id.llcontentInner);
			p.removeView(v);
			p.addView(_customView);
			
			// The robot is shrunk to 0×0 and set to GONE only after HideRobot() was called.
			if(robot != null && _hideRobot)
			{
				LayoutParams params = robot.getLayoutParams();
				params.width = 0;
				params.height = 0;
				robot.setLayoutParams(params);
				robot.setVisibility(View.GONE);
			}
			
			if(image != null)
				image.setVisibility(View.GONE);
		}
		else
		{
			if(message != null)
			{
				message.setTypeface(_face);
				if(_message != null)
					message.setText(_message);
				else
					message.setVisibility(View.GONE);
			}
			
			if(image != null)
			{
				// A resource ID wins over a URI. If neither is set, the image is hidden and the
				// message gets weight 2 to fill the freed space.
				if(_imageResourceID != null)
					image.setImageResource(_imageResourceID);
				else if(_imageURI != null)
					ImageManager.create(_ctx).loadImage(image, _imageURI);
				else
				{
					image.setVisibility(View.GONE);
					
					if(message != null)
					{
						LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)message.getLayoutParams();
						params.weight = 2;
						message.setLayoutParams(params);
					}
				}
				
			}
			
			if(_isTutorial && robot != null)
				robot.setVisibility(View.VISIBLE);
			
			// The reward row is shown only when the credits are positive.
			if(llReward != null && _rewardCredits > 0)
			{
				llReward.setVisibility(View.VISIBLE);
				TextView txtRewardLabel = (TextView)dialog.findViewById(R.id.txtCreditsLabel);
				TextView txtReward = (TextView)dialog.findViewById(R.id.txtCredits);
				
				txtRewardLabel.setTypeface(_face);
				txtReward.setTypeface(_face);
				
				txtReward.setText(String.valueOf(_rewardCredits));
				ScaleDrawable drawable = new ScaleDrawable(_ctx.getResources().getDrawable(R.drawable.credit), Gravity.NO_GRAVITY, 1, 1);

				Drawable d = drawable.getDrawable();
				// setCompoundDrawables draws using the bounds it is given, so the credit icon gets
				// 20% of its natural size. For example, a 100×60 drawable becomes 20×12.
				d.setBounds(0, 0, (int)(d.getIntrinsicWidth() * 0.20), (int)(d.getIntrinsicHeight() * 0.20));
				txtReward.setCompoundDrawables( d, null, null, null );
			}
		}
		
		// A button with no text is hidden. A visible button gets the internal click handler, which
		// disables it and animates out before calling the caller's listener.
		if(_positiveText != null)
		{
			_positiveButton.setOnClickListener(positiveClick);
			_positiveButton.setText(_positiveText);
		}
		else
			_positiveButton.setVisibility(View.GONE);
		
		if(_negativeText != null)
		{
			_negativeButton.setOnClickListener(negativeClick);
			_negativeButton.setText(_negativeText);
		}
		else
			_negativeButton.setVisibility(View.GONE);
		
		_visibleDialog = dialog;
		_visibleActualDialog = actualDialog;
	
		_rootView.addView(dialog);
		
		if(_widthRatio > 0)
		{
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)actualDialog.getLayoutParams();
			Display display = _ctx.getWindowManager().getDefaultDisplay();
			// Sets the inner box to a pixel width taken from the current display width.
			p.width = (int)(display.getWidth() * _widthRatio);
			actualDialog.setLayoutParams(p);
			
			if(message != null && _imageURI == null)
			{
				// Doubling getMaxWidth is capped at Integer.MAX_VALUE, the default when no max
				// width was set.
				message.setMaxWidth((int)Math.min((long)message.getMaxWidth()*2, Integer.MAX_VALUE));
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams)message.getLayoutParams();
				params.weight = 2;
				message.setLayoutParams(params);
			}
		}
		
		// Both animations start together. The fade's start listener plays the shown sound.
		dialog.startAnimation(dialogShowAnim);
		actualDialog.startAnimation(actualDialogShowAnim);
		
		// Each show with auto-dismiss starts a new Timer. After the delay it posts to the dismiss
		// handler instead of calling hide() directly.
		if(_autoDismissMS > 0)
			new Timer().schedule(new TimerTask() {          
			    @Override
			    public void run() {
			    	dismiss.sendEmptyMessage(0);
			     }
			}, _autoDismissMS);
	}
	
	/**
	 * Starts the shared hide animations. The dialogHideAnim listener set up in the constructor
	 * then finishes the close.
	 */
	private void animateOut()
	{
		AnimationUtils.loadAnimation(_ctx, R.anim.slide_out);
		
		_visibleDialog.startAnimation(dialogHideAnim);
		_visibleActualDialog.startAnimation(actualDialogHideAnim);
	}
	
	/**
	 * Removes the overlay at once, with no animation, no sound and no listener call.
	 */
	public void hide()
	{
		_rootView.removeView(_visibleDialog);
		_visibleDialog = null;
	}
	
	public boolean isVisible()
	{
		return _visibleDialog != null;
	}
	
	public void setIsTutorial(boolean value)
	{
		_isTutorial = value;
	}
	
	public Button getPositiveButton()
	{
		return _positiveButton;
	}
	
	/**
	 * Disabling the button stops a second tap from starting the close again. It builds its own
	 * fade-out, so the shared listener that calls the positive listener does not run. The
	 * slide-out animation is still the shared one.
	 */
	private OnClickListener negativeClick = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			Provider.playInterfaceSound(_ctx, R.raw.interface_negative);
			
			v.setEnabled(false);
			
			Animation dialogHideAnim = AnimationUtils.loadAnimation(_ctx, R.anim.fade_out);
			dialogHideAnim.setAnimationListener(new AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					// The overlay is removed and the reference cleared before the negative
					// listener runs.
					Provider.playInterfaceSound(_ctx, _dialogHiddenSound);
					_rootView.removeView(_visibleDialog);
					_visibleDialog = null;
					if (_negativeListener != null)
						_negativeListener.onClick(_visibleDialog);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
			
			_visibleDialog.startAnimation(dialogHideAnim);
			_visibleActualDialog.startAnimation(actualDialogHideAnim);
		}
	};
	
	/**
	 * The positive listener runs only after the fade-out ends, through the shared listener that
	 * animateOut triggers.
	 */
	private OnClickListener positiveClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Provider.playInterfaceSound(_ctx, R.raw.interface_positive);
			
			v.setEnabled(false);
			animateOut();
		}
	};
}
