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

	@Test
	public void probe() throws Exception {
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
		MyRenderer.TouchMode last = null;
		for (int n = 0; n < 600; n++) {
			mr.onDrawFrame(null);
			idle();
			if (mr.getTouchMode() != last) {
				last = mr.getTouchMode();
				System.out.println("PROBE frame " + n + " t=" + (System.currentTimeMillis() - t0) + " mode " + last + " active " + mr.getActivePlayer().name + " bot " + mr.getActivePlayer().getIsBot());
			}
		}
		System.out.println("PROBE 600 frames in " + (System.currentTimeMillis() - t0));
	}
}
