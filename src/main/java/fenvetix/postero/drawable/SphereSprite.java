/*
 * Adapts a textured Sprite to the sphere interface so it can be drawn wherever an ISphere is
 * expected.
 */
package fenvetix.postero.drawable;

import android.content.Context;

import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Vector3D;

public class SphereSprite extends Sprite implements ISphere {

	public SphereSprite(Context context, Vector3D vPosition,
			Vector3D vectStartPos, float angleStart, float rotationDegreesSec,
			float movementDistance, int resource_id, OptionsDef defaultOptions) {
		super(context, vPosition, vectStartPos, angleStart, rotationDegreesSec, movementDistance, resource_id, defaultOptions);
	}

    @Override
    public float[] getColor() {
        return color;
    }

    /**
     * Passes only the MVP matrix on to Sprite.draw; the model-view matrix and lighting are
     * ignored.
     */
    @Override
    public void draw(float[] mvpMatrix, float[] mvMatrix, Lighting lighting) {
        super.draw(mvpMatrix);
    }
}
