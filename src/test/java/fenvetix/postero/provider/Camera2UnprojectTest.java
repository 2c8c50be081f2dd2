/*
 * Checks that Camera2, once placed by updateCamera and positionCamera, turns screen pixels into
 * arena points: the screen centre lands on the view centre, and the corners and edges land half a
 * view width or height away from it. getFOVY serves as the half height of the visible arena.
 */
package fenvetix.postero.provider;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenvetix.postero.MyRenderer;

/**
 * A touch on the screen is unprojected by Camera2 (gluUnProject, then UtilsGL.convertTo3d) onto the
 * arena plane z = 0. Screen y runs downwards, so the top of the screen is the arena's +y side.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2UnprojectTest {

	/**
	 * The screen is 800 by 480, so the visible arena is 5/3 as wide as it is high.
	 */
	private static final int WIDTH = 800, HEIGHT = 480;

	@Test
	public void screenPointsLandOnTheVisibleArena() {
		Camera2 camera = new Camera2(WIDTH, HEIGHT, 12f, 7f, 7f, 7f);
		camera.updateCamera(null, MyRenderer.TouchMode.none, false, false, null, null, 0.1f);
		camera.positionCamera(0);
		// the eye values are negated: the view is centred on (-eyeX, -eyeY)
		float centreX = -camera.getEyeX(), centreY = -camera.getEyeY();
		float halfHeight = camera.getFOVY();
		// The half width follows the aspect ratio: with a half height h it is h * 800 / 480, about
		// 1.667 h.
		float halfWidth = halfHeight * WIDTH / HEIGHT;

		PointF centre = camera.unproject(WIDTH / 2f, HEIGHT / 2f);
		assertEquals(centreX, centre.x, 1e-3f);
		assertEquals(centreY, centre.y, 1e-3f);

		// Pixel (0, 0) is the top-left corner, so x moves left by the half width and y moves up by
		// the half height, because screen y is flipped.
		PointF topLeft = camera.unproject(0, 0);
		assertEquals(centreX - halfWidth, topLeft.x, 1e-3f);
		assertEquals(centreY + halfHeight, topLeft.y, 1e-3f);

		// the arrays convertTo3d hands back are used again by the next touch
		PointF rightEdge = camera.unproject(WIDTH, HEIGHT / 2f);
		// Pixel (800, 240) lies on the right edge at mid-height. It expects a different x from
		// both earlier calls, so a leftover value from a previous call would fail here.
		assertEquals(centreX + halfWidth, rightEdge.x, 1e-3f);
		assertEquals(centreY, rightEdge.y, 1e-3f);
	}
}
