/*
 * Runs offline games through the real renderer, level parser and provider, under Robolectric. Each
 * game is started by startGame on an inline level, and a dynamic-proxy listener records every game
 * event in order, which argsOf looks up. Torpedoes are built directly and stepped by hand in 1/30
 * s steps: on their own for gravity, and through fly for hits, which applies damage through the
 * firer's own collision listener. Other tests drive frames, touches and the main looper until a
 * state appears, then compare saved JSON or map XML after a round trip.
 */
package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import fenvetix.postero.MyRenderer;
import fenvetix.postero.R;
import fenvetix.postero.TestSupport;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.NebulaProcedural;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;

/**
 * The rules an offline game runs on: gravity bends a shot, a hit takes the firer's damage from the
 * hull boost first, a destroyed ship leaves the turn to pass on, a turn left mid-shot comes back
 * as it was, and a level saved as a map reads back the same.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineGameRulesTest {

	/**
	 * One simulation step of 1/30 s. It is used by every hand-stepped projectile loop, and the
	 * step counts below are derived from it.
	 */
	private static final double STEP = 1d / 30d;

	/** Two players face to face, no planet in between; the second has two ships. */
	private static final String DUEL = "<level><id>7</id><area maxX=\"12\" maxY=\"7\" fovMinY=\"2\" fovMaxY=\"7\"/><background>1</background>"
			+ "<twoPlayer defaultName=\"One\" isBot=\"false\"><ship x=\"-3\" y=\"0\" z=\"0\" maxAcceleration=\"1.8\" dampen=\"1.75\" hitRadius=\"0.2\" maxBurnTime=\"3\" startingEnergy=\"1\" dampenWhenOutOfFuel=\"true\" startingAngle=\"270\" firePower=\"1.2\"/></twoPlayer>"
			+ "<twoPlayer defaultName=\"Two\" isBot=\"false\"><ship x=\"3\" y=\"0\" z=\"0\" maxAcceleration=\"1.8\" dampen=\"1.75\" hitRadius=\"0.2\" maxBurnTime=\"3\" startingEnergy=\"1\" dampenWhenOutOfFuel=\"true\" startingAngle=\"90\"/>"
			+ "<ship x=\"3\" y=\"4\" z=\"0\" maxAcceleration=\"1.8\" dampen=\"1.75\" hitRadius=\"0.2\" maxBurnTime=\"3\" startingEnergy=\"1\" dampenWhenOutOfFuel=\"true\" startingAngle=\"90\"/></twoPlayer>"
			+ "<inventory><torpedos count=\"5\"/></inventory></level>";

	/**
	 * The event names and their argument arrays are kept in step, one pair per call. argsOf
	 * depends on matching indexes. JUnit makes a new test instance for each test, so the lists
	 * start empty every time.
	 */
	private final List<String> events = new ArrayList<>();
	private final List<Object[]> eventArgs = new ArrayList<>();

	@Test
	public void gravityHoldsAShotAtOrbitalSpeedOnItsCircleAndPullsASlowerOneDown() {
		ArrayList<PlanetDef> planets = new ArrayList<>();
		PlanetDef planet = new PlanetDef(Provider.getNewID(), 40f, new Vector3D(0, 0, 0), 1f, new float[] {1, 1, 1, 1});
		planets.add(planet);
		float r = 4f;
		// A circular orbit needs v^2 / r = MG / r^2, which gives v = sqrt(MG / r).
		float orbital = (float) Math.sqrt(planet.getMG() / r);

		// a quarter of the circle at MG/r^2 towards the planet: from (4,0) round to (0,4)
		Torpedo shot = torpedo(planets, new Vector3D(r, 0, 0), new Vector3D(0, orbital, 0), 1f, null);
		// A quarter circle is pi r / 2 long. Dividing by the speed gives its time, and dividing by
		// STEP gives the number of steps to run.
		int quarter = (int) Math.round(Math.PI * r / (2 * orbital) / STEP);
		for (int i = 0; i < quarter; i++) {
			shot.Project2(STEP);
			// Each step may drift 0.08 from the radius. A null collisionBody means the shot has
			// hit nothing yet.
			assertEquals("step " + i, r, shot.nextFrame.position.modulus(), 0.08f);
			assertNull(shot.nextFrame.collisionBody);
		}
		assertEquals(0f, shot.nextFrame.position.x, 0.2f);
		assertEquals(r, shot.nextFrame.position.y, 0.1f);

		// at half that speed the path falls inside the circle and ends on the planet's surface
		Torpedo slow = torpedo(planets, new Vector3D(r, 0, 0), new Vector3D(0, orbital / 2, 0), 1f, null);
		int steps = 0;
		// nextFrame is null until the first Project2, so the loop always steps at least once. It
		// fails after 300 steps if no collision occurs.
		while (slow.nextFrame == null || slow.nextFrame.collisionBody == null) {
			slow.Project2(STEP);
			assertTrue(++steps < 300);
		}
		assertSame(planet, slow.nextFrame.collisionBody);
		// The planet sits at the origin, so a shot resting on its surface is one radius from the
		// origin.
		assertEquals(planet.getRadius(), slow.nextFrame.position.modulus(), 0.05f);
		assertTrue(steps < quarter);
	}

	@Test
	public void aTorpedoHitTakesTheFirersDamageAndTheHullBoostAbsorbsItFirst() throws Exception {
		MyRenderer renderer = startGame(DUEL);
		GamePlayer one = renderer.getActivePlayer();
		Ship target = other(renderer, one).activeShip;
		// The assertion of 0.6 matches a base of 0.5 times One's firePower of 1.2, so the first
		// active player must be One.
		float damage = Inventory.getDamage(WeaponType.torpedo) * one.activeShip.getShipDef().firePower;
		assertEquals(0.6f, damage, 1e-5f);

		fly(renderer, one, target, damage);
		// The starting energy is 1, so one hit leaves 0.4.
		assertEquals(1f - damage, target.getEnergy(), 1e-5f);

		// a boost of 0.25 takes the first 0.25 of the next hit and is spent
		target.setHullBoost(0.25f);
		// The boost counts toward getEnergy: 0.4 + 0.25 = 0.65.
		assertEquals(1f - damage + 0.25f, target.getEnergy(), 1e-5f);
		fly(renderer, one, target, damage);
		// In the second hit of 0.6, the boost takes 0.25 and the hull takes 0.35, leaving 0.4 -
		// 0.35 = 0.05.
		assertEquals(1f - damage - (damage - 0.25f), target.getEnergy(), 1e-5f);
		assertEquals(GameEventListener.TurnEndReason.ShipHit, argsOf("onTurnEndingCause")[0]);
	}

	@Test
	public void aShipDestroyedLeavesItsPlayerTheOtherShipWhenTheTurnPasses() throws Exception {
		MyRenderer renderer = startGame(DUEL);
		GamePlayer one = renderer.getActivePlayer();
		GamePlayer two = other(renderer, one);
		Ship hit = two.activeShip;
		// The other index of Two's two-ship fleet is the ship left after the hit.
		Ship spare = two.ships.get(two.ships.indexOf(hit) == 0 ? 1 : 0);

		// A damage of 1.5 is more than the starting energy of 1. The energy must stop at exactly
		// 0, not go below it.
		fly(renderer, one, hit, 1.5f);
		assertEquals(0f, hit.getEnergy(), 0f);
		assertEquals(GameEventListener.TurnEndReason.EnemyShipDestroyed, argsOf("onTurnEndingCause")[0]);

		// the wreck is taken out of the fleet on the next simulated frame
		renderer.resumeGame();
		for (int i = 0; i < 50 && two.ships.contains(hit); i++) {
			renderer.onDrawFrame(null);
		}
		assertEquals(1, two.ships.size());
		// Once the wreck is removed, the player's active ship must switch to the spare.
		assertSame(spare, two.activeShip);

		// the first player skips the rest of the turn: the second plays on with the ship left
		renderer.endTurn();
		assertSame(two, renderer.getActivePlayer());
		assertSame(two, argsOf("onTurnOver")[0]);
		// Two still has a ship, so the game must not end.
		assertFalse(events.contains("onGameOver"));
	}

	@Test
	public void aHitOnALevelWithoutPlanetsScattersDebrisAndTheGamePlaysOn() throws Exception {
		MyRenderer renderer = startGame(DUEL);
		GamePlayer one = renderer.getActivePlayer();
		GamePlayer two = other(renderer, one);
		fly(renderer, one, two.activeShip, 0.6f);

		// the debris of the hit flies on, frame after frame, with no planet to fall on
		renderer.resumeGame();
		// Each frame waits 20 ms, so the frame clock moves forward. The age check then shows the
		// simulation kept running with the debris in flight instead of stalling.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(20);
			renderer.onDrawFrame(null);
		}
		assertTrue(renderer.getStateJSON().getLong("simulationAge") > 250_000_000L);
		renderer.endTurn();
		assertSame(two, renderer.getActivePlayer());
	}

	@Test
	public void aLaserHeldOnAShipThroughNebulaDealsItsDampedDamageOnceAndNeverHeals() throws Exception {
		MyRenderer renderer = startGame(DUEL);
		GamePlayer one = renderer.getActivePlayer();
		GamePlayer two = other(renderer, one);
		Vector3D aim = two.activeShip.getPosition().minus(one.activeShip.getPosition());
		// The beam starts a tenth of the way toward the target, so it begins clear of the firer's
		// own ship.
		Vector3D start = one.activeShip.getPosition().plus(aim.clone().multiply(0.1f));
		List<Float> hits = new ArrayList<>();
		Laser laser = new Laser(Provider.getNewID(), one.getID(), null, start, aim, 0.5f, new WeaponCollisionListener() {
			@Override
			public void onCollision(IWeapon weapon, PlanetDef planet, Ship ship, PowerUp powerUp, float damage) {
				hits.add(damage);
			}
		}, new WeaponExpiredListener(), null, 0, null);
		// a nebula cloud centred on the beam takes a fifth off its strength
		NebulaProcedural.NebulaProceduralDef nebula = new NebulaProcedural.NebulaProceduralDef();
		nebula.particles = new ArrayList<>();
		nebula.particles.add(new NebulaProcedural.NebulaParticleDef());
		// The one particle keeps its default position with radius 1. In this setup that takes a
		// fifth off the beam, so 0.5 becomes 0.4.
		nebula.particles.get(0).radius = 1f;

		// held on past its lifespan, as it is until the game takes an expired laser away
		for (int i = 0; i < 1.5 * laser.getLifeSpan() / STEP; i++) {
			laser.Update(new ArrayList<>(), two.ships, null, null, STEP, nebula);
		}
		float total = 0;
		for (float damage : hits) {
			// A negative damage would heal the ship, so each reported amount must be zero or more.
			assertTrue("damage " + damage, damage >= 0);
			total += damage;
		}
		assertEquals(0.5f * 0.8f, total, 1e-4f);
	}

	@Test
	public void aTurnLeftWithItsTorpedoInFlightIsSavedAndTakenUpAsItWas() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MyRenderer first = startGame(DUEL);
		first.skipIntro();
		// Idling the main looper runs the readout messages posted to the handler. The loop keeps
		// drawing until the turn is ready for input.
		for (int i = 0; i < 100 && first.getTouchMode() != MyRenderer.TouchMode.startTurn; i++) {
			Thread.sleep(20);
			first.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(MyRenderer.TouchMode.startTurn, first.getTouchMode());
		// aimed as the surface passes on a finger held until the aim shows, then fired
		for (int i = 0; i < 100 && (!events.contains("shotSetupChanged") || Float.isNaN((Float) argsOf("shotSetupChanged")[0])); i++) {
			Thread.sleep(20);
			first.onDrawFrame(null);
			first.singleTouch(500, 200);
		}
		first.stopTouch();
		first.fire();
		// The loop draws frames until the fired torpedo shows up under "weapons" in the saved
		// state.
		for (int i = 0; i < 200 && !first.getStateJSON().getJSONObject("game").has("weapons"); i++) {
			Thread.sleep(20);
			first.onDrawFrame(null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Pausing stops the simulation, so the saved state and the later comparison describe the
		// same moment.
		first.pauseGame();
		JSONObject saved = first.getStateJSON();
		JSONObject torpedo = saved.getJSONObject("game").getJSONObject("weapons");
		// The weapon must be saved with its ancestor's position.
		assertTrue(torpedo.toString(), torpedo.getJSONObject(torpedo.names().getString(0)).getJSONObject("ancestor").has("position"));

		// what the game screen keeps when it is left mid-turn, and finds when it opens again
		Provider.SavePartialTurn(0, saved.toString(), first.getLastRecording(), ctx);
		Provider.PartialTurn partial = Provider.RestorePartialTurn(0, ctx);
		assertNotNull(partial);
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(DUEL));
		// The second renderer is built from the same level text and the saved state. It then gets
		// the same handler and surface setup that startGame gives, in the same order.
		MyRenderer second = new MyRenderer(new Level(parser, ctx), listener(), ctx, new JSONObject(partial.state), 0, null, null);
		second.setReadoutUpdateHandler(new Handler(Looper.getMainLooper()));
		second.onSurfaceCreated(null, null);
		second.onSurfaceChanged(null, 800, 480);
		second.restoreState(new JSONObject(partial.state));
		second.restorePartialReplay(partial.replayData);
		// One frame lets the restored game settle before its state is read back.
		second.onDrawFrame(null);

		JSONObject back = second.getStateJSON();
		assertEquals(saved.getString("touchMode"), back.getString("touchMode"));
		assertEquals(saved.getLong("simulationAge"), back.getLong("simulationAge"));
		// The whole game object must match, including the torpedo in flight, not just the turn
		// data.
		assertEquals(saved.getJSONObject("game").toString(), back.getJSONObject("game").toString());
		assertEquals(first.getActivePlayer().name, second.getActivePlayer().name);
	}

	@Test
	public void aLevelSavedAsAMapOnTheServerReadsBackTheSame() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Registers the player who submits the map and whose maps are listed afterwards.
		TestSupport.registerPlayer(ctx, "Cartographer", true);
		Level level = new Level(ctx.getResources().getXml(R.xml.level1), ctx);
		// a level file gets its planets and its inventory
		assertEquals(1, level.planets.size());
		assertEquals(2f, level.planets.get(0).getRadius(), 0f);
		assertEquals(10, level.inventory.getCountForLevel(WeaponType.torpedo));
		// as the map generator may pick it; a map's caption comes from the server
		level.background = R.drawable.background13;
		level.setGuid("duel-1");
		level._caption = "Duel";

		Provider.submitMap(ctx, level, "Duel", true, 0);
		// The map id comes from the first entry of the player's own map list.
		int mapID = Provider.getPlayerMaps(ctx).getJSONObject(0).getInt("id");
		Level back = Provider.getCommunityMap(ctx, mapID);

		// The map read back carries ID 1, the caption and guid set above, and the chosen
		// background.
		assertEquals(1, back.ID);
		assertEquals(R.drawable.background13, back.background);
		assertEquals("Duel", back._caption);
		assertEquals("duel-1", back.getGuid());
		assertEquals(level.planets.get(0).getMG(), back.planets.get(0).getMG(), 1e-6f);
		assertEquals(level.players.size(), back.players.size());
		assertEquals(-9f, back.players.get(0).ships.get(0).position.x, 0f);
		assertEquals(2, back.inventory.getCountForLevel(WeaponType.homingTorpedo));
		// Both levels must write out the same XML, which covers every field the writer emits.
		assertEquals(level.toXMLString(ctx), back.toXMLString(ctx));
	}

	/** A renderer on the level, its surface made as the GL thread makes it, hooked to a recording listener. */
	private MyRenderer startGame(String levelXml) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(levelXml));
		// No saved state is passed, so the level starts fresh.
		MyRenderer renderer = new MyRenderer(new Level(parser, context), listener(), context, null, 0, null, null);
		// as the game screen hands it over once the level has loaded
		renderer.setReadoutUpdateHandler(new Handler(Looper.getMainLooper()));
		// The surface is created before it is sized, the same order a GL thread uses.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		return renderer;
	}

	/** Records the game's events, as the game screen takes them. */
	private GameEventListener listener() {
		return (GameEventListener) Proxy.newProxyInstance(GameEventListener.class.getClassLoader(),
				new Class<?>[] {GameEventListener.class}, (proxy, method, args) -> {
					// hashCode and equals are answered directly, so they are never recorded and
					// the proxy equals only itself. Every other call is recorded and returns null.
					if (method.getName().equals("hashCode")) return 0;
					if (method.getName().equals("equals")) return proxy == args[0];
					events.add(method.getName());
					eventArgs.add(args);
					return null;
				});
	}

	private Object[] argsOf(String event) {
		// Returns the arguments of the most recent call to that event. If the event never fired,
		// lastIndexOf gives -1 and get throws.
		return eventArgs.get(events.lastIndexOf(event));
	}

	private static GamePlayer other(MyRenderer renderer, GamePlayer player) {
		// Assumes there are exactly two players.
		return renderer.getPlayers().get(renderer.getPlayers().get(0) == player ? 1 : 0);
	}

	/**
	 * A torpedo of the firer's, on the game's collision listener, flown straight at the target in
	 * the game's 1/30 s steps until it strikes.
	 */
	private static void fly(MyRenderer renderer, GamePlayer firer, Ship target, float damage) {
		Vector3D from = firer.activeShip.getPosition();
		Vector3D velocity = target.getPosition().minus(from);
		velocity.normalize();
		// The torpedo flies straight at the target at speed 3.
		velocity.multiply(3f);
		Vector3D start = from.clone();
		// The torpedo starts velocity / 6 ahead, which is 0.5 units, outside the firer's hit
		// radius of 0.2.
		start.add(new Vector3D(velocity.x / 6, velocity.y / 6, 0));
		// With no planets, nothing bends the path. The firer's own listener applies the game's
		// damage rules.
		Torpedo t = torpedo(new ArrayList<>(), start, velocity, damage, firer.activeShip._onCollision);
		ArrayList<Ship> ships = new ArrayList<>();
		for (GamePlayer p : renderer.getPlayers()) {
			ships.addAll(p.ships);
		}
		float before = target.getEnergy();
		// Each step runs Simulate before Update. The loop stops as soon as the target's energy
		// changes. In the duel the gap of about 5.5 units takes roughly 55 of the 100 allowed
		// steps.
		for (int i = 0; i < 100 && target.getEnergy() == before; i++) {
			t.Simulate(0, STEP);
			t.Update(ships, STEP);
		}
	}

	private static Torpedo torpedo(ArrayList<PlanetDef> planets, Vector3D at, Vector3D velocity, float damage, ProjectileCollisionListener onHit) {
		// The torpedo starts from the given position, velocity, damage and hit listener. It has no
		// collision bodies except the given planets.
		return new Torpedo(Provider.getNewID(), 0, at, velocity, planets, null, null, null, null, damage, 60f, onHit, null, null, null);
	}
}
