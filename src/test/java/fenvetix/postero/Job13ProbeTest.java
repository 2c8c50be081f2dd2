package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import fenvetix.postero.provider.Provider;

@RunWith(RobolectricTestRunner.class)
public class Job13ProbeTest {
	Context app;

	JSONObject register(String name) throws Exception {
		TestSupport.registerPlayer(app, name, true);
		JSONObject state = Provider.getPlayerState(app);
		state.put("walkthroughProgress", 9);
		Provider.savePlayerStateLocal(app, state);
		JSONObject base = Provider.getShipBases(app, true).getJSONObject(0);
		for (int n = 0; n < 3; n++) {
			JSONObject ship = new JSONObject(base.toString());
			ship.put("ID", 0).put("Level", 1);
			ship.put("ShipBaseID", base.getInt("ID")).put("BaseName", base.getString("Name")).put("Name", name + n).put("CreditsSpent", base.getInt("Cost"));
			JSONArray props = ship.getJSONArray("equipProps");
			for (int i = 0; i < props.length(); i++) props.getJSONObject(i).put("Value", props.getJSONObject(i).getInt("InitValue"));
			Provider.updateShip(app, ship);
		}
		return state;
	}

	void use(JSONObject state) {
		Provider.savePlayerStateLocal(app, state);
		Provider.setForceShipRefresh();
	}

	Intent pickShips(Intent pick) throws Exception {
		SpacePort port = Robolectric.buildActivity(SpacePort.class, pick).setup().get();
		waitFor(() -> ((ViewGroup) port.findViewById(R.id.llPortParent)).getChildCount() > 0);
		SpacePortRenderer sr = (SpacePortRenderer) getField(getField(port, "_spacePortGL"), "_renderer");
		sr.onSurfaceCreated(null, null);
		sr.onSurfaceChanged(null, 800, 480);
		sr.onDrawFrame(null);
		System.out.println("repairBot " + getField(sr, "_repairBot") + " loaded " + sr.getHasLoaded() + " " + sr);
		java.lang.reflect.Field f = SpacePort.class.getDeclaredField("shipSelected");
		f.setAccessible(true);
		AdapterView.OnItemSelectedListener l = (AdapterView.OnItemSelectedListener) f.get(port);
		int n = pick.getIntExtra("numShips", 1);
		for (int i = 0; i < n; i++) {
			l.onItemSelected(null, null, i, i);
			port.findViewById(R.id.btnSelect).performClick();
		}
		assertTrue(port.isFinishing());
		return shadowOf(port).getResultIntent();
	}

