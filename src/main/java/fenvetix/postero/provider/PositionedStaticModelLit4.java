/*
 * Places a lit model at a fixed world position and draws it. The model matrix starts as a
 * translation to that position. setRotation rebuilds it with one absolute rotation, and
 * addRotation stacks further rotations on top. draw multiplies it by the caller's view-projection
 * and view matrices and hands all three to the model between startDraw and endDraw. A name and a
 * power value are stored alongside for callers.
 */
package fenvetix.postero.provider;

import android.opengl.Matrix;

import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.ModelLit4;

public class PositionedStaticModelLit4  {
	private final float[] mMVPMatrix = new float[16];
    private float[] MVMatrix = new float[16];
    /**
     * Model matrix: a translation to _position followed by any rotations, applied in call order.
     */
    private float[] mTranslationMatrix = new float[16];
    private float _angle;
    private Float _startingAngle;
    private ModelLit4 _model;
    private Vector3D _position;
    private Lighting _theLighting;
    private String _name;
    private int _power;

	public PositionedStaticModelLit4(ModelLit4 model, Vector3D position, Lighting lighting) {
        _model = model;
        _position = position;
        _theLighting = lighting;

        Matrix.setIdentityM(mTranslationMatrix, 0);
        Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, _position.z);
	}

    public void setShipDeets(String name, int power) {
        _name = name;
        _power = power;
    }

    public String getName() {
        return _name;
    }

    public int getPower() {
        return _power;
    }

	public void setRotation(float angle, float x, float y, float z) {
        // store the initial angle, so it can be reset when necessary
        if (_startingAngle == null) {
            _startingAngle = angle;
        }
        _angle = angle;
        // Rebuilds from identity, so rotations added earlier are dropped; angle is in degrees
        // about the axis (x, y, z).
        Matrix.setIdentityM(mTranslationMatrix, 0);
        Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, _position.z);
        Matrix.rotateM(mTranslationMatrix, 0, angle, x, y, z);
	}

    public void addRotation(float angle, float x, float y, float z) {
        // Post-multiplies onto the current matrix, so rotations compound in the model's own frame;
        // _angle is left unchanged.
        Matrix.rotateM(mTranslationMatrix, 0, angle, x, y, z);
    }

    public float getAngle() {
        return _angle;
    }

    public void resetRotation() {
        _angle = _startingAngle;
    }

    public Vector3D getPosition() {
        return _position;
    }

	public void draw(float[] mVPMatrix, float[] mVMatrix) {
		// Set the projection and view transform
		Matrix.multiplyMM(mMVPMatrix, 0, mVPMatrix, 0, mTranslationMatrix, 0);

        Matrix.multiplyMM(MVMatrix, 0, mVMatrix, 0, mTranslationMatrix, 0);

		_model.startDraw(_theLighting);

		
		_model.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);

		_model.endDraw();
	}
}
