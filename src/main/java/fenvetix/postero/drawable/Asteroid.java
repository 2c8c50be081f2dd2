package fenvetix.postero.drawable;

import android.opengl.Matrix;

import java.util.ArrayList;

import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileExpiredListener;
import fenvetix.postero.provider.Vector3D;

/**
 * An asteroid that tumbles about a random fixed axis and expires after its lifespan. Planets are
 * the only collision bodies it is given.
 */
public class Asteroid extends Projectile {

    private float[] color = new float[4];

    public float[] getColor() {
        return color;
    }

    public enum AsteroidModel
	{
		Model1,
		Model2
	}

	float[] MVPMatrix = new float[16];
	float[] MVMatrix = new float[16];

	// the rotation axis is the same for a given asteroid, but differs between asteroids
	// each asteroid also has an angle of rotation about that access, which varies with time
	private float rotAxisX = (float)Math.random();
	private float rotAxisY = (float)Math.random();
	private float rotAxisZ = (float)Math.random();

    private float _rotationAngle = 0;
	private float _rotationRate;

	private float _age;
	private float _lifeSpan;
	private ProjectileExpiredListener _onExpired;
	private int _generation;

	private float _originalRotationAngle;
	private float _originalRotAxisX;
	private float _originalRotAxisY;
	private float _originalRotAxisZ;

	private ModelLit2 _asteroidModel;

	/**
	 * The original rotation angle and axis give a fixed starting orientation, applied on top of
	 * the running tumble. The color array is kept by reference, so later changes to it show on
	 * this asteroid.
	 */
	public Asteroid(int id, Vector3D position, Vector3D velocity,
					ArrayList<PlanetDef> bodies, ProjectileCollisionListener onCollision, ProjectileExpiredListener onExpired,
					Float radius, float rotationRate, float originalRotationAngle, float originalRotaxisX, float originalRotAxisY, float originalRotAxisZ,
					float lifeSpan, final ModelLit2 asteroidModel, final float[] color, int generation) {
		// Passes null for power-ups, mines, enemies and ships, so those are not checked as
		// collision bodies.
		super(id, position, velocity, bodies,
				null, null, null, null, // no collision with power-ups, ships etc.
				onCollision, radius);

		_rotationRate = rotationRate;
		_age = 0;
		_lifeSpan = lifeSpan;
		_onExpired = onExpired;
		_generation = generation;
		setRecordable(true);

		_originalRotationAngle = originalRotationAngle;
		_originalRotAxisX = originalRotaxisX;
		_originalRotAxisY = originalRotAxisY;
		_originalRotAxisZ = originalRotAxisZ;

		_asteroidModel = asteroidModel;
        this.color = color;
	}

	public float getRadius()
	{
		return radius;
	}

	public int getGeneration()
	{
		return _generation;
	}

	/**
	 * Damage equals the radius, so larger asteroids hit harder.
	 */
	public float getDamage()
	{
		return radius;
	}

	/**
	 * Returns false once the age passes the lifespan, after notifying the expiry listener. The
	 * caller then drops the asteroid.
	 */
	public boolean UpdateAsteroid(ArrayList<PlanetDef> bodies, ArrayList<Ship> ships, double timeDeltaSecs)
	{
		// no gravitational acceleration for asteroids.
		acceleration.x = 0;
		acceleration.y = 0;
		acceleration.z = 0;

		// Acceleration is zeroed before the parent update runs, so the step starts with no
		// acceleration carried over.
		super.Update(ships, timeDeltaSecs);

        _rotationAngle += _rotationRate * timeDeltaSecs;

        // Only one turn is subtracted, which is enough when the rate times the step stays under
        // 360 degrees. rotateM accepts any angle anyway.
        if (_rotationAngle > 360)
        {
            _rotationAngle -= 360;
        }

		_age += timeDeltaSecs;
		if (_age > _lifeSpan)
		{
			_onExpired.onExpired(this);
			return false;
		}

		return true;
	}

	/**
	 * Android Matrix calls post-multiply, so vertices are effectively rotated first, then scaled
	 * to twice the radius, then translated. Reordering the calls changes the result.
	 */
	public void Draw(float[] vPMatrix, float[] vMatrix) {

		// constructing it with the same position and radius each time would be a bit simpler,
		// but we also want the asteroids to tumble - so we add a rotation and scaling to
		// give some variation.
		Matrix.setIdentityM(mTranslationMatrix, 0);
		Matrix.translateM(mTranslationMatrix, 0, position.x, position.y, position.z); // move into place
		Matrix.scaleM(mTranslationMatrix, 0, radius * 2f, radius * 2f, radius * 2f);
		Matrix.rotateM(mTranslationMatrix, 0, _rotationAngle, rotAxisX, rotAxisY, rotAxisZ);

		// Skips the extra rotation when the original angle is about zero.
		if (_originalRotationAngle > 0.001f)
		{
			Matrix.rotateM(mTranslationMatrix, 0, _originalRotationAngle, _originalRotAxisX, _originalRotAxisY, _originalRotAxisZ);
		}

		Matrix.multiplyMM(MVPMatrix, 0, vPMatrix, 0, mTranslationMatrix, 0);
		Matrix.multiplyMM(MVMatrix, 0, vMatrix, 0, mTranslationMatrix, 0);

        // The model is shared by every asteroid, so the color must be set again before each draw.
        _asteroidModel.changeMaterial(color);

		_asteroidModel.draw(MVPMatrix, MVMatrix, mTranslationMatrix);
	}

}
