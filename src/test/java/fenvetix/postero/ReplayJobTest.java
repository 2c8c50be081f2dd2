package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;

@RunWith(RobolectricTestRunner.class)
public class ReplayJobTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void probe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		JSONObject b = player("Mira");
		JSONObject mira = Provider.getPlayerState(app);
		JSONObject a = player("Deneb");
		JSONArray seats = new JSONArray().put(a).put(b);
		Level level = new Level(app.getResources().getXml(R.xml.level1), app);
		Intent game = new Intent(app, MainActivityTestVersion.class).putExtra("levelDef", level.toXMLString(app)).putExtra("gameID", 77)
				.putExtra("multiplayer", true).putExtra("multiplayers", seats.toString());
		MainActivityTestVersion m = Robolectric.buildActivity(MainActivityTestVersion.class, game).setup().get();
		View loading = m.findViewById(R.id.txtLoading);
		TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
		MyGLSurfaceView gl = m.findViewById(R.id.glsurfaceview);
		MyRenderer r = (MyRenderer) field(gl, "_renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < 5; i++) frame(gl, r);
		m.findViewById(R.id.btnSkipIntro).performClick();
		for (int i = 0; i < 40; i++) frame(gl, r);
		StartupJobTest.show(m);
		System.out.println("JOB15 mode " + r.getTouchMode());
		for (View v : all(m.findViewById(R.id.rootView)))
			if (v.getId() == R.id.btnPositive && v.isShown()) { System.out.println("JOB15 positive " + ((TextView) v).getText()); v.performClick(); }
		for (int i = 0; i < 20; i++) frame(gl, r);
		System.out.println("JOB15 mode " + r.getTouchMode() + " skip " + m.findViewById(R.id.btnSkip).getVisibility());
		m.findViewById(R.id.btnSkip).performClick();
		for (int i = 0; i < 40; i++) frame(gl, r);
		StartupJobTest.show(m);
		System.out.println("JOB15 replay " + Provider.GetLastReplay(app));
		shown(m, R.id.btnSaveReplay).performClick();
		android.widget.EditText cap = (android.widget.EditText) shown(m, R.id.txtCaption);
		System.out.println("JOB15 cap " + cap);
		StartupJobTest.show(m);
		cap.setText("Skipped");
		((android.widget.CheckBox) shown(m, R.id.chkShareReplay)).setChecked(true);
		((View) cap.getParent().getParent().getParent()).findViewById(R.id.btnPositive).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(2000);
		System.out.println("JOB15 listed " + Provider.listReplays(app, 10, "date"));
		System.out.println("JOB15 init " + (Provider.GetLastGameState(app) + "").length() + " final " + (Provider.GetFinalGameState(app) + "").length());

		Provider.savePlayerStateLocal(app, mira);
		Provider.setForceStatsRefresh();
		CommunityReplays cr = Robolectric.buildActivity(CommunityReplays.class).setup().get();
		android.widget.ListView top = (android.widget.ListView) ((ViewGroup) cr.findViewById(R.id.container)).findViewById(android.R.id.list);
		TestSupport.waitFor(() -> top.getAdapter() != null && top.getAdapter().getCount() == 1);
		StartupJobTest.show(cr);
		top.performItemClick(top.getAdapter().getView(0, null, top), 0, 0);
		StartupJobTest.show(cr);
		shown(cr, R.id.btnUseMap).performClick();
		Intent launch = shadowOf(cr).getNextStartedActivity();
		System.out.println("JOB15 launch " + launch.getExtras());
		LaunchReplayActivity la = Robolectric.buildActivity(LaunchReplayActivity.class, launch).setup().get();
		Intent view = TestSupport.nextStarted(la);
		System.out.println("JOB15 view " + view.getExtras());
		ViewReplayActivity v = Robolectric.buildActivity(ViewReplayActivity.class, view).setup().get();
		View loading2 = v.findViewById(R.id.txtLoading);
		TestSupport.waitFor(() -> loading2.getVisibility() == View.GONE);
		MyGLSurfaceView gl2 = v.findViewById(R.id.glsurfaceview);
		MyRenderer r2 = (MyRenderer) field(gl2, "_renderer");
		r2.onSurfaceCreated(null, null);
		r2.onSurfaceChanged(null, 800, 480);
		for (int i = 0; i < 5; i++) frame(gl2, r2);
		StartupJobTest.show(v);
		v.findViewById(R.id.btnSkipIntro).performClick();
		for (int i = 0; i < 60; i++) frame(gl2, r2);
		StartupJobTest.show(v);
		System.out.println("JOB15 mode " + r2.getTouchMode() + " finishing " + v.isFinishing());
		RatingView stars = (RatingView) ((ViewGroup) shown(v, R.id.ratingsParent)).getChildAt(0);
		stars.layout(0, 0, 500, 100);
		touch(stars, android.view.MotionEvent.ACTION_DOWN, 450);
		touch(stars, android.view.MotionEvent.ACTION_MOVE, 350);
		touch(stars, android.view.MotionEvent.ACTION_UP, 350);
		shown(v, R.id.btnPositive).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("JOB15 finishing " + v.isFinishing());
		TestSupport.waitFor(() -> Provider.getReplay(app, 5, false).optInt("userRating") == 4);
		System.out.println("JOB15 rated " + Provider.listReplays(app, 10, "rating"));
	}

	private void frame(MyGLSurfaceView gl, MyRenderer r) throws Exception {
		Thread.sleep(20);
		r.onDrawFrame(null);
		java.util.concurrent.CountDownLatch l = new java.util.concurrent.CountDownLatch(1);
		gl.queueEvent(l::countDown);
		assertTrue(l.await(5, java.util.concurrent.TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	static void touch(View v, int action, float x) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, 50, 0));
	}

	static View shown(android.app.Activity a, int id) {
		View found = null;
		for (View v : all(a.findViewById(R.id.rootView))) if (v.getId() == id && v.isShown()) found = v;
		return found;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static java.util.List<View> all(View root) {
		java.util.List<View> out = new java.util.ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
		return out;
	}

	/** A registered player with one ship, as a game's players array holds them. */
	private JSONObject player(String name) throws Exception {
		int id = TestSupport.registerPlayer(app, name, true);
		JSONObject base = Provider.getShipBases(app, true).getJSONObject(0);
		JSONObject ship = new JSONObject(base.toString()).put("ID", 0).put("Name", name + " One").put("Level", 1).put("ShipBaseID", base.getInt("ID"))
				.put("BaseName", base.getString("Name")).put("CreditsSpent", base.getInt("Cost"));
		JSONArray props = ship.getJSONArray("equipProps");
		for (int i = 0; i < props.length(); i++) props.getJSONObject(i).put("Value", props.getJSONObject(i).getInt("InitValue"));
		ship.put("ID", Provider.updateShip(app, ship));
		return new JSONObject().put("id", id).put("name", name).put("xp", 0).put("accepted", true).put("alive", true).put("ships", new JSONArray().put(ship));
	}
}