	@Test
	public void probe() throws Exception {
		app = RuntimeEnvironment.getApplication();
		JSONObject a = register("Alpha");
		JSONObject b = register("Bravo");
		use(a);
		QuickStartGameActivity q = Robolectric.buildActivity(QuickStartGameActivity.class).setup().get();
		Intent sp = next(SpacePort.class);
		shadowOf(q).receiveResult(sp, Activity.RESULT_OK, pickShips(sp));
		waitFor(q::isFinishing);
		System.out.println("QS result " + shadowOf(q).getResultIntent().getExtras());

		System.out.println("A id " + Provider.getPlayerID(app) + " games " + Provider.getGames(app));
		use(b);
		System.out.println("B id " + Provider.getPlayerID(app) + " games " + Provider.getGames(app));
		QuickStartGameActivity q2 = Robolectric.buildActivity(QuickStartGameActivity.class).create().start().resume().get();
		Intent inv = next(HandleGameInviteActivity2.class);
		System.out.println("B found " + inv);
		HandleGameInviteActivity2 h = Robolectric.buildActivity(HandleGameInviteActivity2.class, inv).setup().get();
		waitFor(() -> h.findViewById(R.id.btnSelectShips).isEnabled());
		h.findViewById(R.id.btnSelectShips).performClick();
		Intent p = next(SpacePort.class);
		shadowOf(h).receiveResult(p, Activity.RESULT_OK, pickShips(p));
		shadowOf(Looper.getMainLooper()).idle();
		h.findViewById(R.id.btnAccept).performClick();
		Intent start = next(HandleStartGameActivity.class);
		System.out.println("B start " + start.getExtras());
		HandleStartGameActivity s = Robolectric.buildActivity(HandleStartGameActivity.class, start).setup().get();
		waitFor(s::isFinishing);
		System.out.println("B start finished");

		use(a);
		MultiplayerGamesActivity g = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		android.widget.ListView lst = g.findViewById(R.id.lstGames);
		waitFor(() -> lst.getAdapter() != null);
		View row = lst.getAdapter().getView(0, null, lst);
		row.performClick();
		Intent st = next(HandleStartGameActivity.class);
		System.out.println("A row " + st.getExtras());
		HandleStartGameActivity s2 = Robolectric.buildActivity(HandleStartGameActivity.class, st).setup().get();
		waitFor(() -> getField(s2, "fleets") != null);
		Object fleets = getField(s2, "fleets");
		FleetsViewerRenderer r = (FleetsViewerRenderer) getField(fleets, "_renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		r.onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		System.out.println("start visible " + s2.findViewById(R.id.btnStartGame).getVisibility());
		s2.findViewById(R.id.btnStartGame).performClick();
		Intent game = next(MainActivityTestVersion.class);
		System.out.println("A game " + game.getExtras().keySet());
		MainActivityTestVersion m = Robolectric.buildActivity(MainActivityTestVersion.class, game).setup().get();
		System.out.println("main created");
		MyRenderer mr = (MyRenderer) getField(m.findViewById(R.id.glsurfaceview), "_renderer");
		waitFor(() -> m.findViewById(R.id.txtLoading).getVisibility() == View.GONE);
		mr.onSurfaceCreated(null, null);
		mr.onSurfaceChanged(null, 800, 480);
		frames(mr, 10);
		System.out.println("mode " + mr.getTouchMode() + " skipIntro " + m.findViewById(R.id.btnSkipIntro).getVisibility());
		m.findViewById(R.id.btnSkipIntro).performClick();
		frames(mr, 30);
		System.out.println("mode " + mr.getTouchMode());
		press(m);
		frames(mr, 10);
		System.out.println("mode " + mr.getTouchMode() + " active " + mr.getActivePlayerID());
		m.findViewById(R.id.chkLook).performClick();
		waitFor(() -> !(Boolean) getField(mr, "lookMode"));
		aimAtPlanet(mr);
		frames(mr, 5);
		System.out.println("mode " + mr.getTouchMode() + " fire " + m.findViewById(R.id.btnFire).getVisibility() + " weapon " + getField(m, "currentWeapon") + " first " + mr.getInventory().getFirstWeapon() + " sel " + mr.getActivePlayer().selectedWeaponType);
		m.findViewById(R.id.btnFire).performClick();
		waitFor(() -> mr.getTouchMode() != MyRenderer.TouchMode.aim);
		System.out.println("fired mode " + mr.getTouchMode() + " weapon " + getField(m, "currentWeapon") + " sel " + mr.getActivePlayer().selectedWeaponType);

		waitFor(() -> (Boolean) getField(mr, "_blnNewFireEffect"));
		for (int i = 0; i < 600 && m.findViewById(R.id.btnSkip).getVisibility() != View.VISIBLE; i++) { frames(mr, 1); if (i % 30 == 0) System.out.println(i + " mode " + mr.getTouchMode() + " paused " + getField(mr, "blnSimPaused") + " weapons " + ((java.util.List) getField(getField(mr, "theGame"), "activeWeapons")).size() + " pending " + getField(mr, "pendingWeapons") + " effects " + getField(getField(getField(mr, "theGame"), "_effects"), "_liveEffects") + " pos " + (((java.util.List) getField(getField(mr, "theGame"), "activeWeapons")).isEmpty() ? "" : ((fenvetix.postero.provider.Projectile) ((java.util.List) getField(getField(mr, "theGame"), "activeWeapons")).get(0)).position) + " age " + getField(mr, "_simulationAge")); }
		System.out.println("mode " + mr.getTouchMode() + " skip " + m.findViewById(R.id.btnSkip).getVisibility());
		press(m);
		m.findViewById(R.id.btnSkip).performClick();
		frames(mr, 30);
		System.out.println("mode " + mr.getTouchMode());
		press(m);
		frames(mr, 30);
		System.out.println("server turn " + Provider.getGames(app));
		String aReplay = (String) getField(m, "replayData");
		m.finish();

		use(b);
		MultiplayerGamesActivity gb = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		android.widget.ListView lb = gb.findViewById(R.id.lstGames);
		waitFor(() -> lb.getAdapter() != null);
		lb.getAdapter().getView(0, null, lb).performClick();
		Intent bs = next(HandleStartGameActivity.class);
		HandleStartGameActivity s3 = Robolectric.buildActivity(HandleStartGameActivity.class, bs).setup().get();
		waitFor(() -> getField(s3, "fleets") != null);
		FleetsViewerRenderer r3 = (FleetsViewerRenderer) getField(getField(s3, "fleets"), "_renderer");
		r3.onSurfaceCreated(null, null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		s3.findViewById(R.id.btnStartGame).performClick();
		Intent ht = next(HandleTurnActivity.class);
		HandleTurnActivity t = Robolectric.buildActivity(HandleTurnActivity.class, ht).setup().get();
		Intent bg = next(MainActivityTestVersion.class);
		System.out.println("B game extras " + bg.getExtras().keySet());
		MainActivityTestVersion mb = Robolectric.buildActivity(MainActivityTestVersion.class, bg).setup().get();
		MyRenderer rb = (MyRenderer) getField(mb.findViewById(R.id.glsurfaceview), "_renderer");
		waitFor(() -> mb.findViewById(R.id.txtLoading).getVisibility() == View.GONE);
		rb.onSurfaceCreated(null, null);
		rb.onSurfaceChanged(null, 800, 480);
		frames(rb, 10);
		for (int i = 0; i < 300 && positives(mb) == 0; i++) { frames(rb, 1); if (i % 30 == 0) System.out.println(i + " B mode " + rb.getTouchMode() + " intro " + getField(rb, "introMode") + " skipIntro " + mb.findViewById(R.id.btnSkipIntro).getVisibility() + " cam " + getField(getField(getField(rb, "theGame"), "theCamera"), "_introLengthElapsed") + " " + getField(getField(getField(rb, "theGame"), "theCamera"), "_introMode") + " dt " + getField(rb, "smoothedDeltaRealTime_ms")); }
		System.out.println("B mode " + rb.getTouchMode() + " turns " + ((java.util.List) getField(mb, "_turns")).size());
		press(mb);
		for (int i = 0; i < 900 && rb.getTouchMode() == MyRenderer.TouchMode.replay; i++) { frames(rb, 1); if (i % 60 == 0) System.out.println(i + " B mode " + rb.getTouchMode()); }
		System.out.println("B mode " + rb.getTouchMode() + " active " + rb.getActivePlayerID() + " msg " + ((android.widget.TextView) mb.findViewById(R.id.txtMessageBody)).getText());
		press(mb);
		frames(rb, 10);
		System.out.println("B mode " + rb.getTouchMode() + " active " + rb.getActivePlayerID());
	}

	static float[] screenOf(MyRenderer r) { return null; }

	static void frames(MyRenderer r, int n) {
		for (int i = 0; i < n; i++) {
			r.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			try { Thread.sleep(16); } catch (InterruptedException e) { throw new IllegalStateException(e); }
		}
	}

	/** Drags from the nearest planet's centre, as a finger on the surface would: the shot falls into it. */
	static void aimAtPlanet(MyRenderer r) {
		fenvetix.postero.provider.Game game = (fenvetix.postero.provider.Game) getField(r, "theGame");
		fenvetix.postero.provider.Vector3D ship = r.getActivePlayer().activeShip.position, target = null;
		for (fenvetix.postero.provider.PlanetDef p : game.bodies) {
			if (target == null || p.getPosition().minus(ship).modulus() < target.minus(ship).modulus()) target = p.getPosition();
		}
		android.graphics.PointF o = game.theCamera.unproject(0, 0), u = game.theCamera.unproject(100, 100);
		float x = (target.x - o.x) / (u.x - o.x) * 100, y = (target.y - o.y) / (u.y - o.y) * 100;
		r.startTouch(x, y);
		for (int i = 0; i < 5; i++) {
			r.singleTouch(x, y);
			frames(r, 1);
		}
		r.stopTouch();
		System.out.println("aim ship " + ship + " target " + target + " screen " + x + "," + y + " last " + getField(r, "lastTouchPoint"));
	}

	static int positives(Activity a) {
		java.util.List<View> found = new java.util.ArrayList<>();
		collect(a.getWindow().getDecorView(), found);
		return found.size();
	}

	static void press(Activity a) {
		java.util.List<View> found = new java.util.ArrayList<>();
		collect(a.getWindow().getDecorView(), found);
		System.out.println("positives " + found.size());
		View b = found.get(found.size() - 1);
		b.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}

	static void collect(View v, java.util.List<View> found) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v.getId() == R.id.btnPositive && v.isEnabled()) found.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
	}

	static Object getField(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			while (true) { try { c.getDeclaredField(name); break; } catch (NoSuchFieldException e) { c = c.getSuperclass(); } }
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Intent next(Class<?> cls) {
		Intent[] next = new Intent[1];
		waitFor(() -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				System.out.println("started " + i + " " + i.getExtras());
				if (i.getComponent().getClassName().equals(cls.getName())) {
					next[0] = i;
					return true;
				}
			}
			return false;
		});
		return next[0];
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("timed out");
	}
}
