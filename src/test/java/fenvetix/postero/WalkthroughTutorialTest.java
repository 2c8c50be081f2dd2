package fenvetix.postero;

import static fenvetix.postero.TestSupport.nextStarted;
import static fenvetix.postero.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fenvetix.postero.drawable.Target;
import fenvetix.postero.provider.Camera2;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.Vector3D;

/**
 * The first-run walkthrough (MultiplayerEntry, SpacePort, TutorialGameActivity) and the tutorial and
 * mission list (SelectGameActivity), played through MyGLSurfaceView's touches and MyRenderer's frames,
 * which the test drives itself as the GL surface would.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTutorialTest {

	private static final int W = 800, H = 480;
	// a torpedo launched by a drag this long from the ship flies at half of it
	private static final float DRAG = 4;

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void firstTutorialFromEntryToSuccess() throws Exception {
		int playerID = TestSupport.registerPlayer(app, "Rookie", false);
		firstShip();

		ActivityController<MultiplayerEntry> entry = Robolectric.buildActivity(MultiplayerEntry.class).setup();
		Intent port = nextStarted(entry.get());
		assertEquals(SpacePort.class.getName(), port.getComponent().getClassName());
		assertTrue(port.getBooleanExtra("selectShip", false));
		Intent game = returnShip(entry, port);
		assertEquals(TutorialGameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(R.xml.tutorial1, game.getIntExtra("levelID", 0));

		Play play = new Play(TutorialGameActivity.class, game);
		assertEquals("[Welcome, Targets]", play.okMessages().toString());
		play.look();
		assertEquals("[Aiming]", play.okMessages().toString());
		play.fireAt(play.targets().get(0));
		assertEquals("[Gravity]", play.okMessages().toString());
		play.untilShotOver();
		assertEquals(1, play.targets().size());
		play.fireAt(play.targets().get(0));
		play.untilEnd();

		assertEquals(app.getString(R.string.tutorial_complete), play.endTitle());
		assertTrue(Provider.getTutorialComplete(app, 1001));
		assertEquals(1, Provider.getPlayerState(app).getInt("walkthroughProgress"));
		// 10 XP, a tenth of it in credits, both sent to the server
		waitFor(() -> serverHas(1001, 10, 1));
		assertEquals(playerID, Provider.getPlayerID(app));

		play.click(R.id.btnPositive);
		assertTrue(play.act.isFinishing());
		entry.restart().resume();
		assertEquals(SpacePort.class.getName(), nextStarted(entry.get()).getComponent().getClassName());
		assertEquals(1011, Provider.getPendingLevelDef().ID);
	}

	@Test
	public void flightProbe() throws Exception {
		TestSupport.registerPlayer(app, "Pilot", false);
		JSONObject ship = firstShipJSON();
		Intent i = new Intent(app, TutorialGameActivity.class);
		i.putExtra("levelID", R.xml.tutorial3);
		i.putExtra("offlineShips", new JSONArray().put(new JSONArray().put(ship)).toString());
		Play play = new Play(TutorialGameActivity.class, i);
		System.out.println("PROBE " + play.okMessages());
		play.look();
		System.out.println("PROBE " + play.okMessages() + " mode " + play.mr.getTouchMode());
		play.flyTo(new Vector3D(5, 3, 0));
		for (int k = 0; k < 10; k++) {
			for (int j = 0; j < 20; j++) play.frame();
			fenvetix.postero.drawable.Ship s = play.mr.getActivePlayer().activeShip;
			System.out.println("PROBE after mode " + play.mr.getTouchMode() + " pos " + s.getPosition().x + "," + s.getPosition().y + " v " + s.velocity.x + "," + s.velocity.y + " in " + play.mr.getShipInAllMoveTargets() + " end " + (play.endDialog() != null));
		}
	}

	private JSONObject firstShipJSON() throws Exception {
		firstShip();
		return Provider.getPlayerShips(app, true).getJSONObject(0);
	}

	// ---- the player's ship, the space port and the stand-in server

	/** The ship every new player flies the tutorials in, saved as the space port saves one. */
	private void firstShip() throws Exception {
		JSONObject ship = new JSONObject(Provider.getShipBases(app, true).getJSONObject(0).toString());
		JSONArray props = ship.getJSONArray("equipProps");
		for (int i = 0; i < props.length(); i++) props.getJSONObject(i).put("Value", props.getJSONObject(i).getInt("InitValue"));
		ship.put("ShipBaseID", ship.getInt("ID")).put("ID", 0).put("Name", "Cadet");
		assertTrue(Provider.updateShip(app, ship) > 0);
		Provider.setForceShipRefresh();
	}

	/** Picks the first ship in the port by tapping its dock, and hands the port's answer back. */
	private static Intent returnShip(ActivityController<? extends Activity> caller, Intent portIntent) throws Exception {
		caller.pause().stop();
		SpacePort port = Robolectric.buildActivity(SpacePort.class, portIntent).setup().get();
		ViewGroup parent = port.findViewById(R.id.llPortParent);
		waitFor(() -> parent.getChildCount() > 0);
		SpacePortGL gl = (SpacePortGL) parent.getChildAt(0);
		SpacePortRenderer r = (SpacePortRenderer) field(gl, "_renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, W, H);
		r.onDrawFrame(null);
		View select = port.findViewById(R.id.btnSelect);
		for (int y = 10; y < H && select.getVisibility() != View.VISIBLE; y += 20) {
			for (int x = 10; x < W && select.getVisibility() != View.VISIBLE; x += 20) {
				long t = SystemClock.uptimeMillis();
				gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		select.performClick();
		assertTrue(port.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(port).getResultCode());
		caller.restart();
		shadowOf(caller.get()).receiveResult(portIntent, Activity.RESULT_OK, shadowOf(port).getResultIntent());
		caller.resume();
		return nextStarted(caller.get());
	}

	/** Whether the server's stats (get_player_stats, as the profile reads them) show the tutorial, XP and credits. */
	private boolean serverHas(int tutorialID, int xp, int credits) {
		JSONObject stats = Provider.getPlayerStats(app, true);
		JSONArray done = stats.optJSONArray("tutorialsComplete");
		boolean has = false;
		for (int i = 0; done != null && i < done.length(); i++) has |= done.optJSONObject(i).optInt("id") == tutorialID;
		return has && stats.optInt("xp") == xp && stats.optInt("credits") == credits;
	}

	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// declared further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	// ---- a game screen played as the surface and the player would

	static final class Play {

		final GameActivity act;
		final MyGLSurfaceView view;
		final MyRenderer mr;

		Play(Class<? extends GameActivity> screen, Intent intent) throws Exception {
			act = Robolectric.buildActivity(screen, intent).setup().get();
			view = act.findViewById(R.id.glsurfaceview);
			waitFor(() -> act.findViewById(R.id.txtLoading).getVisibility() != View.VISIBLE);
			mr = (MyRenderer) field(view, "_renderer");
			mr.onSurfaceCreated(null, null);
			mr.onSurfaceChanged(null, W, H);
			until(() -> act.findViewById(R.id.btnSkipIntro).getVisibility() == View.VISIBLE, 50);
			act.findViewById(R.id.btnSkipIntro).performClick();
			until(() -> act.findViewById(R.id.chkLook).getVisibility() == View.VISIBLE, 100);
			for (int i = 0; i < 5; i++) frame();
		}

		/** One frame of the surface, then the events it queued for the GL thread and the UI. */
		void frame() throws Exception {
			Thread.sleep(16);
			mr.onDrawFrame(null);
			drain();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}

		void drain() throws Exception {
			CountDownLatch done = new CountDownLatch(1);
			((GLSurfaceView) view).queueEvent(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}

		void until(BooleanSupplier condition, int maxFrames) throws Exception {
			for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) frame();
			assertTrue("not reached in " + maxFrames + " frames", condition.getAsBoolean());
		}

		/** Closes the tutorial messages on screen with OK, in the order shown; their titles. */
		List<String> okMessages() throws Exception {
			List<String> titles = new ArrayList<>();
			for (View ok = shown(R.id.btnPositive); ok != null && endDialog() == null; ok = shown(R.id.btnPositive)) {
				titles.add(((TextView) ((View) ok.getParent().getParent().getParent()).findViewById(R.id.title)).getText().toString());
				ok.performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			return titles;
		}

		View shown(int id) {
			View found = null;
			for (View v : all(act.findViewById(R.id.rootView))) if (v.getId() == id && v.isShown()) found = v;
			return found;
		}

		void click(int id) {
			View v = shown(id);
			assertNotNull(v);
			v.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}

		void look() throws Exception {
			act.findViewById(R.id.chkLook).performClick();
			drain();
			shadowOf(Looper.getMainLooper()).idle();
		}

		List<Vector3D> targets() throws Exception {
			List<Vector3D> at = new ArrayList<>();
			for (Object t : (List<?>) field(field(mr, "theGame"), "targets")) at.add(((Target) t).getPosition());
			return at;
		}

		/**
		 * Aims a torpedo at the point as the bots aim: of the directions for a drag that stays on screen, the
		 * one the game's own shot prediction (Projectile.CalculateShotGoodness) brings closest; then drags
		 * there and fires.
		 */
		void fireAt(Vector3D target) throws Exception {
			Vector3D ship = mr.getActivePlayer().activeShip.getPosition();
			float r = mr.getActivePlayer().activeShip.getHitRadius();
			@SuppressWarnings("unchecked")
			ArrayList<PlanetDef> bodies = (ArrayList<PlanetDef>) field(field(mr, "theGame"), "bodies");
			float[] p = null;
			float best = Float.MAX_VALUE;
			double aim = 0;
			for (double a = 0; a < 2 * Math.PI; a += Math.PI / 720) {
				Vector3D start = new Vector3D((float) (ship.x + Math.cos(a) * (r + 0.000001f)), (float) (ship.y + Math.sin(a) * (r + 0.000001f)), 0);
				Vector3D velocity = new Vector3D((float) (DRAG / 2 * Math.cos(a)), (float) (DRAG / 2 * Math.sin(a)), 0);
				float d = Projectile.CalculateShotGoodness(start, velocity, 0f, target, bodies, new ArrayList<>(), 17, 30f, 1f, false, new Vector3D(), true);
				if (d < best) {
					best = d;
					aim = a;
				}
			}
			// the camera comes back to the ship after a shot
			for (int i = 0; i < 200 && best < 0.2f && p == null; i++) {
				float[] at = screen((float) (ship.x + DRAG * Math.cos(aim)), (float) (ship.y + DRAG * Math.sin(aim)));
				if (at[0] > 0 && at[0] < W && at[1] > 0 && at[1] < H) p = at;
				else frame();
			}
			assertNotNull("no shot reaches " + target.x + "," + target.y, p);
			// after a shot the view is back in look mode
			if (((CheckBox) act.findViewById(R.id.chkLook)).isChecked()) look();
			touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
			touch(MotionEvent.ACTION_MOVE, p[0], p[1]);
			touch(MotionEvent.ACTION_UP, p[0], p[1]);
			drain();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(MyRenderer.TouchMode.aim, mr.getTouchMode());
			act.findViewById(R.id.btnFire).performClick();
			drain();
			shadowOf(Looper.getMainLooper()).idle();
		}

		/**
		 * Flies the ship into the zone: thrust (the ship is pushed away from the touch) toward where it
		 * would come to rest if released now, until that is the zone; then lets go, and the dampers stop it.
		 */
		void flyTo(Vector3D zone) throws Exception {
			fenvetix.postero.drawable.Ship ship = mr.getActivePlayer().activeShip;
			float rest = 1.75f / 2;
			boolean down = false;
			for (int i = 0; i < 600; i++) {
				Vector3D at = ship.getPosition();
				float ex = zone.x - (at.x + ship.velocity.x * rest), ey = zone.y - (at.y + ship.velocity.y * rest);
				float e = (float) Math.hypot(ex, ey);
				System.out.println("PROBE fly pos " + at.x + "," + at.y + " v " + ship.velocity.x + "," + ship.velocity.y + " e " + e + " mode " + mr.getTouchMode() + " fuel " + ship.getFuel());
				if (e < 0.3f) break;
				float[] p = screen(at.x - ex / e * 2, at.y - ey / e * 2);
				touch(down ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, p[0], p[1]);
				if (!down) touch(MotionEvent.ACTION_MOVE, p[0], p[1]);
				down = true;
				frame();
			}
			Vector3D at = ship.getPosition();
			float[] p = screen(at.x, at.y);
			touch(MotionEvent.ACTION_UP, p[0], p[1]);
			drain();
		}


		void touch(int action, float x, float y) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}

		/** Where a point of the arena shows on the surface. */
		float[] screen(float x, float y) throws Exception {
			Camera2 camera = (Camera2) field(field(mr, "theGame"), "theCamera");
			float[] out = new float[4];
			android.opengl.Matrix.multiplyMV(out, 0, camera.arena_VPMatrix, 0, new float[] {x, y, 0, 1}, 0);
			return new float[] {(out[0] / out[3] + 1) / 2 * W, H - (out[1] / out[3] + 1) / 2 * H};
		}

		/** Runs frames until the shot is over and the next aim begins. */
		void untilShotOver() throws Exception {
			until(() -> mr.getTouchMode() != MyRenderer.TouchMode.aim, 100);
			until(() -> mr.getTouchMode() == MyRenderer.TouchMode.aim || endDialog() != null, 1500);
		}

		/** Runs frames until the end-of-game dialog shows. */
		void untilEnd() throws Exception {
			until(() -> endDialog() != null, 1500);
		}

		/** The end-of-game panel (EndGameDialogBuilder), once added. */
		View endDialog() {
			View tabs = act.findViewById(R.id.llTabs);
			return tabs == null ? null : tabs.getRootView();
		}

		String endTitle() {
			return ((TextView) ((View) act.findViewById(R.id.llTabs).getParent()).findViewById(R.id.title)).getText().toString();
		}
	}

	static List<View> all(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}
}
