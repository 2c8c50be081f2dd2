/*
 * Plays offline games from SelectGameActivity through CreateGameMultiplayerActivity and SpacePort
 * fleet picking to MainActivityTestVersion, ending at the winner's message. start() fills the
 * shared game, view and renderer fields, and frames, surrender and playToTheEnd all use them, so
 * start() must run first in each test. Every frame also copies the console's lines into console,
 * so the tests can check who fired what after the lines scroll away. Touches go in as MotionEvents
 * at screen points found by projecting arena coordinates through the camera's matrix, and dialogs
 * are read through their buttons and message views.
 */
package fenvetix.postero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import fenvetix.postero.provider.Camera2;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.Level;

/**
 * An offline game against a bot, from the offline hub to the winner, on the game's own screens.
 * The GL surfaces draw nothing here, so the test runs their renderers' frames itself, about 30 ms
 * apart as the simulation counts real time, and waits for the events a surface queues to its GL
 * thread, as that thread would run them between frames.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameTest {

	/**
	 * The size handed to the renderers and used to map arena points and scan for taps.
	 */
	private static final int W = 800, H = 480;

	/**
	 * Keeps first-seen order without duplicates, so a line seen on many frames is recorded once.
	 */
	private final Set<String> console = new LinkedHashSet<>();

	@Test
	public void humanAgainstBotFromSelectGameToTheWinner() throws Exception {
		CreateGameMultiplayerActivity create = newGame("Solo");
		// the local players offered are the human and the bots; the hard bot joins the human
		ListView players = create.findViewById(R.id.lstFriends);
		// Row 3 of the players offered is the hard bot.
		assertEquals("Bot (Hard)", ((JSONObject) players.getAdapter().getItem(3)).getString("name"));
		// A row built by the adapter and clicked goes through the row's own listener.
		players.getAdapter().getView(3, null, players).performClick();
		create.findViewById(R.id.btnInitGame).performClick();

		ShadowActivity.IntentForResult pick = null;
		// Polls up to 200 × 25 ms, about 5 seconds; the sleep lets background work finish and
		// idle() runs what it posts to the main thread.
		for (int i = 0; i < 200 && pick == null; i++) {
			Thread.sleep(25);
			idle();
			pick = shadowOf(create).getNextStartedActivityForResult();
		}
		assertNotNull("the human picks a fleet in the space port", pick);
		SpacePort port = Robolectric.buildActivity(SpacePort.class, pick.intent).setup().get();
		// The space port's result is handed back as if it had returned.
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, pickDockedShip(port));

		Intent start = shadowOf(create).getNextStartedActivity();
		assertEquals(MainActivityTestVersion.class.getName(), start.getComponent().getClassName());
		// One human, so one fleet.
		assertEquals(1, new JSONArray(start.getStringExtra("offlineShips")).length());
		start(start);
		CheckBox look = game.findViewById(R.id.chkLook);
		GamePlayer human = renderer.getActivePlayer();
		assertEquals("the human moves first", "Human Player", human.name);
		// Two status rows: the human and the bot.
		assertEquals(2, ((ViewGroup) game.findViewById(R.id.llPlayerStatusParent)).getChildCount());

		// the torpedo from the weapon wheel, aimed through the ship at the planet, a little more power, fire
		game.findViewById(R.id.llSelectWeapon).performClick();
		idle();
		clickWheelItem(game, "Torpedo");
		assertEquals("Torpedo", ((TextView) game.findViewById(R.id.txtSelectWeapon)).getText().toString());
		// start() left the look box checked; this click unchecks it before aiming.
		look.performClick();
		drain(view);
		// the finger goes down and is held on the aim until the power shows
		TextView power = game.findViewById(R.id.txtPowerValue);
		// The aim point is projected again on each frame because the camera can move between
		// frames.
		float[] aim = screen(renderer, -6, 0);
		touch(view, MotionEvent.ACTION_DOWN, aim[0], aim[1]);
		// Up to 100 frames, until the power value shows and is above 0.
		for (int i = 0; i < 100 && (power.length() == 0 || speed(power.getText()) == 0); i++) {
			frames(game, view, renderer, 1);
			aim = screen(renderer, -6, 0);
			touch(view, MotionEvent.ACTION_MOVE, aim[0], aim[1]);
			drain(view);
			idle();
		}
		touch(view, MotionEvent.ACTION_UP, aim[0], aim[1]);
		drain(view);
		idle();
		// Lifting the finger leaves the renderer in aim mode, not firing.
		assertEquals(MyRenderer.TouchMode.aim, renderer.getTouchMode());
		String before = power.getText().toString();
		View more = game.findViewById(R.id.btnIncreasePower);
		touch(more, MotionEvent.ACTION_DOWN, 1, 1);
		// A second of looper time passes with the button held down, so any repeat it runs while
		// held takes effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(more, MotionEvent.ACTION_UP, 1, 1);
		idle();
		assertTrue(before + " -> " + power.getText(), speed(power.getText()) > speed(before));
		assertEquals(View.VISIBLE, game.findViewById(R.id.btnFire).getVisibility());
		game.findViewById(R.id.btnFire).performClick();
		drain(view);

		// The human's shot is the first turn; from here turns pass on their own.
		String end = playToTheEnd();
		assertNotNull("the game ends", end);
		// The console line with the weapon name must appear exactly as formatted.
		assertTrue(console.toString(), console.contains("[-- " + String.format(game.getString(R.string.console_item_fired), "Human Player", "Torpedo") + " --]"));
		// the bot picks its own weapon
		assertTrue(console.toString(), console.toString().contains("[-- " + String.format(game.getString(R.string.console_item_fired), "Bot (Hard)", "")));

		// one fleet is left: its player is named the winner, and the other's ships are destroyed
		GamePlayer winner = null;
		// Exactly one player may still have ships; a second one fails.
		for (GamePlayer p : renderer.getPlayers()) {
			if (p.ships.size() > 0) {
				assertEquals(null, winner);
				winner = p;
			}
		}
		assertNotNull(winner);
		assertEquals(winner.name + " " + game.getString(R.string.wins) + "!", end);
		// If a human surrendered, the bot is the one left.
		if (surrenders > 0) {
			assertEquals("Bot (Hard)", winner.name);
		}
		ViewGroup status = game.findViewById(R.id.llPlayerStatusParent);
		for (int i = 0; i < status.getChildCount(); i++) {
			View item = status.getChildAt(i);
			String name = ((TextView) item.findViewById(R.id.txtPlayerName)).getText().toString();
			String health = ((TextView) item.findViewById(R.id.txtTotalHealthLabel)).getText().toString();
			// Health shows "0.0" exactly on the rows that are not the winner's.
			assertEquals(name, !name.equals(winner.name), health.equals("0.0"));
		}

		// OK leaves the game for the screen below it
		visible(game, R.id.btnPositive).performClick();
		// Gives the game frames to finish after OK.
		frames(game, view, renderer, 30);
		assertTrue(game.isFinishing());
	}

	@Test
	public void aFriendOnTheSameDeviceJoinsAfterABotAndPicksTheirOwnFleet() throws Exception {
		CreateGameMultiplayerActivity create = newGame("Host");
		// a generated map takes any number of players: the easy bot, then a second human
		create.findViewById(R.id.llMap).performClick();
		visible(create, R.id.btnGenerated).performClick();
		ListView players = create.findViewById(R.id.lstFriends);
		// Row 1, the easy bot, is clicked before row 0, a second human, and the level keeps that
		// order: host, bot, second human.
		players.getAdapter().getView(1, null, players).performClick();
		players.getAdapter().getView(0, null, players).performClick();
		create.findViewById(R.id.btnInitGame).performClick();

		// each human in turn picks a fleet in the space port
		for (int human = 0; human < 2; human++) {
			ShadowActivity.IntentForResult pick = null;
			for (int i = 0; i < 200 && pick == null; i++) {
				Thread.sleep(25);
				idle();
				pick = shadowOf(create).getNextStartedActivityForResult();
			}
			assertNotNull("fleet of human " + human, pick);
			// Each space port is opened with the human counter as its playerIndex, 0 then 1.
			assertEquals(human, pick.intent.getIntExtra("playerIndex", -1));
			SpacePort port = Robolectric.buildActivity(SpacePort.class, pick.intent).setup().get();
			shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, pickDockedShip(port));
		}

		Intent start = shadowOf(create).getNextStartedActivity();
		assertEquals("the game starts once both humans have their fleets", MainActivityTestVersion.class.getName(), start.getComponent().getClassName());
		Level level = Level.fromXML(start.getStringExtra("levelDef"), RuntimeEnvironment.getApplication());
		assertEquals(3, level.players.size());
		assertEquals("Bot (Easy)", level.players.get(1).name);
		assertTrue(level.players.get(1).isBot && !level.players.get(2).isBot);
		JSONArray fleets = new JSONArray(start.getStringExtra("offlineShips"));
		assertEquals(2, fleets.length());
		// The second fleet is tagged 1, the second human.
		assertEquals(1, fleets.getJSONArray(1).getJSONObject(0).getInt("offlinePlayerIndex"));

		// the first human gives up: the bot and the second human play on, and the one left wins
		start(start);
		// The host, player 0, moves first.
		assertEquals(level.players.get(0).name, renderer.getActivePlayer().name);
		surrender();
		String end = playToTheEnd();
		assertTrue(console.toString(), console.toString().contains("[-- " + String.format(game.getString(R.string.console_item_fired), "Bot (Easy)", "")));
		// playToTheEnd also makes the second human surrender when told to shoot, so the easy bot
		// wins.
		assertEquals("Bot (Easy) " + game.getString(R.string.wins) + "!", end);
	}

	/**
	 * Set by start() and used by the helpers for the rest of the test.
	 */
	private MainActivityTestVersion game;
	private MyGLSurfaceView view;
	private MyRenderer renderer;
	/**
	 * Reset by playToTheEnd and counted by surrender().
	 */
	private int surrenders;

	/** The game screen loaded from the intent, its intro skipped, at the first player's turn. */
	private void start(Intent start) throws Exception {
		game = Robolectric.buildActivity(MainActivityTestVersion.class, start).setup().get();
		view = game.findViewById(R.id.glsurfaceview);
		View loading = game.findViewById(R.id.txtLoading);
		// Waits up to about 5 seconds for the loading text to hide.
		for (int i = 0; i < 200 && loading.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(25);
			idle();
		}
		// The surface runs no GL here, so the renderer is taken from its private field and its
		// lifecycle called with null GL.
		renderer = (MyRenderer) field(view, "_renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, W, H);
		// A few frames before the intro can be skipped.
		frames(game, view, renderer, 5);
		game.findViewById(R.id.btnSkipIntro).performClick();
		CheckBox look = game.findViewById(R.id.chkLook);
		// The look box turns checked when the first player's turn is ready, within 100 frames.
		for (int i = 0; i < 100 && !look.isChecked(); i++) {
			frames(game, view, renderer, 1);
		}
	}

	/** The active human surrenders from the pause menu. */
	private void surrender() throws Exception {
		// Twenty frames first, so the turn is under way when the pause menu opens.
		frames(game, view, renderer, 20);
		game.onBackPressed();
		idle();
		// The pause menu's negative button is its surrender.
		visible(game, R.id.btnNegative).performClick();
		surrenders++;
	}

	/**
	 * Turns pass with their prompts: a human skips his move, a bot shoots and moves on its own, and
	 * a human told it is his turn surrenders. Returns the game-over message.
	 */
	private String playToTheEnd() throws Exception {
		surrenders = 0;
		// At most 150 rounds of 20 frames, about 3000 frames of 30 ms or more.
		for (int i = 0; i < 150; i++) {
			frames(game, view, renderer, 20);
			// Skip is pressed only in startThrust mode, where the human would otherwise move the
			// ship.
			if (game.findViewById(R.id.btnSkip).getVisibility() == View.VISIBLE && renderer.getTouchMode() == MyRenderer.TouchMode.startThrust) {
				game.findViewById(R.id.btnSkip).performClick();
			}
			// The last shown, enabled OK button is the top dialog's; null means no dialog this
			// round.
			View ok = visible(game, R.id.btnPositive);
			if (ok == null) {
				continue;
			}
			String message = dialogMessage(ok);
			// The winner's dialog is returned without clicking OK so the caller can check it and
			// then leave.
			if (message.endsWith(game.getString(R.string.wins) + "!")) {
				return message;
			}
			ok.performClick();
			// A human prompted to shoot gives up after OK, so only bots keep playing.
			if (message.equals(game.getString(R.string.your_turn_to_shoot))) {
				surrender();
			}
		}
		// Null if no one has won after all rounds.
		return null;
	}

	/** A registered player with a ship of his own opens Practise's new game. */
	private static CreateGameMultiplayerActivity newGame(String player) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		TestSupport.registerPlayer(ctx, player, true);
		buyFirstShip(ctx);
		SelectGameActivity select = Robolectric.buildActivity(SelectGameActivity.class).setup().get();
		select.findViewById(R.id.btnNewGame).performClick();
		// The new game screen opens with the intent the select screen started.
		return Robolectric.buildActivity(CreateGameMultiplayerActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
	}

	/** The base ship the server offers first, with its starting equipment, bought for the player. */
	static void buyFirstShip(Context ctx) throws Exception {
		// The saved ship's JSON must carry a server ID above 0.
		assertTrue(TestSupport.saveShip(ctx, "Lancer").getInt("ID") > 0);
	}

	/** Taps the docked ship on the space port's surface, then Select; returns the port's result. */
	static Intent pickDockedShip(SpacePort port) throws Exception {
		ViewGroup parent = port.findViewById(R.id.llPortParent);
		// The port adds its surface only after loading; waits up to about 5 seconds.
		for (int i = 0; i < 200 && parent.getChildCount() == 0; i++) {
			Thread.sleep(25);
			idle();
		}
		GLSurfaceView surface = (GLSurfaceView) parent.getChildAt(0);
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(surface, "_renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, W, H);
		// One frame places the docked ship before any tap is tested.
		renderer.onDrawFrame(null);
		TextView name = port.findViewById(R.id.txtShipName);
		// Taps every 20 pixels, at most 40 × 24 = 960 taps, until the ship's name shows.
		for (int y = 0; y < H && name.length() == 0; y += 20) {
			for (int x = 0; x < W && name.length() == 0; x += 20) {
				touch(surface, MotionEvent.ACTION_DOWN, x, y);
				touch(surface, MotionEvent.ACTION_UP, x, y);
				idle();
			}
		}
		assertTrue(name.getText().toString(), name.getText().toString().startsWith("Lancer"));
		port.findViewById(R.id.btnSelect).performClick();
		// Select must set RESULT_OK; the result intent holds the chosen fleet.
		assertEquals(Activity.RESULT_OK, shadowOf(port).getResultCode());
		return shadowOf(port).getResultIntent();
	}

	/** Renderer frames about 30 ms apart, each followed by the GL thread's queue and the main looper. */
	private void frames(Activity game, GLSurfaceView view, MyRenderer renderer, int n) throws Exception {
		ListView lines = game.findViewById(R.id.lvConsole);
		for (int i = 0; i < n; i++) {
			// The simulation counts real time, so frames need real time between them.
			Thread.sleep(30);
			renderer.onDrawFrame(null);
			drain(view);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			// The whole console is read each frame; console drops the repeats.
			for (int l = 0; l < lines.getAdapter().getCount(); l++) {
				console.add(String.valueOf(lines.getAdapter().getItem(l)));
			}
		}
	}

	/** Waits until the events queued to the surface's GL thread so far have run. */
	static void drain(GLSurfaceView view) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// queueEvent runs events in order, so when this latch counts down, all events queued
		// before it have run.
		view.queueEvent(done::countDown);
		// Fails rather than hangs if the GL queue stalls for 10 seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Where the arena point (x, y) is on the game's screen, through the camera's view-projection. */
	static float[] screen(MyRenderer renderer, float x, float y) throws Exception {
		// The camera is two private fields deep: the renderer's game, then that game's camera.
		Camera2 camera = (Camera2) field(field(renderer, "theGame"), "theCamera");
		float[] clip = new float[4];
		// Multiplies the point (x, y, 0, 1) by the arena's view-projection to clip coordinates.
		Matrix.multiplyMV(clip, 0, camera.arena_VPMatrix, 0, new float[] {x, y, 0, 1}, 0);
		// Divides by w to get -1..1 and maps to pixels with y flipped: (0, 0) becomes (400, 240),
		// and (1, 1) becomes (800, 0).
		return new float[] {(clip[0] / clip[3] + 1) / 2 * W, H - (clip[1] / clip[3] + 1) / 2 * H};
	}

	static void clickWheelItem(Activity game, String weapon) {
		for (View v : all(game.findViewById(R.id.rootView))) {
			// Items are matched by their name text, exactly.
			if (v.getId() == R.id.txtInventoryName && ((TextView) v).getText().toString().equals(weapon)) {
				View button = v;
				// The name view has no listener of its own; the nearest ancestor that has one is
				// clicked.
				while (!button.hasOnClickListeners()) {
					button = (View) button.getParent();
				}
				button.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no " + weapon + " on the weapon wheel");
	}

	/** The last shown, enabled view with this id: the top dialog's button. */
	static View visible(Activity activity, int id) {
		View found = null;
		for (View v : all(activity.getWindow().getDecorView())) {
			// The last match in tree order wins, so a dialog added over the screen beats a button
			// under it.
			if (v.getId() == id && v.isShown() && v.isEnabled()) {
				found = v;
			}
		}
		return found;
	}

	static String dialogMessage(View button) {
		View dialog = button;
		// Climbs from the button to the enclosing dialog view, which holds the message.
		while (dialog.getId() != R.id.actualDialog) {
			dialog = (View) dialog.getParent();
		}
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	static List<View> all(View root) {
		List<View> views = new ArrayList<>();
		views.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views.addAll(all(((ViewGroup) root).getChildAt(i)));
			}
		}
		return views;
	}

	static int speed(Object powerText) {
		// "35m/s" gives 35; any other text throws NumberFormatException.
		return Integer.parseInt(powerText.toString().replace("m/s", ""));
	}

	/** What only the surface holds: its renderer, and the renderer's game. */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
