/*
 * Builds a dimming overlay that frames one target view inside a root ViewGroup and waits for the
 * user to dismiss it. Sizing runs in a runnable posted to the target, so the target's on-screen
 * rectangle is read on a later pass of the UI loop. That runnable sizes four strips around the
 * target, places an optional caption and progress dots, wires the dismiss click and starts the
 * colour animations. The setters only store fields that the runnable reads, so they must be called
 * before it runs. Dismissing removes the overlay, then focuses an EditText target, messages the
 * override handler, or clicks the target.
 */
package fenvetix.postero;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenvetix.postero.provider.Provider;

public class WalkthroughHighlight extends RelativeLayout {
	/**
	 * Read when the posted runnable runs; true leaves the four surrounding strips non-clickable.
	 */
	private boolean _enableClickThrough = false;
	private View _viewToHighlight;
	private ViewGroup _rootView;
	private String _text = null;
	/**
	 * _progress is how many dots are drawn filled and _of the total number of dots; a _progress of
	 * 0 shows no dots at all.
	 */
	private int _progress = 0, _of;
	/**
	 * When set, it receives an empty message with what 0, and the target does not get
	 * performClick.
	 */
	private Handler _overrideClickHandler;
	private boolean  _useButton;
	private String _buttonText;
	private TextPosition _textPos;
	private TextView 	_top, _top_cap, 
				_bottom, _bottom_cap, 
				_left, _left_cap, 
				_right, _right_cap, 
				_middle;
	/**
	 * Kept so dismissal can cancel the infinitely repeating pulse; it stays null below Honeycomb.
	 */
	private ValueAnimator _pulseAnimation;

