package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenvetix.postero.drawable.AreaCharge;

@RunWith(RobolectricTestRunner.class)
public class TorpedoRecordTest {

	private static void assertSameShot(Torpedo expected, Torpedo actual) {
		assertEquals(expected.getID(), actual.getID());
		assertEquals(expected.getDamage(), actual.getDamage(), 0f);
		assertEquals(expected._initDamage, actual._initDamage, 0f);
		assertEquals(expected.getLifespanSecs(), actual.getLifespanSecs(), 0f);
		assertEquals(expected.position.x, actual.position.x, 0f);
		assertEquals(expected.position.y, actual.position.y, 0f);
		assertEquals(expected.velocity.x, actual.velocity.x, 0f);
		assertEquals(expected.velocity.y, actual.velocity.y, 0f);
	}

	// The replay reader builds a blank torpedo and hands it the record after the "t:" tag.
	@Test
	public void recordRebuildsTheSameTorpedo() {
		Torpedo fired = new Torpedo(41, 3, new Vector3D(1.5f, -2f, 0f), new Vector3D(0.5f, 0.25f, 0f), new ArrayList<PlanetDef>(), null, null, null, null, 0.75f, 17f, null, null, null, null);
		fired.defend(0.25f);

		String record = fired.getConstructorRecord();
		assertTrue(record.startsWith("t:"));

		Torpedo replayed = new Torpedo(0, 0, new Vector3D(), new Vector3D(), new ArrayList<PlanetDef>(), null, null, null, null, 0f, 0f, null, null, null, null);
		replayed.fromConstructorRecord(record.split(":")[1]);

		assertSameShot(fired, replayed);
	}

	// AreaCharge writes its own tag and fields before the projectile part, in both record forms.
	@Test
	public void areaChargeRecordHasOneTagAndRebuilds() {
		AreaCharge fired = new AreaCharge(42, 3, new Vector3D(-4f, 1f, 0f), new Vector3D(0f, 0.5f, 0f), new ArrayList<PlanetDef>(), null, null, null, null, 0.5f, 14f, null, null, null, null);

		String record = fired.getConstructorRecord();
		StringBuilder appended = new StringBuilder();
		fired.appendConstructorRecord(appended);
		assertEquals(record, appended.toString());
		assertTrue(record.startsWith("ac:"));

		AreaCharge replayed = new AreaCharge(0, 0, new Vector3D(), new Vector3D(), new ArrayList<PlanetDef>(), null, null, null, null, 0f, 0f, null, null, null, null);
		replayed.fromConstructorRecord(record.split(":")[1]);

		assertSameShot(fired, replayed);
	}
}
