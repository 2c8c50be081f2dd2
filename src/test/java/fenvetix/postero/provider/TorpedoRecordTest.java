/*
 * Round-trips projectile records. A Torpedo and an AreaCharge each write a constructor record, and
 * a blank instance of the same class is rebuilt from the text after the tag; a shared check then
 * compares id, damage, initial damage, lifespan, position and velocity with no tolerance. A third
 * test feeds two replay frames to a torpedo. It checks that the strike frame is the one returned
 * as the last frame record, and that one Update step hands the recorded impact velocity to the
 * collision listener.
 */
package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.AsteroidGroup;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Target;

@RunWith(RobolectricTestRunner.class)
public class TorpedoRecordTest {

	/**
	 * Deltas of 0 mean every float must come back from the record unrounded.
	 */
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
		// Called so the record is checked on the torpedo's state after defend, not only on its
		// construction values.
		fired.defend(0.25f);

		String record = fired.getConstructorRecord();
		assertTrue(record.startsWith("t:"));

		// Built with zeros and empty inputs, so any field that matches afterwards can only have
		// come from the record.
		Torpedo replayed = new Torpedo(0, 0, new Vector3D(), new Vector3D(), new ArrayList<PlanetDef>(), null, null, null, null, 0f, 0f, null, null, null, null);
		// Index 1 is the text between the first and second colon, so this works only while the
		// payload after "t:" holds no colon.
		replayed.fromConstructorRecord(record.split(":")[1]);

		assertSameShot(fired, replayed);
	}

	// AreaCharge writes its own tag and fields before the projectile part, in both record forms.
	@Test
	public void areaChargeRecordHasOneTagAndRebuilds() {
		AreaCharge fired = new AreaCharge(42, 3, new Vector3D(-4f, 1f, 0f), new Vector3D(0f, 0.5f, 0f), new ArrayList<PlanetDef>(), null, null, null, null, 0.5f, 14f, null, null, null, null);

		String record = fired.getConstructorRecord();
		StringBuilder appended = new StringBuilder();
		// The appending form must produce exactly the same text as getConstructorRecord, which
		// together with the "ac:" prefix check shows the tag is written once.
		fired.appendConstructorRecord(appended);
		assertEquals(record, appended.toString());
		assertTrue(record.startsWith("ac:"));

		AreaCharge replayed = new AreaCharge(0, 0, new Vector3D(), new Vector3D(), new ArrayList<PlanetDef>(), null, null, null, null, 0f, 0f, null, null, null, null);
		replayed.fromConstructorRecord(record.split(":")[1]);

		assertSameShot(fired, replayed);
	}

	// A replayed frame in which the torpedo struck something is written back as it was read, and
	// the replay reports the strike with the recorded impact velocity.
	@Test
	public void replayedStrikeFrameIsRecordedAgainAndReportsItsImpactVelocity() {
		// A one-element array lets the anonymous listener hand back the velocity it receives,
		// since a captured local cannot be reassigned.
		Vector3D[] impact = new Vector3D[1];
		ProjectileCollisionListener onHit = new ProjectileCollisionListener() {
			@Override
			public void onCollision(Projectile projectile, PlanetDef planet, PowerUp powerUp, Mine mine, Target target, Ship ship, AsteroidGroup asteroidGroup, Vector3D velocity, Vector3D position, boolean outerRadius) {
				impact[0] = velocity;
			}
		};
		Torpedo replayed = new Torpedo(43, 3, new Vector3D(), new Vector3D(), new ArrayList<PlanetDef>(), null, null, null, null, 0.5f, 14f, onHit, null, null, null);
		// Nine comma-separated values ending in a boolean; the seventh and eighth, 0.5 and 0.25,
		// are what the listener must receive as the impact velocity.
		String strike = "1.5,-2.0,0.5,0.25,1.75,-1.5,0.5,0.25,false";

		// The 43 after "~" matches the id the torpedo was built with.
		replayed.ReplayFrame("0.5~43=" + strike, 1000);
		// A later four-value frame without a strike; getLastFrameRecord must still return the
		// strike frame afterwards.
		replayed.ReplayFrame("0.5~43=2.0,-1.5,0.0,0.0", 2000);
		assertEquals("0.5~43=" + strike, replayed.getLastFrameRecord());

		// One step of 1/30 s must be enough for the replay to report the strike.
		replayed.Update(1d / 30d);
		assertEquals(0.5f, impact[0].x, 0f);
		assertEquals(0.25f, impact[0].y, 0f);
	}
}
