/*
 * Plays the first-run walkthrough, retries, replays and an offline mission through the real game
 * screens, with the test driving the renderers in place of a GL thread. returnShip and pickShip
 * open SpacePort, tap its GL view in a grid until a ship is selected, and hand the result back
 * through the caller's ActivityController lifecycle. Play builds a GameActivity, reaches
 * MyRenderer and the game state by reflection, draws frames itself, and turns aims and flights
 * into touches on MyGLSurfaceView. Progress is checked in the local player state, and rewards in
 * the server's player stats.
 */
package fenvetix.postero;

import static fenvetix.postero.TestSupport.nextStarted;
import static fenvetix.postero.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

import androidx.recyclerview.widget.RecyclerView;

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

import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Target;
import fenvetix.postero.provider.Camera2;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponType;

/**
 * The first-run walkthrough (MultiplayerEntry, SpacePort, TutorialGameActivity) and the list of tutorials
 * and missions (SelectGameActivity), played through MyGLSurfaceView's touches on MyRenderer, whose frames
 * the test draws itself as the GL surface would.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTutorialTest {

	/**
	 * The surface size given to every renderer; screen() maps projected points into it, and row()
	 * uses W as the list width.
	 */
	private static final int W = 800, H = 480;

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void firstTutorialFromEntryToSuccess() throws Exception {
		// A registered player whose walkthrough has not begun, so the entry screen opens
		// SpacePort.
		TestSupport.registerPlayer(app, "Rookie", false);

		ActivityController<MultiplayerEntry> entry = Robolectric.buildActivity(MultiplayerEntry.class).setup();
		Intent port = nextStarted(entry.get());
		assertEquals(SpacePort.class.getName(), port.getComponent().getClassName());
		Intent game = returnShip(entry, port);
		assertEquals(TutorialGameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(R.xml.tutorial1, game.getIntExtra("levelID", 0));

		Play play = new Play(TutorialGameActivity.class, game);
		// okMessages closes each message in turn and returns the titles, so the string form lists
		// them in the order shown.
		assertEquals("[Welcome, Targets]", play.okMessages().toString());
		// Leaves look mode, so the touches that follow aim instead of moving the view.
		play.look();
		assertEquals("[Aiming]", play.okMessages().toString());
		play.fireAt(play.targets().get(0));
		assertEquals("[Gravity]", play.okMessages().toString());
		// The first hit removes one target and leaves one.
		play.untilShotOver();
		assertEquals(1, play.targets().size());
		play.fireAt(play.targets().get(0));
		play.untilEnd();

		assertEquals(app.getString(R.string.tutorial_complete), play.endTitle());
		// Finishing records level 1001 as complete and moves walkthroughProgress from 0 to 1.
		assertTrue(Provider.getTutorialComplete(app, 1001));
		assertEquals(1, Provider.getPlayerState(app).getInt("walkthroughProgress"));
		// the 10 XP of a tutorial and a tenth of it in credits reach the server
		waitFor(() -> serverHas(1001, 10, 1));

		play.click(R.id.btnPositive);
		assertTrue(play.act.isFinishing());
		// restart().resume() brings the entry screen back as after the tutorial. At progress 1 it
		// opens SpacePort again, now pending level 1011.
		entry.restart().resume();
		assertEquals(SpacePort.class.getName(), nextStarted(entry.get()).getComponent().getClassName());
		assertEquals(1011, pendingLevel());
	}

	@Test
	public void backingOutOfTheWalkthroughShipChoiceLeavesTheEntryScreen() throws Exception {
		TestSupport.registerPlayer(app, "Shy", false);

		ActivityController<MultiplayerEntry> entry = Robolectric.buildActivity(MultiplayerEntry.class).setup();
		Intent portIntent = nextStarted(entry.get());
		// The entry is paused and stopped while the port is in front of it.
		entry.pause().stop();
		SpacePort port = Robolectric.buildActivity(SpacePort.class, portIntent).setup().get();
		// Back finishes the port with whatever result it set, and that result is handed to the
		// entry below.
		port.onBackPressed();
		assertTrue(port.isFinishing());
		entry.restart();
		// The port was built as a separate activity, so its result is delivered to the entry by
		// hand.
		shadowOf(entry.get()).receiveResult(portIntent, shadowOf(port).getResultCode(), shadowOf(port).getResultIntent());
		// as the system does, a screen that finished on the result is not resumed
		if (!entry.get().isFinishing()) entry.resume();
		shadowOf(Looper.getMainLooper()).idle();

		// The entry starts nothing more and finishes itself.
		assertNull(shadowOf(entry.get()).getNextStartedActivity());
		assertTrue(entry.get().isFinishing());
	}

	@Test
	public void missionFromTheOfflineList() throws Exception {
		// The walkthrough is done, so the mission row must be enabled.
		TestSupport.registerPlayer(app, "Ace", true);

		ActivityController<SelectGameActivity> select = Robolectric.buildActivity(SelectGameActivity.class).setup();
		View row = row(select.get(), "First duel");
		assertTrue(row.isEnabled());
		row.performClick();
		// The row starts SpacePort for a result, with room for one ship.
		Intent port = shadowOf(select.get()).getNextStartedActivityForResult().intent;
		assertEquals(1, port.getIntExtra("numShips", 0));
		Intent game = returnShip(select, port);
		assertEquals(MainActivityTestVersion.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("mission", false));
		assertEquals(R.xml.mission7, game.getIntExtra("levelID", 0));
		// missionXP of 30 is the least XP the player must hold after winning.
		assertEquals(30, game.getIntExtra("missionXP", 0));

		Play play = new Play(MainActivityTestVersion.class, game);
		// Player 1 is the bot, and its ship list empties as its ships are destroyed, which must
		// end the mission.
		List<Ship> marvin = play.mr.getPlayers().get(1).ships;
		assertTrue(play.mr.getPlayers().get(1).getIsBot());
		// Up to 4000 steps until the end panel shows. Each step closes any open message first,
		// lets bot turns run on frames, fires at the bot's first ship at the player's turn start,
		// presses Skip in the thrust phase when it shows, and otherwise draws a frame.
		for (int i = 0; i < 4000 && play.endDialog() == null; i++) {
			if (play.shown(R.id.btnPositive) != null) {
				play.okMessages();
			} else if (play.mr.getActivePlayer().getIsBot()) {
				play.frame();
			} else if (play.mr.getTouchMode() == MyRenderer.TouchMode.startTurn && !marvin.isEmpty()) {
				play.fireAt(marvin.get(0).getPosition());
			} else if (play.mr.getTouchMode() == MyRenderer.TouchMode.startThrust && play.act.findViewById(R.id.btnSkip).isShown()) {
				play.act.findViewById(R.id.btnSkip).performClick();
			} else {
				play.frame();
			}
		}
		assertNotNull(play.endDialog());

		assertTrue(marvin.isEmpty());
		assertTrue(Provider.getTutorialComplete(app, 2007));
		JSONObject me = Provider.getPlayerState(app);
		assertTrue(me.getInt("xp") >= 30);
		// The server's XP and credits must equal the local totals read after the win, whatever the
		// combat earned.
		waitFor(() -> serverHas(2007, me.optInt("xp"), me.optInt("credits")));
	}

	@Test
	public void walkthroughStepsFollowEachLevel() throws Exception {
		TestSupport.registerPlayer(app, "Wingman", false);
		// Starts as if the first tutorial were done: progress 1, sub-progress 0.
		walkthroughAt(1, 0);

		ActivityController<MultiplayerEntry> entry = Robolectric.buildActivity(MultiplayerEntry.class).setup();
		Intent port = nextStarted(entry.get());
		// pendingLevel reads the pending level and sets it back, so SpacePort still finds it.
		assertEquals(1011, pendingLevel());
		Intent game = returnShip(entry, port);
		assertEquals(R.xml.tutorial1b, game.getIntExtra("levelID", 0));
		Play play = new Play(TutorialGameActivity.class, game);
		play.okMessages();
		play.look();
		play.okMessages();
		play.fireAt(play.targets().get(0));
		assertEquals("[Watch]", play.okMessages().toString());
		play.untilShotOver();
		play.fireAt(play.targets().get(0));
		play.untilEnd();
		// Sub-progress moves by 10 per tutorial: 10 here, 20 after the next, and the last sets
		// progress 4 with 30.
		assertStep(1, 10);
		play.click(R.id.btnPositive);

		entry.restart().resume();
		port = nextStarted(entry.get());
		assertEquals(1003, pendingLevel());
		game = returnShip(entry, port);
		assertEquals(R.xml.tutorial3, game.getIntExtra("levelID", 0));
		play = new Play(TutorialGameActivity.class, game);
		assertEquals("[Moving]", play.okMessages().toString());
		play.look();
		assertEquals("[Thrust]", play.okMessages().toString());
		// around the planet, not over it
		play.flyTo(new Vector3D(-1, 2.5f, 0), new Vector3D(5, 3, 0));
		play.untilEnd();
		// The game must record that the ship reached every move target.
		assertTrue(play.mr.getShipInAllMoveTargets());
		assertStep(1, 20);
		play.click(R.id.btnPositive);

		entry.restart().resume();
		port = nextStarted(entry.get());
		assertEquals(1013, pendingLevel());
		game = returnShip(entry, port);
		assertEquals(R.xml.tutorial3b, game.getIntExtra("levelID", 0));
		Play last = new Play(TutorialGameActivity.class, game);
		last.okMessages();
		last.look();
		last.fireAt(last.targets().get(0));
		assertEquals("[Fired]", last.okMessages().toString());
		// After the torpedo, the next message comes only once the shot has played out, within 1500
		// frames, and the game must not have ended yet.
		last.until(() -> last.shown(R.id.btnPositive) != null, 1500);
		assertEquals("[Now move]", last.okMessages().toString());
		assertNull(last.endDialog());
		// A single point: the move alone ends this tutorial.
		last.flyTo(new Vector3D(-5, -3.5f, 0));
		last.untilEnd();
		assertStep(4, 30);
		last.click(R.id.btnPositive);

		// the walkthrough goes on in the games list, up to the free ship
		entry.restart().resume();
		Intent list = nextStarted(entry.get());
		assertEquals(MultiplayerGamesActivity.class.getName(), list.getComponent().getClassName());
		// shared already, so no invitation to share comes up over the walkthrough
		Provider.setAppSharedAlpha(app);
		MultiplayerGamesActivity games = Robolectric.buildActivity(MultiplayerGamesActivity.class, list).setup().get();
		// The games list shows these three messages in order. Each title is matched against the
		// string resource of that name, looked up at run time, before OK is clicked.
		for (String step : new String[] {"intro5_title", "intro6_title", "intro9_title"}) {
			View ok = games.findViewById(R.id.btnPositive);
			assertEquals(app.getString(app.getResources().getIdentifier(step, "string", app.getPackageName())),
					((TextView) ((View) ok.getParent().getParent().getParent()).findViewById(R.id.title)).getText().toString());
			ok.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// After the last message the list opens EditPlayerShip for the ship base with ID 1.
		Intent redeem = nextStarted(games);
		assertEquals(EditPlayerShip.class.getName(), redeem.getComponent().getClassName());
		assertEquals(1, new JSONObject(redeem.getStringExtra("shipBase")).getInt("ID"));
	}

	@Test
	public void runningOutOfWeaponsFailsWithRetryAndAbandon() throws Exception {
		TestSupport.registerPlayer(app, "Cadet", false);
		// The game intent is built directly with the first ship, without going through the entry
		// screen and SpacePort.
		Intent game = tutorial(R.xml.tutorial3b, firstShip());
		// Puts the player at progress 1 with sub-progress 20, the step that tutorial3b follows.
		walkthroughAt(1, 20);

		Play play = new Play(TutorialGameActivity.class, game);
		play.okMessages();
		play.look();
		PlanetDef planet = play.planets().get(0);
		// the level's torpedoes and those the ship carries, each into the planet
		int torpedoes = play.mr.getInventory().getCountForLevel(WeaponType.torpedo) + play.mr.getActiveShipDef().specialWeapons.get(WeaponType.torpedo);
		int shots = 0;
		// Because && short-circuits, shots stays at the number fired once the end panel appears.
		// If the panel never shows, the post-increment leaves shots one above torpedoes and the
		// assert fails. With 2 torpedoes, shots reach 1 and 2, then the panel stops the loop at 2.
		while (play.endDialog() == null && shots++ < torpedoes) {
			// Each torpedo goes straight into the planet, so no target is hit.
			play.fireInto(planet.getPosition());
			play.okMessages();
			play.untilShotOver();
		}

		assertEquals(torpedoes, shots);
		assertEquals(1, play.targets().size());
		assertEquals(app.getString(R.string.tutorial_failed), play.endTitle());
		assertEquals(app.getString(R.string.abandon), ((TextView) play.shown(R.id.btnNegative)).getText().toString());
		assertEquals(app.getString(R.string.retry), ((TextView) play.shown(R.id.btnPositive)).getText().toString());
		// A failed run records nothing: level 1013 is not complete and the step is unchanged.
		assertFalse(Provider.getTutorialComplete(app, 1013));
		assertStep(1, 20);
		// Retry finishes this screen and starts the same level again.
		play.click(R.id.btnPositive);
		assertTrue(play.act.isFinishing());
		Intent again = shadowOf(play.act).getNextStartedActivity();
		assertEquals(TutorialGameActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(R.xml.tutorial3b, again.getIntExtra("levelID", 0));
	}

	@Test
	public void replayedEarlierLevelKeepsProgress() throws Exception {
		TestSupport.registerPlayer(app, "Veteran", false);
		Intent game = tutorial(R.xml.tutorial1b, firstShip());
		// tutorial1b and tutorial3 are done; tutorial3b comes next
		Provider.setTutorialComplete(app, 1011, 10, 1);
		walkthroughAt(1, 20);

		Play play = new Play(TutorialGameActivity.class, game);
		play.okMessages();
		play.look();
		play.okMessages();
		play.fireAt(play.targets().get(0));
		play.okMessages();
		play.untilShotOver();
		play.fireAt(play.targets().get(0));
		play.untilEnd();

		assertEquals(app.getString(R.string.tutorial_complete), play.endTitle());
		// The step stays at sub-progress 20, and XP and credits stay 0, so the replay awards
		// nothing.
		assertStep(1, 20);
		// nothing earned twice
		assertEquals(0, Provider.getPlayerState(app).getInt("xp"));
		assertEquals(0, Provider.getPlayerState(app).getInt("credits"));
	}

	// ---- the player, the space port and the stand-in server

	/** The ship a new player flies the tutorials in: the Training Vessel the server gives a new player. */
	private JSONObject firstShip() throws Exception {
		// The test requires the first ship to have ShipBaseID 7 and fails on any other.
		JSONObject ship = Provider.getPlayerShips(app, true).getJSONObject(0);
		assertEquals(7, ship.getInt("ShipBaseID"));
		return ship;
	}

	/**
	 * Changes the walkthrough step only in the local player state; the server is not told.
	 */
	private void walkthroughAt(int progress, int subProgress) throws Exception {
		JSONObject state = Provider.getPlayerState(app);
		state.put("walkthroughProgress", progress).put("walkthroughSubProgress", subProgress);
		Provider.savePlayerStateLocal(app, state);
	}

	/**
	 * Sub-progress is read with optInt, so a missing key counts as 0.
	 */
	private void assertStep(int progress, int subProgress) throws Exception {
		assertEquals(progress, Provider.getPlayerState(app).getInt("walkthroughProgress"));
		assertEquals(subProgress, Provider.getPlayerState(app).optInt("walkthroughSubProgress"));
	}

	/** The level the ship picker is to fit the fleet to, left there for it. */
	private static int pendingLevel() {
		// The level is set back right after it is read, so it stays pending whatever the getter
		// does with it.
		Level level = Provider.getPendingLevelDef();
		Provider.setPendingLevelDef(level);
		return level.ID;
	}

	/** A tutorial as the walkthrough and the offline list start one. */
	private Intent tutorial(int level, JSONObject ship) {
		// offlineShips holds one fleet with the one ship, as JSON text of the form [[ship]].
		return new Intent(app, TutorialGameActivity.class).putExtra("levelID", level)
				.putExtra("offlineShips", new JSONArray().put(new JSONArray().put(ship)).toString());
	}

	/** The offline list's row of that name, laid out as the list shows it. */
	private static View row(SelectGameActivity select, String name) {
		// Measuring the list at W by 4000 and laying it out creates rows for as many items as fit
		// in 4000 pixels; only those rows can be found.
		RecyclerView list = select.findViewById(R.id.rvMissions);
		list.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, W, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	/** Picks the first ship in the port by tapping its dock, and hands the port's answer back to the caller. */
	private static Intent returnShip(ActivityController<? extends Activity> caller, Intent portIntent) throws Exception {
		// The caller is paused and stopped, then restarted and handed the result before resume,
		// the order in which the system delivers onActivityResult.
		caller.pause().stop();
		SpacePort port = pickShip(portIntent);
		caller.restart();
		shadowOf(caller.get()).receiveResult(portIntent, shadowOf(port).getResultCode(), shadowOf(port).getResultIntent());
		caller.resume();
		return nextStarted(caller.get());
	}

	/** The port opened with this intent, its first ship picked by tapping its dock and selected. */
	static SpacePort pickShip(Intent portIntent) throws Exception {
		SpacePort port = Robolectric.buildActivity(SpacePort.class, portIntent).setup().get();
		// SpacePortGL is added to llPortParent asynchronously, so the test waits for it.
		ViewGroup parent = port.findViewById(R.id.llPortParent);
		waitFor(() -> parent.getChildCount() > 0);
		SpacePortGL gl = (SpacePortGL) parent.getChildAt(0);
		SpacePortRenderer r = (SpacePortRenderer) field(gl, "_renderer");
		// Gives the renderer its surface at W by H and draws one frame, so the docks have screen
		// positions before any tap.
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, W, H);
		r.onDrawFrame(null);
		View select = port.findViewById(R.id.btnSelect);
		// Taps a 20-pixel grid from (10, 10), row by row, each tap a down and an up 50 ms apart,
		// until one makes Select visible. That is at most 40 columns by 24 rows on 800 by 480.
		for (int y = 10; y < H && select.getVisibility() != View.VISIBLE; y += 20) {
			for (int x = 10; x < W && select.getVisibility() != View.VISIBLE; x += 20) {
				long t = SystemClock.uptimeMillis();
				gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Select hands the ship back as the port's result and must finish the port.
		select.performClick();
		assertTrue(port.isFinishing());
		return port;
	}

	/** Whether the server's stats (get_player_stats, as the profile reads them) show the level done, the XP and the credits. */
	private boolean serverHas(int levelID, int xp, int credits) {
		JSONObject stats = Provider.getPlayerStats(app, true);
		JSONArray done = stats.optJSONArray("tutorialsComplete");
		boolean has = false;
		// The level counts as done if any entry in tutorialsComplete has its id, and a missing
		// array means not done; XP and credits must match exactly.
		for (int i = 0; done != null && i < done.length(); i++) has |= done.optJSONObject(i).optInt("id") == levelID;
		return has && stats.optInt("xp") == xp && stats.optInt("credits") == credits;
	}

	/**
	 * Looks from the object's own class up through its superclasses, so a field declared in a
	 * parent is found too; throws NoSuchFieldException if no class declares it.
	 */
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

	/**
	 * Pre-order list of the view and all its descendants, hidden ones included.
	 */
	static List<View> all(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	// ---- a game screen, played as the surface and the player would

	static final class Play {

		final GameActivity act;
		final MyGLSurfaceView view;
		final MyRenderer mr;

		/**
		 * Waits for loading to end, then takes the renderer by reflection and gives it its
		 * surface. Frames run until the intro can be skipped (at most 50) and until the look
		 * toggle shows (at most 100), then five more frames run before any input.
		 */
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

		/** One frame of the surface, then what it queued for the GL thread and the UI. */
		void frame() throws Exception {
			// Sleeps 16 ms so the frame sees real time pass, then advances the looper clock by 16
			// ms for posted UI work.
			Thread.sleep(16);
			mr.onDrawFrame(null);
			drain();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}

		/**
		 * Queues a latch release on the view's event queue and waits up to 5 s for it. Events run
		 * in order, so everything queued earlier, such as touches and button actions, has run when
		 * this returns.
		 */
		void drain() throws Exception {
			CountDownLatch done = new CountDownLatch(1);
			((GLSurfaceView) view).queueEvent(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}

		/**
		 * Checks the condition before each frame, draws at most maxFrames frames, and fails if it
		 * still does not hold.
		 */
		void until(BooleanSupplier condition, int maxFrames) throws Exception {
			for (int i = 0; i < maxFrames && !condition.getAsBoolean(); i++) frame();
			assertTrue("not reached in " + maxFrames + " frames", condition.getAsBoolean());
		}

		/** Closes the messages on screen with OK, in the order shown; their titles. */
		List<String> okMessages() throws Exception {
			List<String> titles = new ArrayList<>();
			// Stops when no OK button is shown or when the end panel is up, so the end panel's own
			// button is left alone; each title is found three parents above its button.
			for (View ok = shown(R.id.btnPositive); ok != null && endDialog() == null; ok = shown(R.id.btnPositive)) {
				titles.add(((TextView) ((View) ok.getParent().getParent().getParent()).findViewById(R.id.title)).getText().toString());
				ok.performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			return titles;
		}

		/**
		 * Searches the whole tree under rootView. When several shown views share the id, the last
		 * one in pre-order is returned; null if none is shown.
		 */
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

		/** Taps the look toggle: out of look mode the touches aim or thrust. */
		void look() throws Exception {
			act.findViewById(R.id.chkLook).performClick();
			drain();
			shadowOf(Looper.getMainLooper()).idle();
		}

		List<Vector3D> targets() throws Exception {
			List<Vector3D> at = new ArrayList<>();
			// Positions of the targets still in theGame's private targets list.
			for (Object t : (List<?>) field(field(mr, "theGame"), "targets")) at.add(((Target) t).getPosition());
			return at;
		}

		@SuppressWarnings("unchecked")
		ArrayList<PlanetDef> planets() throws Exception {
			return (ArrayList<PlanetDef>) field(field(mr, "theGame"), "bodies");
		}

		/**
		 * Aims a torpedo at the point as the bots aim theirs: of the directions for each drag, the one the
		 * game's own shot prediction (Projectile.CalculateShotGoodness) brings closest; the longest drag
		 * (the fastest shot) that hits and shows on the screen.
		 */
		void fireAt(Vector3D target) throws Exception {
			// For each drag from 6 down to 3 in steps of 0.5, 1440 angles a quarter degree apart
			// are scored. Each shot starts just outside the hit radius with a speed of half the
			// drag. An angle scoring under 0.2 yields an aim point drag units from the ship, so
			// longer drags come first in the list fire takes from.
			Ship ship = mr.getActivePlayer().activeShip;
			Vector3D from = ship.getPosition();
			float r = ship.getHitRadius();
			List<float[]> hits = new ArrayList<>();
			for (float drag = 6; drag >= 3; drag -= 0.5f) {
				float best = Float.MAX_VALUE, aim = 0;
				for (float a = 0; a < 2 * Math.PI; a += Math.PI / 720) {
					Vector3D start = new Vector3D((float) (from.x + Math.cos(a) * (r + 0.000001f)), (float) (from.y + Math.sin(a) * (r + 0.000001f)), 0);
					Vector3D velocity = new Vector3D((float) (drag / 2 * Math.cos(a)), (float) (drag / 2 * Math.sin(a)), 0);
					// The lowest score over all angles is kept together with its angle.
					float miss = Projectile.CalculateShotGoodness(start, velocity, 0f, target, planets(), new ArrayList<>(), 17, 30f, 1f, false, new Vector3D(), true);
					if (miss < best) {
						best = miss;
						aim = a;
					}
				}
				// Drags whose best angle still scores 0.2 or more give no aim point.
				if (best < 0.2f) hits.add(new float[] {(float) (from.x + drag * Math.cos(aim)), (float) (from.y + drag * Math.sin(aim))});
			}
			assertFalse("no shot reaches " + target.x + "," + target.y, hits.isEmpty());
			fire(hits);
		}

		/** Aims a torpedo straight at the point. */
		void fireInto(Vector3D point) throws Exception {
			// Aim points lie on the straight line to the point, 6 down to 3 units from the ship;
			// for a point 10 units away along x, drag 6 gives the point 6 units along x.
			Vector3D from = mr.getActivePlayer().activeShip.getPosition();
			double d = Math.hypot(point.x - from.x, point.y - from.y);
			List<float[]> aims = new ArrayList<>();
			for (float drag = 6; drag >= 3; drag -= 0.5f) aims.add(new float[] {(float) (from.x + (point.x - from.x) * drag / d), (float) (from.y + (point.y - from.y) * drag / d)});
			fire(aims);
		}

		/** Drags to the first of the aim points that shows once the camera is back at the ship, and fires. */
		private void fire(List<float[]> aims) throws Exception {
			// Waits up to 300 frames until the ship's screen position moves less than a pixel
			// between checks, which means the camera has stopped, then takes the first aim point
			// inside the surface. The NaN start means the first check never counts as still.
			float[] p = null;
			float[] ship = {Float.NaN, Float.NaN};
			for (int i = 0; i < 300 && p == null; i++) {
				float[] now = screen(mr.getActivePlayer().activeShip.getPosition().x, mr.getActivePlayer().activeShip.getPosition().y);
				boolean still = Math.abs(now[0] - ship[0]) < 1 && Math.abs(now[1] - ship[1]) < 1;
				ship = now;
				for (float[] aim : aims) {
					float[] at = screen(aim[0], aim[1]);
					if (p == null && still && at[0] > 0 && at[0] < W && at[1] > 0 && at[1] < H) p = at;
				}
				if (p == null) frame();
			}
			assertNotNull("no aim on screen", p);
			// after a shot the view is back in look mode
			if (((CheckBox) act.findViewById(R.id.chkLook)).isChecked()) look();
			// Down, move and up at one point set the aim, and the touch mode must then be aim
			// before Fire is pressed.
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
		 * Flies the ship through the points into the last: thrusts (the ship is pushed away from the touch)
		 * toward where it would come to rest if let go now, until that is the point; lets go at the last,
		 * and the flight dampers stop the ship there. Ends when the game shows its end.
		 */
		void flyTo(Vector3D... points) throws Exception {
			// rest is half the ship's dampen, taken as the drift time, so the predicted stop is
			// the position plus velocity times rest; ex and ey run from that stop to the current
			// point.
			if (((CheckBox) act.findViewById(R.id.chkLook)).isChecked()) look();
			Ship ship = mr.getActivePlayer().activeShip;
			float rest = ship.getShipDef().dampen / 2;
			boolean down = false;
			int next = 0;
			for (int i = 0; i < 1500 && endDialog() == null; i++) {
				Vector3D at = ship.getPosition();
				float ex = points[next].x - (at.x + ship.velocity.x * rest), ey = points[next].y - (at.y + ship.velocity.y * rest);
				float e = (float) Math.hypot(ex, ey);
				// A middle point is passed once its error is under 1. At the last point, a held
				// touch is let go only under 0.2, and a released one stays released while the
				// error is under 0.5, so the two thresholds keep it from toggling every frame.
				if (next < points.length - 1 && e < 1) {
					next++;
				} else if (next == points.length - 1 && e < (down ? 0.2f : 0.5f)) {
					if (down) touch(MotionEvent.ACTION_UP, 0, 0);
					down = false;
					frame();
				} else {
					// Touches 2 units from the ship on the side away from the error, because
					// thrust pushes the ship away from the touch.
					float[] p = screen(at.x - ex / e * 2, at.y - ey / e * 2);
					if (!down) touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
					touch(MotionEvent.ACTION_MOVE, p[0], p[1]);
					down = true;
					frame();
				}
			}
		}

		/**
		 * Each event gets the current uptime as both its down time and its event time.
		 */
		void touch(int action, float x, float y) {
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}

		/** Where a point of the arena shows on the surface. */
		float[] screen(float x, float y) throws Exception {
			// Multiplies by the camera's arena view-projection matrix and divides by w. It then
			// maps -1..1 to 0..W across, and flips vertically so y grows downward; clip (0, 0)
			// lands at (400, 240).
			Camera2 camera = (Camera2) field(field(mr, "theGame"), "theCamera");
			float[] out = new float[4];
			android.opengl.Matrix.multiplyMV(out, 0, camera.arena_VPMatrix, 0, new float[] {x, y, 0, 1}, 0);
			return new float[] {(out[0] / out[3] + 1) / 2 * W, H - (out[1] / out[3] + 1) / 2 * H};
		}

		/** Runs frames until the shot is over and the next aim begins, or the game ends. */
		void untilShotOver() throws Exception {
			// First up to 100 frames for the aim mode to end, meaning the shot is under way, then
			// up to 1500 for the next aim or the end panel.
			until(() -> mr.getTouchMode() != MyRenderer.TouchMode.aim, 100);
			until(() -> mr.getTouchMode() == MyRenderer.TouchMode.aim || endDialog() != null, 1500);
		}

		void untilEnd() throws Exception {
			until(() -> endDialog() != null, 1500);
		}

		/** The end-of-game panel (EndGameDialogBuilder), once shown. */
		View endDialog() {
			// The end panel is found by its llTabs view, whose parent is the panel; null until
			// shown.
			View tabs = act.findViewById(R.id.llTabs);
			return tabs == null ? null : (View) tabs.getParent();
		}

		String endTitle() {
			return ((TextView) endDialog().findViewById(R.id.title)).getText().toString();
		}
	}
}
