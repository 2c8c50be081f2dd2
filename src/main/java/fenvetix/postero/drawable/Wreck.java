package fenvetix.postero.drawable;

import android.opengl.Matrix;

import java.util.ArrayList;

import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.Vector3D;

/// The wreck of a ship
public class Wreck extends Projectile
{
	/// Constructor
	/// @param	ship		The ship we will use to take the correct details
	///	@param	planets		List of planets
	/// @param	earntXP		Amount of xp earnt from this wreck
	public Wreck(Ship ship, ArrayList<PlanetDef> planets, int earntXP)
	{
		// Position and velocity are cloned so the wreck moves independently of the ship it came
		// from.
		super(0, ship.getPosition().clone(), ship.getNextVelocity().clone(), planets,
				null, null, null, null, null, ship.getHitRadius());
		_shipModel = ship.getShipModel();
		_shipRingModel = ship.getShipRingModel();
		_radius = ship.getHitRadius();
		_rotation = ship.getAngle();
		_engineAngle = ship.getEngineAngle();
		_earntXP = earntXP;
		_driftAngle = 0.0f;
		
		// The random axis components in 0..1 give each wreck its own tumble axis for the drift
		// rotation.
		_driftAngleX = (float)Math.random();
		_driftAngleY = (float)Math.random();
		_driftAngleZ = (float)Math.random();
	}

	/// Returns amount of XP earnt from killing this wreck
	/// @return	Amount of xp earnt from killing this wreck
	public int getEarntXP()
	{
		return _earntXP;
	}

	/// Returns the position of this entity
	/// @return	Position of this entity	
	public Vector3D getPosition()
	{
		return position;
	}

	/// Get the hitradius for the model
	/// @return		the hit radius
	public float getRadius()
	{
		return _radius;
	}

	/// Update this entity based on the amount of time that has passed and acceleration
	/// @param	delta			Time passed
	public void update(double delta)
	{
		// Below this speed the wreck is left in place and no movement update is done; it only
		// keeps spinning.
		if(velocity.modulus() > 0.001f)
		{
			// Dampen is the fraction of velocity removed this step. For example, delta 0.1 with
			// DAMPEN_TIME 2 and nothing elapsed gives 0.05. Acceleration is then -0.05*v/0.1 =
			// -0.5*v, so the drift slows each step.
			float dampen = (float)(delta / (DAMPEN_TIME - dampenElapsed));
			acceleration.x = (float)((velocity.x * (1.0f - dampen) - velocity.x) / delta);
			acceleration.y = (float)((velocity.y * (1.0f - dampen) - velocity.y) / delta);
			super.Update(delta);
		}
		_driftAngle += (delta * DRIFT_ANGLE_RATE);
	}	

	/// Rendering function
	/// @param	lighting			Lighting object that was created so we can affect light
	/// @param	projectionMatrix	The view-projection matrix
	/// @param	viewMatrix			The view matrix
	public void draw(Lighting lighting, float[] projectionMatrix, float[] viewMatrix)
	{
		Matrix.setIdentityM(mTranslationMatrix, 0);
		Matrix.translateM(mTranslationMatrix, 0, position.x, position.y, 0.0f);
		// The drift tumble is applied before the ship's own z rotation, so the heading is rotated
		// first and then tumbled about the random axis.
		Matrix.rotateM(mTranslationMatrix, 0, _driftAngle, _driftAngleX, _driftAngleY, _driftAngleZ);
		Matrix.rotateM(mTranslationMatrix, 0, _rotation, 0.0f, 0.0f, 1.0f);

		Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTranslationMatrix, 0);
		Matrix.multiplyMM(MVMatrix, 0, viewMatrix, 0, mTranslationMatrix, 0);

		// Alpha is forced to 1 while the model's RGB is kept.
		_shipModel.setColor(_shipModel.color[0], 
				_shipModel.color[1], 
				_shipModel.color[2], 1.0f);

		_shipModel.startDraw(lighting);

		_shipModel.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);

		_shipModel.endDraw();
	}

	public float[] getColour()
	{
		return _shipModel.color;
	}

	/// Private members
	
	private ModelLit4 _shipModel;
	private ModelLit4 _shipRingModel;
	private float _engineAngle;
	private float _rotation;
	private float _radius;
	private int _earntXP;
	private float _driftAngle;
	private final float DRIFT_ANGLE_RATE = 20.0f;
	private final float DAMPEN_TIME = 2.0f;
	private float _driftAngleX;
	private float _driftAngleY;
	private float _driftAngleZ;
	float[] mTranslationMatrix = new float[16];
	float[] mMVPMatrix = new float[16];
	float[] MVMatrix = new float[16];
	private float dampenElapsed = 0.0f;
}
