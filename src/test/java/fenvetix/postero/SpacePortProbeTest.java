package fenvetix.postero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

@RunWith(RobolectricTestRunner.class)
public class SpacePortProbeTest {
	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void probe() throws Exception {
		TestSupport.registerPlayer(app, "Probe", true);
		JSONObject player = Provider.getPlayerState(app);
		player.put("credits", 3000);
		Provider.savePlayerStateLocal(app, player);
		Provider.logAddCredits(app, 3000);
		JSONObject base = Provider.getShipBases(app, true).getJSONObject(0);
		JSONObject ship = new JSONObject(base.toString()).put("ID", 0).put("Name", "Arrow").put("Level", 1).put("ShipBaseID", base.getInt("ID"))
				.put("BaseName", base.getString("Name")).put("CreditsSpent", base.getInt("Cost"));
		JSONArray props = ship.getJSONArray("equipProps");
		for (int i = 0; i < props.length(); i++) props.getJSONObject(i).put("Value", props.getJSONObject(i).getInt("InitValue"));
		int id = Provider.updateShip(app, ship);
		System.out.println("SHIP " + id);

		Intent i = new Intent(app, EditPlayerShip.class).putExtra("shipID", id).putExtra("ship", ship.toString()).putExtra("numTrainingVessels", 0);
		EditPlayerShip ed = Robolectric.buildActivity(EditPlayerShip.class, i).setup().get();
		TestSupport.waitFor(() -> ((TextView) ed.findViewById(R.id.txtBaseType)).getText().length() > 0);
		StartupJobTest.show(ed);
		// GL
		GLSurfaceView.Renderer r = (GLSurfaceView.Renderer) field(((ViewGroup) ed.findViewById(R.id.llPreview)).getChildAt(0), "_renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		r.onDrawFrame(null);
		r.onDrawFrame(null);
		System.out.println("GL ok");
		// hardware
		ed.findViewById(R.id.btnHardware).performClick();
		idle();
		GridView ports = ed.findViewById(R.id.gvEquipWeapons);
		System.out.println("ports " + ports.getAdapter().getCount());
		for (int p = 0; p < ports.getAdapter().getCount(); p++) System.out.println(" port " + p + " " + ((JSONObject) ports.getAdapter().getItem(p)));
		row(ports, ports.getAdapter().getCount() - 1).performClick();
		StartupJobTest.show(ed);
		clickPositive(ed);
		StartupJobTest.show(ed);
		GridView sw = ed.findViewById(R.id.gvSpecialWeapons);
		for (int p = 0; p < sw.getAdapter().getCount(); p++) System.out.println(" weapon " + p + " " + ((JSONObject) sw.getAdapter().getItem(p)));
		row(sw, 1).performClick();
		StartupJobTest.show(ed);
		clickPositive(ed);
		StartupJobTest.show(ed);
		// arrange: port 0 -> laser
		row(ports, 0).performClick();
		System.out.println("abilities " + ed.findViewById(R.id.rlAbilities).getVisibility());
		row(sw, 1).performClick();
		idle();
		StartupJobTest.show(ed);
		// empty port 1
		row(ports, 1).performClick();
		ed.findViewById(R.id.btnNone).performClick();
		idle();
		StartupJobTest.show(ed);
		// systems
		ed.findViewById(R.id.btnSystems).performClick();
		idle();
		ListView lv = ed.findViewById(R.id.lvEquipProps);
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.btnIncrease).performClick();
		idle();
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.btnReduce).performClick();
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.btnUpgrade).performClick();
		StartupJobTest.show(ed);
		clickPositive(ed);
		StartupJobTest.show(ed);
		// customise
		ed.findViewById(R.id.btnCustomise).performClick();
		idleLong();
		GridView glow = ed.findViewById(R.id.gvGlowColour);
		System.out.println("glows " + glow.getAdapter().getCount());
		row(glow, 0).performClick();
		idle();
		StartupJobTest.show(ed);
		ed.getWindow().getDecorView().findViewById(R.id.btnUnlockForThisShip).performClick();
		idleLong();
		StartupJobTest.show(ed);
		GridView glow2 = ed.findViewById(R.id.gvGlowColour);
		row(glow2, 0).performClick();
		idle();
		// help
		ed.findViewById(R.id.btnHelp).performClick();
		idleLong();
		for (int k = 0; k < 4; k++) {
			View d = ed.getWindow().getDecorView().findViewById(R.id.btnDismiss);
			System.out.println("help " + k + " " + (d == null ? null : ((TextView) d).getText()));
			if (d != null) d.performClick();
			idleLong();
		}
		ed.findViewById(R.id.btnSave).performClick();
		TestSupport.waitFor(ed::isFinishing);
		Thread.sleep(500);
		System.out.println("STATE " + Provider.getPlayerState(app));
		System.out.println("LOCAL " + Provider.getPlayerShips(app, false));
		System.out.println("SERVER " + Provider.getPlayerShips(app, true));
		System.out.println("CUST " + Provider.getPlayerShipCustomisations(app, true));
		Provider.downloadPlayerState(app, Provider.getPlayerID(app));
		System.out.println("SSTATE " + Provider.getPlayerState(app));
	}

	@Test
	public void probe2() throws Exception {
		TestSupport.registerPlayer(app, "Probe2", true);
		JSONObject player = Provider.getPlayerState(app);
		player.put("credits", 1000).put("xp", 600).put("walkthroughProgress", 6);
		Provider.savePlayerStateLocal(app, player);
		Provider.logAddCredits(app, 1000);
		MultiplayerGamesActivity g = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		idleLong();
		StartupJobTest.show(g);
		clickPositive(g);
		Intent e = TestSupport.nextStarted(g);
		System.out.println("REDEEM " + e + " " + e.getExtras());
		EditPlayerShip ed = Robolectric.buildActivity(EditPlayerShip.class, e).setup().get();
		TestSupport.waitFor(() -> Provider.getPlayerShips(app, false).length() > 0);
		idleLong();
		StartupJobTest.show(ed);
		clickPositive(ed);
		((TextView) ed.findViewById(R.id.txtShipName)).setText("Freebie");
		idleLong();
		StartupJobTest.show(ed);
		System.out.println("LOCAL " + Provider.getPlayerShips(app, false));
		int shipID = Provider.getPlayerShips(app, false).getJSONObject(0).getInt("ID");

		// unlock alerts
		player = Provider.getPlayerState(app);
		player.put("walkthroughProgress", 9);
		Provider.savePlayerStateLocal(app, player);
		Provider.updateNewUnlocks(app, new JSONArray().put(new JSONObject().put("type", "ship").put("name", "Carver").put("shipbase", 2))
				.put(new JSONObject().put("type", "hardware").put("name", "Laser").put("hType", "weapon").put("shipname", "Freebie").put("id", 3).put("shipid", shipID)));
		MultiplayerGamesActivity g2 = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		idleLong();
		TestSupport.waitFor(() -> g2.getWindow().getDecorView().findViewById(R.id.btnPositive) != null);
		StartupJobTest.show(g2);
		clickPositive(g2);
		Intent e2 = TestSupport.nextStarted(g2);
		System.out.println("UNLOCK1 " + e2.getExtras());
		EditPlayerShip ed2 = Robolectric.buildActivity(EditPlayerShip.class, e2).setup().get();
		Intent pick = shadowOf(ed2).getNextStartedActivityForResult().intent;
		System.out.println("PICK " + pick.getExtras());
		PlayerShipBases bases = Robolectric.buildActivity(PlayerShipBases.class, pick).setup().get();
		TestSupport.waitFor(() -> ((TextView) bases.findViewById(R.id.txtShipType)).getText().length() > 0);
		StartupJobTest.show(bases);
		bases.findViewById(R.id.btnSelect).performClick();
		idle();
		StartupJobTest.show(bases);
		clickPositive(bases);
		System.out.println("finishing " + bases.isFinishing() + " " + Provider.getPlayerState(app).getInt("credits"));

		MultiplayerGamesActivity g3 = Robolectric.buildActivity(MultiplayerGamesActivity.class).setup().get();
		idleLong();
		TestSupport.waitFor(() -> g3.getWindow().getDecorView().findViewById(R.id.btnPositive) != null);
		StartupJobTest.show(g3);
		clickPositive(g3);
		Intent e3 = TestSupport.nextStarted(g3);
		System.out.println("UNLOCK2 " + e3.getExtras());
		EditPlayerShip ed3 = Robolectric.buildActivity(EditPlayerShip.class, e3).setup().get();
		TestSupport.waitFor(() -> ((TextView) ed3.findViewById(R.id.txtBaseType)).getText().length() > 0);
		StartupJobTest.show(ed3);
		// scrap
		ed3.findViewById(R.id.btnScrap).performClick();
		idle();
		StartupJobTest.show(ed3);
		clickPositive(ed3);
		System.out.println("scrapped " + ed3.isFinishing() + " " + Provider.getPlayerShips(app, false) + Provider.getPlayerState(app).getInt("credits"));
		Thread.sleep(500);
		System.out.println("SERVER " + Provider.getPlayerShips(app, true));
	}

	static View row(GridView g, int p) {
		return g.getAdapter().getView(p, null, g);
	}

	static void idle() {
		for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	static void idleLong() {
		for (int i = 0; i < 30; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void clickPositive(Activity a) {
		View b = a.getWindow().getDecorView().findViewById(R.id.btnPositive);
		System.out.println("positive " + (b == null ? null : ((TextView) b).getText()));
		if (b != null) b.performClick();
		idleLong();
	}
}
