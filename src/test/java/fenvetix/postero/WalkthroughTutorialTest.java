package fenvetix.postero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fenvetix.postero.provider.Provider;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTutorialTest {

	private static Object field(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (c != null) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void explore() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		int id = TestSupport.registerPlayer(ctx, "Rookie", false);
		System.out.println("player " + id + " state " + Provider.getPlayerState(ctx));
		ActivityController<MultiplayerEntry> entryC = Robolectric.buildActivity(MultiplayerEntry.class).setup();
		MultiplayerEntry entry = entryC.get();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			idle();
			next = shadowOf(entry).getNextStartedActivity();
			if (next == null) Thread.sleep(100);
		}
		System.out.println("next " + next);
		SpacePort port = Robolectric.buildActivity(SpacePort.class, next).setup().get();
		Object gl = null;
		for (int i = 0; i < 100 && gl == null; i++) {
			idle();
			gl = field(port, "_spacePortGL");
			if (gl == null) Thread.sleep(100);
		}
		System.out.println("gl " + gl + " ships " + field(port, "_ships"));
		SpacePortRenderer r = (SpacePortRenderer) field(gl, "_renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < 10 && !r.getHasLoaded(); i++) r.onDrawFrame(null);
		System.out.println("loaded " + r.getHasLoaded());
		Button btnSelect = (Button) port.findViewById(R.id.btnSelect);
		for (int x = 0; x < 800 && btnSelect.getVisibility() != View.VISIBLE; x += 20) {
			for (int y = 0; y < 480 && btnSelect.getVisibility() != View.VISIBLE; y += 20) {
				long t = SystemClock.uptimeMillis();
				((View) gl).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				((View) gl).dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
				idle();
				if (btnSelect.getVisibility() == View.VISIBLE) System.out.println("hit at " + x + "," + y);
			}
		}
		btnSelect.performClick();
		System.out.println("finishing " + port.isFinishing() + " result " + shadowOf(port).getResultCode() + " " + shadowOf(port).getResultIntent());
	}
}
