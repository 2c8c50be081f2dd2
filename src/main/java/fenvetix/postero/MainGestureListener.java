/*
 * Implements all six gesture callbacks as no-ops; the boolean ones return false, so no gesture is
 * reported as consumed.
 */
package fenvetix.postero;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class MainGestureListener implements GestureDetector.OnGestureListener {

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

}
