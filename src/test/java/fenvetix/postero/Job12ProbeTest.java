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
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenvetix.postero.provider.Provider;

@RunWith(RobolectricTestRunner.class)
public class Job12ProbeTest {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T t = find(((ViewGroup) root).getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
	}

	static java.util.List<View> all(View root) {
		java.util.List<View> out = new java.util.ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
		return out;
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

	static String console(Activity act) {
		ListView lv = act.findViewById(R.id.lvConsole);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) b.append(lv.getAdapter().getItem(i)).append(" | ");
		return b.toString();
	}

	static void pump(Activity act, MyGLSurfaceView view, MyRenderer mr, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Thread.sleep(30);
			mr.onDrawFrame(null);
			drain(view);
			idleFor(30);
		}
	}

	@Test
	public void probe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Context ctx = RuntimeEnvironment.getApplication();
		TestSupport.registerPlayer(ctx, "Solo", true);
		JSONObject base = Provider.getShipBases(ctx, true).getJSONObject(0);
		JSONObject ship = new JSONObject(base.toString());
		ship.put("ID", 0).put("ShipBaseID", base.getInt("ID")).put("Name", "Lancer");
		for (int i = 0; i < ship.getJSONArray("equipProps").length(); i++) {
			JSONObject p = ship.getJSONArray("equipProps").getJSONObject(i);
			p.put("Value", p.getInt("InitValue"));
		}
		int id = Provider.updateShip(ctx, ship);
		System.out.println("PROBE ship " + id);

		SelectGameActivity select = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
		select.findViewById(R.id.btnNewGame).performClick();
		Intent i = shadowOf(select).getNextStartedActivity();
		CreateGameMultiplayerActivity create = Robolectric.buildActivity(CreateGameMultiplayerActivity.class, i).setup().get();
		ListView friends = create.findViewById(R.id.lstFriends);
		System.out.println("PROBE friends " + friends.getAdapter().getCount());
		friends.getAdapter().getView(3, null, friends).performClick();
		create.findViewById(R.id.btnInitGame).performClick();
		Intent portIntent = null;
		for (int n = 0; n < 100 && portIntent == null; n++) {
			Thread.sleep(50);
			idle();
			portIntent = shadowOf(create).getNextStartedActivity();
		}
		System.out.println("PROBE port " + portIntent);
		SpacePort port = Robolectric.buildActivity(SpacePort.class, portIntent).setup().get();
		ViewGroup llPortParent = port.findViewById(R.id.llPortParent);
		for (int n = 0; n < 100 && llPortParent.getChildCount() == 0; n++) {
			Thread.sleep(50);
			idle();
		}
		GLSurfaceView gl = (GLSurfaceView) llPortParent.getChildAt(0);
		GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) field(gl, "_renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		r.onDrawFrame(null);
		TextView txtShipName = port.findViewById(R.id.txtShipName);
		for (int y = 0; y < 480 && txtShipName.getText().length() == 0; y += 20)
			for (int x = 0; x < 800 && txtShipName.getText().length() == 0; x += 20) {
				tap(gl, x, y);
				idle();
			}
		System.out.println("PROBE selected " + txtShipName.getText());
		port.findViewById(R.id.btnSelect).performClick();
		System.out.println("PROBE result " + shadowOf(port).getResultCode() + " " + shadowOf(port).getResultIntent());
		shadowOf(create).receiveResult(portIntent, Activity.RESULT_OK, shadowOf(port).getResultIntent());
		Intent game = shadowOf(create).getNextStartedActivity();
		System.out.println("PROBE game " + game);
		MainActivityTestVersion act = Robolectric.buildActivity(MainActivityTestVersion.class, game).setup().get();
		MyGLSurfaceView view = act.findViewById(R.id.glsurfaceview);
		View txtLoading = act.findViewById(R.id.txtLoading);
		for (int n = 0; n < 200 && txtLoading.getVisibility() == View.VISIBLE; n++) {
			Thread.sleep(50);
			idle();
		}
		System.out.println("PROBE loaded " + txtLoading.getVisibility());
		MyRenderer mr = (MyRenderer) field(view, "_renderer");
		mr.onSurfaceCreated(null, null);
		mr.onSurfaceChanged(null, 800, 480);
		long t0 = System.currentTimeMillis();
		pump(act, view, mr, 5);
		System.out.println("PROBE skip intro visible " + act.findViewById(R.id.btnSkipIntro).getVisibility());
		act.findViewById(R.id.btnSkipIntro).performClick();
		pump(act, view, mr, 10);
		System.out.println("PROBE mode " + mr.getTouchMode() + " look " + ((android.widget.CheckBox) act.findViewById(R.id.chkLook)).isChecked());
		// weapon wheel
		act.findViewById(R.id.llSelectWeapon).performClick();
		idle();
		View torpedo = null;
		for (View v : all(act.findViewById(R.id.rootView))) {
			if (v.getId() == R.id.txtInventoryName) System.out.println("PROBE wheel item " + ((TextView) v).getText() + " " + v.isShown());
			if (v.getId() == R.id.txtInventoryName && ((TextView) v).getText().toString().equals("Torpedo")) torpedo = (View) v.getParent();
		}
		while (torpedo != null && !torpedo.hasOnClickListeners()) torpedo = (View) torpedo.getParent();
		torpedo.performClick();
		idle();
		System.out.println("PROBE weapon " + ((TextView) act.findViewById(R.id.txtSelectWeapon)).getText());
		act.findViewById(R.id.chkLook).performClick();
		drain(view);
		System.out.println("PROBE look " + ((android.widget.CheckBox) act.findViewById(R.id.chkLook)).isChecked());
		float[] s = screen(mr, -6, 0);
		System.out.println("PROBE planet at " + s[0] + "," + s[1] + " ship " + mr.getActivePlayer().activeShip.getPosition());
		touch(view, MotionEvent.ACTION_DOWN, s[0], s[1]);
		touch(view, MotionEvent.ACTION_MOVE, s[0], s[1]);
		touch(view, MotionEvent.ACTION_UP, s[0], s[1]);
		drain(view);
		idle();
		System.out.println("PROBE mode " + mr.getTouchMode() + " fire " + act.findViewById(R.id.btnFire).getVisibility() + " power " + ((TextView) act.findViewById(R.id.txtPowerValue)).getText());
		touch(act.findViewById(R.id.btnIncreasePower), MotionEvent.ACTION_DOWN, 1, 1);
		touch(act.findViewById(R.id.btnIncreasePower), MotionEvent.ACTION_UP, 1, 1);
		idle();
		System.out.println("PROBE power " + ((TextView) act.findViewById(R.id.txtPowerValue)).getText());
		act.findViewById(R.id.btnFire).performClick();
		drain(view);
		for (int k = 0; k < 40; k++) {
			pump(act, view, mr, 30);
			if (act.findViewById(R.id.btnSkip).getVisibility() == View.VISIBLE && mr.getTouchMode() == MyRenderer.TouchMode.startThrust) {
				System.out.println("PROBE skip");
				act.findViewById(R.id.btnSkip).performClick();
			}
			View ok = null;
			for (View v : all(act.findViewById(R.id.rootView))) if (v.getId() == R.id.btnPositive && v.isShown() && v.isEnabled()) ok = v;
			if (ok != null) {
				String msg = "";
				for (View v : all((View) ok.getParent().getParent().getParent())) if (v.getId() == R.id.message) msg = ((TextView) v).getText().toString();
				System.out.println("PROBE dialog " + msg);
				if (msg.contains("turn to shoot") && !mr.getActivePlayer().getIsBot() && !msg.contains("Bot")) { System.out.println("PROBE surrender time"); ok.performClick(); pump(act, view, mr, 30); act.onBackPressed(); idle();
					for (View v : all(act.findViewById(R.id.rootView))) if (v.getId() == R.id.btnNegative && v.isShown()) { System.out.println("PROBE neg " + ((TextView) v).getText()); v.performClick(); }
				} else ok.performClick();
			}
			System.out.println("PROBE t=" + (System.currentTimeMillis() - t0) + " mode " + mr.getTouchMode() + " active " + mr.getActivePlayer().name + " bot " + mr.getActivePlayer().getIsBot() + " finishing " + act.isFinishing() + " console " + console(act));
			if (act.isFinishing()) break;
		}
		System.out.println("PROBE 600 frames in " + (System.currentTimeMillis() - t0));
	}
}
