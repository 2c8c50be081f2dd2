/*
 * Draws a lit model at a fixed position. Its model matrix is a translation, followed by the
 * rotation from setRotation once that has been called.
 */
package fenvetix.postero.provider;

import android.opengl.Matrix;

import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.ModelLit2;

public class PositionedStaticModelLit2 {
	private Vector3D _position;
	private ModelLit2 _model;
	private float _angle;
	private Float _startingAngle;

	private Lighting _theLighting;

	public PositionedStaticModelLit2(ModelLit2 model, Vector3D position, Lighting theLight){
		_model=model;
		_position = position;
		_theLighting = theLight;

		Matrix.setIdentityM(mTranslationMatrix, 0);
		Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, _position.z);
	}

	/**
	 * Rebuilds the matrix from identity on each call, so rotations do not add up. The first angle
	 * ever given becomes the starting angle.
	 */
	public void setRotation(float angle, float x, float y, float z){
		if(_startingAngle == null)
			_startingAngle = angle;
		_angle = angle;
		Matrix.setIdentityM(mTranslationMatrix, 0);
		Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, _position.z);
		Matrix.rotateM(mTranslationMatrix, 0, angle, x, y, z);
	}

	public float getAngle(){
		return _angle;
	}

	/**
	 * Restores only the stored angle, not the matrix. It throws if setRotation was never called,
	 * because the starting angle is then null.
	 */
	public void resetRotation() {
		_angle = _startingAngle;
	}

	public Vector3D getPosition(){
		return _position;
	}

	public void draw(float[] mVPMatrix, float[] view){
		Matrix.multiplyMM(mMVPMatrix, 0, mVPMatrix, 0, mTranslationMatrix, 0);
		Matrix.multiplyMM(MVMatrix,0, view, 0, mTranslationMatrix, 0);

		_model.startDraw(_theLighting);
		_model.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);
		_model.endDraw();
	}

	private final float[] mMVPMatrix = new float[16];
	private float[] MVMatrix = new float[16];
	private float[] mTranslationMatrix = new float[16];
}