	/**
	 * Shared by the dismiss button and the middle view; the overlay is removed from the root
	 * before the target is acted on.
	 */
	private OnClickListener middleClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			_rootView.removeView(WalkthroughHighlight.this);
			if (_pulseAnimation != null) {
				_pulseAnimation.cancel();
			}
            // An EditText target gets focus and the soft keyboard instead of a click; the focus
            // request is posted so it runs on a later pass of the UI loop.
            if (_viewToHighlight instanceof EditText) {
                _viewToHighlight.setFocusableInTouchMode(true);
                _viewToHighlight.post(new Runnable() {

                    @Override
                    public void run() {
                        // The keyboard is forced up and the handler notified only if focus was
                        // actually taken; the cast requires the overlay's context to be an
                        // Activity.
                        if (((EditText)_viewToHighlight).requestFocus()) {
                            ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(_viewToHighlight, InputMethodManager.SHOW_FORCED);
                            if(_overrideClickHandler != null) {
                                _overrideClickHandler.sendEmptyMessage(0); 
                            }
                        }
                    }
                });
            } else if(_overrideClickHandler != null) {
				_overrideClickHandler.sendEmptyMessage(0); //run any handler actions without performing a click operation.
			}
			else {
				// With no handler, dismissal clicks the highlighted view so it performs its normal
				// action.
				_viewToHighlight.performClick();
			}
		}
	};
	/**
	 * With delayViewSetup true nothing is built here, and show() builds the view instead.
	 */
	public WalkthroughHighlight(Context context, View viewToHighlight, ViewGroup rootView, boolean delayViewSetup) {
		super(context);
		_viewToHighlight = viewToHighlight;
		_rootView = rootView;
		if(!delayViewSetup)
			buildView();
	}
	
	public WalkthroughHighlight(Context context, View viewToHighlight,  ViewGroup rootView) {
		this(context,viewToHighlight, rootView, false);
	}
	
	public void setOverrideClickHandler(Handler handler) {
		_overrideClickHandler = handler;
	}
	
	/**
	 * A visible dismiss button then takes the click listener in place of the middle view.
	 */
	public void setShowDismissButton(String buttonText) {
		_useButton = true;
		_buttonText = buttonText;
	}

	public static enum TextPosition { Centre, Top, Bottom, Left, Right, TopLeft, TopRight, BottomLeft, BottomRight };
	public void setText(String text, TextPosition textPos) {
		_text = text;
		_textPos = textPos;
	}
	
	/**
	 * For example, setProgress(2, 4) draws two done dots followed by two not-done dots.
	 */
	public void setProgress(int index, int count) {
		_progress = index;
		_of = count;
	}


	public void show() {
		buildView();
		_rootView.addView(this);
	}

	/**
	 * The layout is added synchronously, so the posted runnable's findViewById calls can find its
	 * children; with a null target the inflated layout is never added.
	 */
	private void buildView() {
		final Typeface font = Provider.getFont(getContext());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.postero_view_highlighter, this, false);
		if (_viewToHighlight != null) {
			_viewToHighlight.post(new Runnable() {

				@Override
				public void run() {
					_top = (TextView)findViewById(R.id.top);
					_top_cap = (TextView)findViewById(R.id.top_cap);
					_bottom = (TextView)findViewById(R.id.bottom);
					_bottom_cap = (TextView)findViewById(R.id.bottom_cap);
					_left = (TextView)findViewById(R.id.left);
					_left_cap = (TextView)findViewById(R.id.left_cap);
					_right = (TextView)findViewById(R.id.right);
					_right_cap = (TextView)findViewById(R.id.right_cap);
					_middle = (TextView)findViewById(R.id.middle);

					// Clickable strips consume taps over the dimmed area, so the views underneath
					// don't receive them.
					if (_enableClickThrough) {
						_top.setClickable(false);
						_bottom.setClickable(false);
						_left.setClickable(false);
						_right.setClickable(false);
					} else {
						_top.setClickable(true);
						_bottom.setClickable(true);
						_left.setClickable(true);
						_right.setClickable(true);
					}

					if (_text != null) {
						LinearLayout ll = (LinearLayout)findViewById(R.id.llCaption);
						TextView txtCaption = (TextView)findViewById(R.id.txtCaption);
						txtCaption.setText(_text);
						// Rules are added to the caption's existing layout params, so they combine
						// with any rules already set on it in the layout.
						RelativeLayout.LayoutParams params = (LayoutParams) ll.getLayoutParams();
						switch(_textPos) {
						case Bottom:
							params.addRule(ALIGN_PARENT_BOTTOM);
							params.addRule(CENTER_HORIZONTAL);
							break;
						case BottomLeft:
							params.addRule(ALIGN_PARENT_BOTTOM);
							params.addRule(ALIGN_PARENT_LEFT);
							break;
						case BottomRight:
							params.addRule(ALIGN_PARENT_BOTTOM);
							params.addRule(ALIGN_PARENT_RIGHT);
							break;
						case Centre:
							params.addRule(CENTER_IN_PARENT);
							break;
						case Left:
							params.addRule(ALIGN_PARENT_LEFT);
							params.addRule(CENTER_VERTICAL);
							break;
						case Right: 
							params.addRule(ALIGN_PARENT_RIGHT);
							params.addRule(CENTER_VERTICAL);		
							break;
						case Top:
							params.addRule(ALIGN_PARENT_TOP);
							params.addRule(CENTER_HORIZONTAL);							
							break;
						case TopLeft: 
							params.addRule(ALIGN_PARENT_TOP);
							params.addRule(ALIGN_PARENT_LEFT);
							
							break;
						case TopRight:
							params.addRule(ALIGN_PARENT_TOP);
							params.addRule(ALIGN_PARENT_RIGHT);
							
							break;
						}
						// The caption takes 40% of the screen width; for example, a 1080px-wide
						// display gives a width of 432px.
						params.width = (int)((float)getContext().getResources().getDisplayMetrics().widthPixels / 2.5f);
						params.height = LayoutParams.WRAP_CONTENT;
						ll.setVisibility(View.VISIBLE);
						txtCaption.setTypeface(font);
					}

					if (_progress > 0) {
						LinearLayout parent = (LinearLayout)findViewById(R.id.llProgressDots);
						// Dots are numbered from 1, so dot i is done when i <= _progress; each is
						// 30x30px with a 5px right margin.
						for (int i = 1; i <= _of; i++) {
							ImageView img = new ImageView(getContext());
							if (i <= _progress)
								img.setImageResource(R.drawable.dot_done);
							else
								img.setImageResource(R.drawable.dot_not_done);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30,30);
							params.setMargins(0, 0, 5, 0);
							img.setLayoutParams(params);
							parent.addView(img);
						}
						parent.setVisibility(View.VISIBLE);
					}

					// Both rectangles are in global screen coordinates, so the strips are measured
					// from the target's edges to the root's far edges.
					Rect visibleRect = new Rect();
					_viewToHighlight.getGlobalVisibleRect(visibleRect);

					Rect wholeScreen = new Rect();
					_rootView.getGlobalVisibleRect(wholeScreen);

					RelativeLayout.LayoutParams top_params = (RelativeLayout.LayoutParams)_top.getLayoutParams();
					RelativeLayout.LayoutParams bottom_params = (RelativeLayout.LayoutParams)_bottom.getLayoutParams();
					RelativeLayout.LayoutParams left_params = (RelativeLayout.LayoutParams)_left.getLayoutParams();
					RelativeLayout.LayoutParams right_params = (RelativeLayout.LayoutParams)_right.getLayoutParams();

					// Size the four surrounding views so they frame the highlighted view with a 15px margin.
					top_params.height = visibleRect.top - 15;
					// Example: a target at left 40, top 200, right 140, bottom 300 in a root
					// ending at right 720, bottom 1000 gives top 185, bottom 685, left 25 and
					// right 565; a target at left 10 gives -5, clamped to 0.
					if (top_params.height < 0) top_params.height = 0;
					bottom_params.height = wholeScreen.bottom - (visibleRect.bottom + 15);
					if (bottom_params.height < 0) bottom_params.height = 0;
					left_params.width = visibleRect.left - 15;
					if (left_params.width < 0) left_params.width = 0;
					right_params.width = wholeScreen.right - (visibleRect.right + 15);
					if (right_params.width < 0) right_params.width = 0;

					_top.setLayoutParams(top_params);
					_bottom.setLayoutParams(bottom_params);
					_left.setLayoutParams(left_params);
					_right.setLayoutParams(right_params);

					invalidate();

					// Only one of the two receives middleClick, so a shown button is the only way
					// to dismiss.
					if(_useButton) {
						Button btnDismiss = (Button)findViewById(R.id.btnDismiss);
						btnDismiss.setTypeface(font);
						btnDismiss.setText(_buttonText);
						btnDismiss.setVisibility(View.VISIBLE);
						btnDismiss.setOnClickListener(middleClick);
					} else {
						_middle.setOnClickListener(middleClick);
					}
					// ValueAnimator exists only from Honeycomb on; older versions get the faded
					// colour at once with no animation.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						int colorFrom = getResources().getColor(R.color.walkthough_highlight_1);
						int colorTo = getResources().getColor(R.color.walkthough_highlight_2);
						// Pulses the middle between two colours every 350ms, reversing, with no
						// end until the overlay is dismissed.
						ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
						_pulseAnimation = animation;
						animation.setDuration(350);
						animation.setRepeatCount(ValueAnimator.INFINITE);
						animation.setRepeatMode(ValueAnimator.REVERSE);
						animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animator) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									_middle.setBackgroundColor((Integer)animator.getAnimatedValue());
							}
						});
						animation.start();

						// A second, one-shot animation fades the four strips from transparent to
						// the faded colour over one second, while the caps fade in alongside.
						colorFrom = getResources().getColor(android.R.color.transparent);
						colorTo = getResources().getColor(R.color.walkthough_highlight_faded);
						animation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
						animation.setDuration(1000); 
						animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

							@Override
							public void onAnimationUpdate(ValueAnimator animator) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									int color = (Integer)animator.getAnimatedValue();
									_top.setBackgroundColor(color);
									_bottom.setBackgroundColor(color);
									_left.setBackgroundColor(color);
									_right.setBackgroundColor(color);
									// The caps' alpha follows play time over duration; for
									// example, 500ms into the 1000ms fade gives 0.5.
									float percentComplete = (float)animator.getCurrentPlayTime() / (float)animator.getDuration();
									_top_cap.setAlpha(percentComplete);
									_bottom_cap.setAlpha(percentComplete);
									_left_cap.setAlpha(percentComplete);
									_right_cap.setAlpha(percentComplete);
								}
							}
						});
						animation.start(); 
					} else {
						int fade = getResources().getColor(R.color.walkthough_highlight_faded);
						_top.setBackgroundColor(fade);
						_bottom.setBackgroundColor(fade);
						_left.setBackgroundColor(fade);
						_right.setBackgroundColor(fade);
					}
				}          
			});
			addView(content);
		}
	}

	public void setEnableClickThrough(boolean enable) {
		_enableClickThrough = enable;
		invalidate();
	}
}
