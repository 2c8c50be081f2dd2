/*
 * Tests that a GamePlayer's selected weapon and item counts survive a save to JSON text and a
 * restore into a fresh player. Also tests that Inventory's damage and turn-ending lookups give the
 * expected result for each named WeaponType. The restore test goes getStateJSON, then toString,
 * then a new JSONObject, then restoreStateJSON. The lookup checks compare against Inventory's own
 * constants, so reordering the enum or the tables fails here without the test naming any numbers.
 */
package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenvetix.postero.drawable.Ship;

@RunWith(RobolectricTestRunner.class)
public class WeaponTypeStateTest {

	@Test
	public void selectedWeaponAndItemsSurviveSaveAndRestore() throws Exception {
		GamePlayer player = new GamePlayer(7, null, false, 1f);
		// Set before saving; the restored player starts from the bare constructor and gets these
		// parts only from the JSON.
		player.name = "p";
		player.teamColour = new float[] {1f, 0f, 0f, 1f};
		player.ships = new ArrayList<Ship>();
		player.inventory = new Inventory();
		player.inventory.addItems(WeaponType.cloakedMineField, 3);
		player.inventory.addItems(WeaponType.areaCharge, 1);
		// The selected weapon is not one of the held items, so the test shows the selection is
		// restored on its own rather than taken from the inventory.
		player.selectedWeaponType = WeaponType.sensorHack;

		GamePlayer restored = new GamePlayer(0, null, false, 1f);
		// Passing through the string form means only what JSON text can carry is restored.
		restored.restoreStateJSON(new JSONObject(player.getStateJSON().toString()));

		assertEquals(WeaponType.sensorHack, restored.selectedWeaponType);
		assertEquals(3, restored.inventory.getCountForLevel(WeaponType.cloakedMineField));
		assertEquals(1, restored.inventory.getCountForLevel(WeaponType.areaCharge));
	}

	// Inventory keys damage and turn ending on ordinal(), so the declaration order must put each
	// weapon where those tables expect it.
	@Test
	public void ordinalTablesMatchTheNamedWeapons() {
		assertEquals(Inventory.TORPEDO_DAMAGE, Inventory.getDamage(WeaponType.torpedo), 0f);
		assertEquals(Inventory.CLUSTER_BOMB_DAMAGE, Inventory.getDamage(WeaponType.cluster), 0f);
		assertEquals(Inventory.LASER_DAMAGE, Inventory.getDamage(WeaponType.laser), 0f);
		// cogBomb, and gattlingDefence further down, must give 0 rather than a constant.
		assertEquals(0f, Inventory.getDamage(WeaponType.cogBomb), 0f);
		assertEquals(Inventory.CANNON_DAMAGE, Inventory.getDamage(WeaponType.canon), 0f);
		assertEquals(Inventory.DRONE_DAMAGE, Inventory.getDamage(WeaponType.drone), 0f);
		assertEquals(Inventory.HOMING_TORPEDO_DAMAGE, Inventory.getDamage(WeaponType.homingTorpedo), 0f);
		assertEquals(Inventory.DEFENCE_SHIELD_POWER, Inventory.getDamage(WeaponType.shieldDefence), 0f);
		assertEquals(0f, Inventory.getDamage(WeaponType.gattlingDefence), 0f);
		assertEquals(Inventory.DEFENCE_LASER_POWER, Inventory.getDamage(WeaponType.laserDefence), 0f);
		assertEquals(Inventory.HEAL_LASER_DAMAGE, Inventory.getDamage(WeaponType.healLaser), 0f);
		assertEquals(Inventory.MINE_FIELD_DAMAGE, Inventory.getDamage(WeaponType.mineField), 0f);
		assertEquals(Inventory.CLOAKED_MINE_DAMAGE, Inventory.getDamage(WeaponType.cloakedMine), 0f);
		assertEquals(Inventory.CLOAKED_MINE_FIELD_DAMAGE, Inventory.getDamage(WeaponType.cloakedMineField), 0f);

		// The list mixes true and false so a shift of the table by one place fails at least one
		// assertion.
		assertTrue(Inventory.EndsTurn(WeaponType.drone));
		assertFalse(Inventory.EndsTurn(WeaponType.changeShip));
		assertFalse(Inventory.EndsTurn(WeaponType.proximityShield));
		assertTrue(Inventory.EndsTurn(WeaponType.remoteShield));
		assertTrue(Inventory.EndsTurn(WeaponType.cloakedMineField));
		assertFalse(Inventory.EndsTurn(WeaponType.fuelBoost));
		assertFalse(Inventory.EndsTurn(WeaponType.sensorHack));
		assertTrue(Inventory.EndsTurn(WeaponType.areaCharge));
	}
}
