package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import fenvetix.postero.provider.Provider;

@RunWith(RobolectricTestRunner.class)
public class SpacePortJobTest {

	@Test
	public void buysAndSavesAShipFromSpacePort() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestSupport.registerPlayer(app, "Dock", true);

		SpacePort port = Robolectric.buildActivity(SpacePort.class).setup().get();
		waitFor(() -> ((ViewGroup) port.findViewById(R.id.llPortParent)).getChildCount() > 0);
		port.findViewById(R.id.btnNew).performClick();
		Intent edit = shadowOf(port).getNextStartedActivity();
		EditPlayerShip editor = null;
		org.robolectric.android.controller.ActivityController<EditPlayerShip> ec = Robolectric.buildActivity(EditPlayerShip.class, edit);
		try { ec.setup(); } catch (Throwable t) { System.out.println("THROWN " + t); }
		editor = ec.get();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		PlayerShipBases bases = Robolectric.buildActivity(PlayerShipBases.class, pick).setup().get();
		waitFor(() -> bases.findViewById(R.id.txtShipType) != null && ((android.widget.TextView) bases.findViewById(R.id.txtShipType)).getText().length() > 0);
		StartupJobTest.show(bases);
		bases.findViewById(R.id.btnSelect).performClick();
		StartupJobTest.show(bases);
		clickPositive(bases);
		waitFor(bases::isFinishing);
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(bases).getResultIntent());
		waitFor(() -> Provider.getPlayerShips(app, false).length() > 0);
		StartupJobTest.show(editor);
		editor.findViewById(R.id.btnSave).performClick();
		waitFor(editor::isFinishing);
		System.out.println(Provider.getPlayerShips(app, true));
	}

	@Test
	public void upgradesAShipFromSpacePort() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TestSupport.registerPlayer(app, "Forge", true);
		JSONObject player = Provider.getPlayerState(app);
		player.put("credits", 1000);
		Provider.savePlayerStateLocal(app, player);
		Provider.logAddCredits(app, 1000);
		// a ship bought earlier
		Provider.getShipBases(app, false);
		SpacePort port = Robolectric.buildActivity(SpacePort.class).setup().get();
		waitFor(() -> ((ViewGroup) port.findViewById(R.id.llPortParent)).getChildCount() > 0);
		port.findViewById(R.id.btnNew).performClick();
		Intent edit = shadowOf(port).getNextStartedActivity();
		EditPlayerShip editor = Robolectric.buildActivity(EditPlayerShip.class, edit).setup().get();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		PlayerShipBases bases = Robolectric.buildActivity(PlayerShipBases.class, pick).setup().get();
		waitFor(() -> ((android.widget.TextView) bases.findViewById(R.id.txtShipType)).getText().length() > 0);
		bases.findViewById(R.id.btnSelect).performClick();
		clickPositive(bases);
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, shadowOf(bases).getResultIntent());
		waitFor(() -> Provider.getPlayerShips(app, false).length() > 0);
		editor.findViewById(R.id.btnSave).performClick();
		waitFor(editor::isFinishing);

		SpacePort port2 = Robolectric.buildActivity(SpacePort.class).setup().get();
		waitFor(() -> ((ViewGroup) port2.findViewById(R.id.llPortParent)).getChildCount() > 0);
		SpacePortGL gl = (SpacePortGL) ((ViewGroup) port2.findViewById(R.id.llPortParent)).getChildAt(0);
		java.lang.reflect.Field f = SpacePortGL.class.getDeclaredField("_renderer");
		f.setAccessible(true);
		SpacePortRenderer r = (SpacePortRenderer) f.get(gl);
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		r.onDrawFrame(null);
		View modify = port2.findViewById(R.id.btnModify);
		for (int x = 20; x < 800 && modify.getVisibility() != View.VISIBLE; x += 40) {
			for (int y = 20; y < 480 && modify.getVisibility() != View.VISIBLE; y += 40) {
				long t = android.os.SystemClock.uptimeMillis();
				gl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
				gl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		StartupJobTest.show(port2);
		modify.performClick();
		Intent edit2 = shadowOf(port2).getNextStartedActivity();
		EditPlayerShip ed = Robolectric.buildActivity(EditPlayerShip.class, edit2).setup().get();
		waitFor(() -> ((android.widget.TextView) ed.findViewById(R.id.txtBaseType)).getText().length() > 0);
		StartupJobTest.show(ed);
		ed.findViewById(R.id.btnUpgradePower).performClick();
		StartupJobTest.show(ed);
		clickPositive(ed);
		StartupJobTest.show(ed);
		System.out.println(Provider.getPlayerState(app));
		System.out.println(Provider.getPlayerShips(app, false));
	}

	static void clickPositive(Activity a) {
		View b = a.getWindow().getDecorView().findViewById(R.id.btnPositive);
		assertNotNull(b);
		b.performClick();
		for (int i = 0; i < 20; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	static void dump(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View c = g.getChildAt(i);
				if (g instanceof android.widget.LinearLayout && c.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams)
					System.out.println("BAD " + port(g) + " > " + port(c));
				dump(c);
			}
		}
	}
	static String port(View v) { return v.getClass().getSimpleName() + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""); }

	static void waitFor(BooleanSupplier c) {
		TestSupport.waitFor(c);
	}
}
