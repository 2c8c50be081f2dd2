/*
 * Draws a black hole as two concentric textured discs centered on the given position, the outer
 * disc twice the size of the inner. update advances both rotation angles by elapsed time at
 * separate fixed rates, and draw applies those angles about the z axis before drawing the inner
 * disc and then the outer one.
 */
package fenvetix.postero.drawable;

import android.content.Context;

import fenvetix.postero.R;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Vector3D;

public class BlackHole {

	private Sprite innerDisc;
	private Sprite outerDisc;

	private float innerAngle;
	private float outerAngle;

	private final float innerRotRate = -30.0f;
	private final float outerRotRate = -20.0f;

	private Vector3D _pos;

	public BlackHole(Context context, float r, Vector3D pos, OptionsDef def) {
		_pos = pos;
		float rad;

		// An r of 1 gives disc sizes of 7.2 and 14.4.
		rad = r*7.2f;

        innerDisc = new Sprite(context, pos.clone(), null, rad, rad, 1.0f,
				R.drawable.blackhole_disc_inner, def);

		rad = r*14.4f;

		outerDisc = new Sprite(context, pos.clone(), null, rad, rad, 1.0f,
				R.drawable.blackhole_disc_outer, def);

		innerAngle = 0.0f;
		outerAngle = 0.0f;
	}

	public void update(double dt) {
		innerAngle += dt*innerRotRate;
		outerAngle += dt*outerRotRate;
	}

	public void draw(float[] arena_VPMatrix) {
		innerDisc.setRotation(innerAngle, 0.0f, 0.0f, 1.0f);
		outerDisc.setRotation(outerAngle, 0.0f, 0.0f, 1.0f);

		innerDisc.draw(arena_VPMatrix);
		outerDisc.draw(arena_VPMatrix);
	}
}
