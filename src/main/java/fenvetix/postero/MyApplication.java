/*
 * Holds the one shared helper that switches an activity's window to sticky immersive full screen.
 */
package fenvetix.postero;

import android.app.Activity;
import android.app.Application;
import android.view.View;

/**
 * The application object. Every screen runs full screen: the status and navigation bars are hidden
 * and come back only for a moment when the user swipes from an edge.
 */
public class MyApplication extends Application {

	/**
	 * Only needs the activity's window, so it may be called before setContentView and even before
	 * super.onCreate; screens call it again on every focus gain, since dialogs bring the bars back.
	 */
	public static void hideSystemUI(Activity activity) {
		// The LAYOUT flags keep the content laid out as if the bars were hidden, so it does not
		// jump when they appear. With STICKY, the bars shown by a swipe hide again by themselves.
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
