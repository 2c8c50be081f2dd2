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
import android.widget.ViewFlipper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipStats;

@RunWith(RobolectricTestRunner.class)
public class CommunityJobTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void communityShowsPlayerSnippetsAndButtons() throws Exception {
		TestSupport.registerPlayer(app, "Vega", true);
		int shipID = uploadShip("Arrow");
		playGame(shipID, 1, 150, true);

		MultiplayerGamesActivity games = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		games.findViewById(R.id.btnStats).performClick();
		Intent i = shadowOf(games).getNextStartedActivity();
		Community c = Robolectric.buildActivity(Community.class, i).setup().get();
		TestSupport.waitFor(() -> "Vega".equals(text(c, R.id.txtPlayerName)));
		ViewFlipper vf = c.findViewById(R.id.vfSnippetParent);
		TestSupport.waitFor(() -> vf.getChildCount() == 3);
		StartupJobTest.show(c);
		vf.dispatchWindowVisibilityChanged(View.VISIBLE);
		for (int k = 0; k < 20; k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("JOB15 running " + f(vf, "mRunning") + " visible " + f(vf, "mVisible") + " user " + f(vf, "mUserPresent") + " started " + f(vf, "mStarted") + " att " + vf.isAttachedToWindow() + " wv " + vf.getWindowVisibility());
			System.out.println("JOB15 displayed " + vf.getDisplayedChild() + " flipping " + vf.isFlipping() + " " + ((ViewGroup) vf.getCurrentView().findViewById(R.id.llImageContainer)).getChildCount());
		}
	}

	private void playGame(int shipID, int gameID, int xp, boolean win) {
		ShipStats s = new ShipStats(shipID, gameID);
		s._xp = xp;
		s._wins = win ? 1 : 0;
		s._losses = win ? 0 : 1;
		s._shipsDestroyed = 2;
		Provider.logAddPlayerXP(app, xp);
		ArrayList<ShipStats> l = new ArrayList<>();
		l.add(s);
		Provider.submitStats2(app, l);
	}

	private int uploadShip(String name) throws Exception {
		JSONObject base = Provider.getShipBases(app, true).getJSONObject(0);
		JSONObject ship = new JSONObject(base.toString()).put("ID", 0).put("Name", name).put("Level", 1).put("ShipBaseID", base.getInt("ID"))
				.put("BaseName", base.getString("Name")).put("CreditsSpent", base.getInt("Cost"));
		JSONArray props = ship.getJSONArray("equipProps");
		for (int i = 0; i < props.length(); i++) props.getJSONObject(i).put("Value", props.getJSONObject(i).getInt("InitValue"));
		int id = Provider.updateShip(app, ship);
		Provider.setForceShipRefresh();
		return id;
	}

	static Object f(Object o, String n) {
		try {
			java.lang.reflect.Field x = android.widget.ViewFlipper.class.getDeclaredField(n);
			x.setAccessible(true);
			return x.get(o);
		} catch (Exception e) {
			return e.toString();
		}
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
