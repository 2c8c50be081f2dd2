/*
 * Checks MathUtils' geometry on hand-worked cases. Each case has numbers simple enough to trace by
 * hand: where a beam enters a circle, where a move across a line ends up and how far its start is
 * from the line, and when circles or segments count as touching. It also checks that the inputs
 * are not changed.
 */
package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The collision and distance rules of MathUtils, worked out on Vector3D (minus and plus give new
 * vectors; multiply, normalize and add change the vector itself).
 */
public class MathUtilsVectorTest {

	/**
	 * Compares only x and y, within 1e-4, because every case lies in the z = 0 plane.
	 */
	private static void assertPoint(float x, float y, Vector3D actual) {
		assertEquals(x, actual.x, 1e-4f);
		assertEquals(y, actual.y, 1e-4f);
	}

	// A laser beam 20 long meets a planet sitting half way along it: the beam stops where it
	// enters the circle, sqrt(1 - 0.5^2) before the point nearest the centre.
	@Test
	public void beamStopsWhereItEntersACircleHalfWayAlongIt() {
		Vector3D origin = new Vector3D(-10, 0, 0);
		Vector3D end = new Vector3D(10, 0, 0);

		Vector3D hit = MathUtils.collideLineCircleUnoptimimsed(origin, end, new Vector3D(0, 0.5f, 0), 1);

		assertNotNull(hit);
		assertPoint((float) -Math.sqrt(0.75), 0, hit);
		// the beam's own end points are left as they were
		assertPoint(-10, 0, origin);
		assertPoint(10, 0, end);
		// A circle centred 2 above the beam with radius 1 never reaches the line y = 0, so there
		// is no hit.
		assertNull(MathUtils.collideLineCircleUnoptimimsed(origin, end, new Vector3D(0, 2, 0), 1));
	}

	// A beam that ends inside a circle before reaching the point nearest the centre stops where
	// it enters the circle, not short of it.
	@Test
	public void beamEndingInsideACircleStopsWhereItEntersIt() {
		// The circle is centred at (10, 3) with radius 5. The nearest point on the line is (10,
		// 0), at distance 3, so the half chord is sqrt(25 - 9) = 4 and the beam enters at x = 6.
		// The end (8, 0) lies sqrt(4 + 9) ≈ 3.6 from the centre, which is inside the circle.
		Vector3D hit = MathUtils.collideLineCircleUnoptimimsed(new Vector3D(0, 0, 0), new Vector3D(8, 0, 0), new Vector3D(10, 3, 0), 5);

		assertNotNull(hit);
		assertPoint(6, 0, hit);
	}

	// A beam that starts inside the circle is answered with the point pushed out from the centre
	// to just beyond the radius.
	@Test
	public void beamStartingInsideACircleIsPushedToItsEdge() {
		// The start (0, 0) is 0.5 from the centre (0, 0.5), inside radius 1, so the answer is the
		// mirrored point below the centre.
		Vector3D hit = MathUtils.collideLineCircleUnoptimimsed(new Vector3D(0, 0, 0), new Vector3D(5, 0, 0), new Vector3D(0, 0.5f, 0), 1);

		assertPoint(0, -0.5f, hit);
		// Strictly greater than the radius, so a point placed exactly on the edge would fail.
		assertTrue(hit.minus(new Vector3D(0, 0.5f, 0)).modulus() > 1);
	}

	// A move across a line slides along it: the collision point is the start moved by the
	// movement's share along the line times the penetration depth, and the distance is the
	// start's distance to the line segment.
	@Test
	public void moveAcrossALineSlidesAlongIt() {
		Vector3D p1 = new Vector3D(0, -1, 0);
		Vector3D p2 = new Vector3D(1, 1, 0);

		// The move goes from (0, -1) to (1, 1), which is (1, 2), and the line is y = 0 with a
		// depth of 0.5. Its component along the line, 1, times 0.5 gives the slide of 0.5 in x.
		CollisionWrapper result = MathUtils.collisionLineLine(p1, p2, new Vector3D(-1, 0, 0), new Vector3D(1, 0, 0), 0.5f);

		assertPoint(0.5f, -1, result.collision);
		assertEquals(1f, result.distance.distance, 1e-5f);
		assertTrue(result.distance.adjacent);
		// The move crosses y = 0 halfway, at (0.5, 0), which is sqrt(0.25 + 1) from the start.
		assertEquals((float) Math.sqrt(1.25), result.originalCollisionDistance, 1e-5f);
		assertFalse(result.blnLeftSide);
		assertPoint(0, -1, p1);
	}

	// Past the end of the segment the distance is to the nearer end point.
	@Test
	public void distanceBeyondASegmentIsToItsNearerEnd() {
		// The start (4, 3) projects past the end (1, 0), so the distance is to that end: sqrt(3^2
		// + 3^2), and adjacent is false.
		CollisionWrapper result = MathUtils.collisionLineLine(new Vector3D(4, 3, 0), new Vector3D(4, 5, 0), new Vector3D(-1, 0, 0), new Vector3D(1, 0, 0), 1);

		assertEquals(Math.sqrt(9 + 9), result.distance.distance, 1e-5f);
		assertFalse(result.distance.adjacent);
	}

	// Circles that only touch do not collide.
	@Test
	public void touchingCirclesDoNotCollide() {
		// The centres are 5 apart and the radii add to 5, so they only touch; radii adding to 5.01
		// overlap.
		assertFalse(MathUtils.collideCircleCircle(new Vector3D(0, 0, 0), new Vector3D(3, 4, 0), 2, 3));
		assertTrue(MathUtils.collideCircleCircle(new Vector3D(0, 0, 0), new Vector3D(3, 4, 0), 2, 3.01f));
	}

	// A segment collides only when it reaches the circle.
	@Test
	public void segmentCollidesOnlyWhenItReachesTheCircle() {
		Vector3D centre = new Vector3D(5, 0, 0);
		// The circle's near edge is at x = 4, so a segment ending at 3.9 stops 0.1 short and one
		// ending at 4.1 enters it.
		assertFalse(MathUtils.collisionLineCircle(new Vector3D(0, 0, 0), new Vector3D(3.9f, 0, 0), centre, 1));
		assertTrue(MathUtils.collisionLineCircle(new Vector3D(0, 0, 0), new Vector3D(4.1f, 0, 0), centre, 1));
	}
}
