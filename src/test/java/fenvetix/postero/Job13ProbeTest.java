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
			ship.put("ID", 0);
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
		org.robolectric.shadows.ShadowActivity.IntentForResult ifr = null;
		for (int i = 0; i < 200 && ifr == null; i++) { shadowOf(Looper.getMainLooper()).idle(); ifr = shadowOf(q).getNextStartedActivityForResult(); Thread.sleep(50); }
		System.out.println("QS started " + ifr.intent);
		Intent ships = pickShips(ifr.intent);
		shadowOf(q).receiveResult(ifr.intent, Activity.RESULT_OK, ships);
		waitFor(q::isFinishing);
		System.out.println("QS result " + shadowOf(q).getResultIntent().getExtras());

		use(b);
		System.out.println("B id " + Provider.getPlayerID(app) + " games " + Provider.getGames(app));
		QuickStartGameActivity q2 = Robolectric.buildActivity(QuickStartGameActivity.class).setup().get();
		Intent inv = next(q2);
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		Intent more; while ((more = shadowOf(q2).getNextStartedActivity()) != null) System.out.println("more " + more + " " + more.getExtras());
		System.out.println("first " + inv.getExtras());
		System.out.println("B found " + inv);
		HandleGameInviteActivity2 h = Robolectric.buildActivity(HandleGameInviteActivity2.class, inv).setup().get();
		waitFor(() -> h.findViewById(R.id.btnSelectShips).isEnabled());
		h.findViewById(R.id.btnSelectShips).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult p = shadowOf(h).getNextStartedActivityForResult();
		shadowOf(h).receiveResult(p.intent, Activity.RESULT_OK, pickShips(p.intent));
		shadowOf(Looper.getMainLooper()).idle();
		h.findViewById(R.id.btnAccept).performClick();
		Intent start = next(h);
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
		Intent st = shadowOf(g).getNextStartedActivity();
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
		Intent game = next(s2);
		System.out.println("A game " + game.getExtras().keySet());
		MainActivityTestVersion m = Robolectric.buildActivity(MainActivityTestVersion.class, game).setup().get();
		System.out.println("main created");
	}

	static Object getField(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Intent next(Activity a) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
