/*
 * Drives the repeats with a Handler and one Runnable that reschedules itself. ACTION_DOWN clicks
 * at once and schedules the first repeat; each run schedules the next and clicks again. UP or
 * CANCEL removes the pending run, which ends the chain.
 */
package fenvetix.postero;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for buttons that act again and again while held: the click listener runs as soon
 * as the button is pressed, again after the initial interval, then once every normal interval
 * until the finger is lifted. On release (or cancel) the release listener, if any, is called.
 */
public class RepeatListener implements View.OnTouchListener {
	/**
	 * Handler() binds to the looper of the thread that builds the listener, so it must be built on
	 * the UI thread for the clicks to run there.
	 */
	private final Handler _handler = new Handler();
	private final int _initialInterval;
	private final int _normalInterval;
	private final View.OnClickListener _clickListener;
	private final View.OnClickListener _releaseListener;
	private View _downView;

	private final Runnable _repeat = new Runnable() {
		@Override
		public void run() {
			// The next run is posted before the click, so the chain keeps going even while the
			// click's work runs.
			_handler.postDelayed(this, _normalInterval);
			_clickListener.onClick(_downView);
		}
	};

	/**
	 * @param initialInterval ms the button is held before the first repeat
	 * @param normalInterval ms between the following repeats
	 * @param releaseListener may be null
	 */
	public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener, View.OnClickListener releaseListener) {
		_initialInterval = initialInterval;
		_normalInterval = normalInterval;
		_clickListener = clickListener;
		_releaseListener = releaseListener;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Clears any run left from an earlier press before starting a new chain.
				_handler.removeCallbacks(_repeat);
				_downView = view;
				_handler.postDelayed(_repeat, _initialInterval);
				_clickListener.onClick(view);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_handler.removeCallbacks(_repeat);
				_downView = null;
				if (_releaseListener != null)
					_releaseListener.onClick(view);
				return true;
		}
		// Moves and other actions are not consumed.
		return false;
	}
}
