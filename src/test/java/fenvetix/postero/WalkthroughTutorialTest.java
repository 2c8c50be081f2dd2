package fenvetix.postero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenvetix.postero.provider.Provider;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTutorialTest {

	static Object field(Object o, String name) throws Exception {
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void drain(GLSurfaceView v) throws Exception {
		java.util.concurrent.CountDownLatch l = new java.util.concurrent.CountDownLatch(1);
		v.queueEvent(l::countDown);
		assertTrue(l.await(5, java.util.concurrent.TimeUnit.SECONDS));
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	static float[] screen(MyRenderer mr, float x, float y) throws Exception {
		fenvetix.postero.provider.Camera2 c = (fenvetix.postero.provider.Camera2) field(field(mr, "theGame"), "theCamera");
		float[] out = new float[4];
		android.opengl.Matrix.multiplyMV(out, 0, c.arena_VPMatrix, 0, new float[] {x, y, 0, 1}, 0);
		return new float[] {(out[0] / out[3] + 1) / 2 * 800, 480 - (out[1] / out[3] + 1) / 2 * 480};
	}

	static List<View> all(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
		return out;
	}

	static String dialogs(Activity a) {
		StringBuilder b = new StringBuilder();
		for (View v : all(a.getWindow().getDecorView())) {
			if ((v.getId() == R.id.title || v.getId() == R.id.message) && v.isShown()) b.append(((TextView) v).getText()).append(" / ");
			if ((v.getId() == R.id.btnPositive || v.getId() == R.id.btnNegative) && v.isShown()) b.append("[").append(((TextView) v).getText()).append("] ");
		}
		return b.toString();
	}

	static View button(Activity a, int id) {
		View ok = null;
		for (View v : all(a.getWindow().getDecorView())) if (v.getId() == id && v.isShown()) ok = v;
		return ok;
	}

	static void pump(MyGLSurfaceView view, MyRenderer mr, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Thread.sleep(16);
			mr.onDrawFrame(null);
			drain(view);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	@Test
	public void explore() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TestSupport.registerPlayer(ctx, "Rookie", false);
		JSONObject base = Provider.getShipBases(ctx, true).getJSONObject(0);
		JSONObject ship = new JSONObject(base.toString());
		ship.put("ID", 0).put("ShipBaseID", base.getInt("ID")).put("Name", "Lancer");
		for (int i = 0; i < ship.getJSONArray("equipProps").length(); i++) {
			JSONObject p = ship.getJSONArray("equipProps").getJSONObject(i);
			p.put("Value", p.getInt("InitValue"));
		}
		int sid = Provider.updateShip(ctx, ship);
		ship.put("ID", sid);
		Intent i = new Intent(ctx, TutorialGameActivity.class);
		i.putExtra("levelID", R.xml.tutorial1);
		i.putExtra("offlineShips", new JSONArray().put(new JSONArray().put(ship)).toString());
		TutorialGameActivity act = Robolectric.buildActivity(TutorialGameActivity.class, i).setup().get();
		MyGLSurfaceView view = act.findViewById(R.id.glsurfaceview);
		TestSupport.waitFor(() -> act.findViewById(R.id.txtLoading).getVisibility() != View.VISIBLE);
		MyRenderer mr = (MyRenderer) field(view, "_renderer");
		mr.onSurfaceCreated(null, null);
		mr.onSurfaceChanged(null, 800, 480);
		pump(view, mr, 5);
		System.out.println("PROBE skip " + act.findViewById(R.id.btnSkipIntro).getVisibility() + " mode " + mr.getTouchMode());
		act.findViewById(R.id.btnSkipIntro).performClick();
		pump(view, mr, 10);
		System.out.println("PROBE mode " + mr.getTouchMode() + " dialogs " + dialogs(act));
		for (int k = 0; k < 5 && button(act, R.id.btnPositive) != null; k++) { button(act, R.id.btnPositive).performClick(); idle(); System.out.println("PROBE dialogs " + dialogs(act)); }
		act.findViewById(R.id.chkLook).performClick();
		drain(view); idle();
		System.out.println("PROBE after look mode " + mr.getTouchMode() + " dialogs " + dialogs(act));
		for (int k = 0; k < 5 && button(act, R.id.btnPositive) != null; k++) { button(act, R.id.btnPositive).performClick(); idle(); }
		float tx = Float.parseFloat(System.getProperty("tx", "5")), ty = Float.parseFloat(System.getProperty("ty", "2"));
		for (int shot = 0; shot < 2; shot++) {
		fenvetix.postero.provider.Vector3D sp = mr.getActivePlayer().activeShip.getPosition();
		double d = Math.hypot(tx - sp.x, ty - sp.y);
		float[] s = screen(mr, (float) (sp.x + (tx - sp.x) * 6 / d), (float) (sp.y + (ty - sp.y) * 6 / d));
		System.out.println("PROBE aim at " + s[0] + "," + s[1] + " ship " + sp.x + "," + sp.y);
		touch(view, MotionEvent.ACTION_DOWN, s[0], s[1]);
		touch(view, MotionEvent.ACTION_MOVE, s[0], s[1]);
		touch(view, MotionEvent.ACTION_UP, s[0], s[1]);
		drain(view); idle();
		System.out.println("PROBE mode " + mr.getTouchMode() + " fire " + act.findViewById(R.id.btnFire).getVisibility());
		act.findViewById(R.id.btnFire).performClick();
		drain(view); idle();
		long t0 = System.currentTimeMillis();
		for (int k = 0; k < 100; k++) {
			pump(view, mr, 3);
			java.util.List w = (java.util.List) field(field(mr, "theGame"), "activeWeapons");
			System.out.println("PROBE t=" + (System.currentTimeMillis() - t0) + " mode " + mr.getTouchMode() + " dialogs " + dialogs(act) + " w " + (w.isEmpty() ? "-" : ((fenvetix.postero.provider.IWeapon) w.get(0)).getPosition().x + "," + ((fenvetix.postero.provider.IWeapon) w.get(0)).getPosition().y) + " targets " + ((java.util.List) field(field(mr, "theGame"), "targets")).size() + " n " + field(act, "_numTargets"));
			if (button(act, R.id.btnPositive) != null && dialogs(act).contains("Gravity")) button(act, R.id.btnPositive).performClick();
			if (mr.getTouchMode() == MyRenderer.TouchMode.aim && k > 5) break;
		}
		}
	}
}
