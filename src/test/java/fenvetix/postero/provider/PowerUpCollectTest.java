/*
 * Builds a two-player level from inline XML, starts a MyRenderer on it, and has a ship of the
 * player whose turn it is not pick up power-ups through the collision listener the ship was built
 * with. A small health pickup must raise that ship's energy and drop the power-up from the ship's
 * list. A weapon pickup must land in the active player's inventory, not the collector's, and must
 * leave the existing laser count alone.
 */
package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import fenvetix.postero.MyRenderer;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;

@RunWith(RobolectricTestRunner.class)
public class PowerUpCollectTest {

	/**
	 * Both ships start with energy 1, and the inventory holds one laser; that laser count is
	 * expected to stay at 1 after the weapon pickup.
	 */
	private static final String LEVEL = "<level><id>1</id><area maxX=\"12\" maxY=\"7\" fovMinY=\"2\" fovMaxY=\"7\"/><background>1</background>"
			+ "<twoPlayer defaultName=\"One\" isBot=\"false\"><ship x=\"-9\" y=\"0\" z=\"0\" maxAcceleration=\"1.8\" dampen=\"1.75\" hitRadius=\"0.2\" maxBurnTime=\"3\" startingEnergy=\"1\" dampenWhenOutOfFuel=\"true\" startingAngle=\"270\"/></twoPlayer>"
			+ "<twoPlayer defaultName=\"Two\" isBot=\"false\"><ship x=\"9\" y=\"0\" z=\"0\" maxAcceleration=\"1.8\" dampen=\"1.75\" hitRadius=\"0.2\" maxBurnTime=\"3\" startingEnergy=\"1\" dampenWhenOutOfFuel=\"true\" startingAngle=\"90\"/></twoPlayer>"
			+ "<inventory><lasers count=\"1\"/></inventory></level>";

	/** A ship flying into the power-up reports it through the collision listener it was built with. */
	private static void flyInto(Ship ship, PowerUp powerUp) {
		// Added first so the test can see the listener take the power-up back out of the ship's
		// list on collection.
		ship._powerUps.add(powerUp);
		// Passes only the ship and the power-up; every other collision argument is null or false.
		ship._onCollision.onCollision(ship, null, powerUp, null, null, null, null, null, null, false);
	}

	@Test
	public void collectedPowerUpGivesWhatItsTypeSays() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(LEVEL));
		Level level = new Level(parser, context);
		// Gives a do-nothing listener: every callback returns null, while hashCode answers 0 and
		// equals is true only for the proxy itself, so it can be compared or kept in a set or map.
		GameEventListener listener = (GameEventListener) Proxy.newProxyInstance(GameEventListener.class.getClassLoader(),
				new Class<?>[] { GameEventListener.class }, (proxy, method, args) -> method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? (Object) (proxy == args[0]) : null);

		MyRenderer renderer = new MyRenderer(level, listener, context, null, 0, null, null);
		// Called with null GL arguments; the players and ships are read only after this call.
		renderer.onSurfaceCreated(null, null);

		GamePlayer active = renderer.getActivePlayer();
		// Takes whichever of the two players is not the active one, so the collector is never the
		// player whose turn it is.
		GamePlayer other = renderer.getPlayers().get(0) == active ? renderer.getPlayers().get(1) : renderer.getPlayers().get(0);
		Ship collector = other.ships.get(0);

		// Energy goes from 1 to 0.5, so the small health pickup must add 0.25 to reach the 0.75
		// checked below.
		collector.takeEnergy(0.5f, null);
		PowerUp health = new PowerUp(context, PowerUp.PowerUpType.hp_small, level, 0, 0, 0);
		flyInto(collector, health);
		assertEquals(0.75f, collector.getEnergy(), 1e-5f);
		assertFalse(collector._powerUps.contains(health));

		// weapon pickups go to the player whose turn it is
		PowerUp weapon = new PowerUp(context, PowerUp.PowerUpType.wp_homing_torpedo, level, 0, 0, 0);
		flyInto(collector, weapon);
		// The collector's own inventory gets nothing; the active player gets the torpedo, and its
		// level laser is still counted once.
		assertEquals(1, active.inventory.getCountForLevel(WeaponType.homingTorpedo));
		assertEquals(0, other.inventory.getCountForLevel(WeaponType.homingTorpedo));
		assertEquals(1, active.inventory.getCountForLevel(WeaponType.laser));
	}
}
