/*
 * Simulates a cluster of asteroids that flies as a single projectile and breaks into separate
 * Asteroid objects the first time it collides. On each step, UpdateGroup moves the group through
 * the base projectile simulation, advances every child's elliptical orbit and spin around the
 * group center, and reports whether the group should stay alive. Draw renders each child with the
 * one shared model. A collision reported through the installed listener calls splitGroup, which
 * turns the children's current positions and velocities into Asteroids and hands them to the
 * group-collision listener. Respawn re-rolls the position and child motion so one instance can be
 * reused.
 */
package fenvetix.postero.drawable;

import android.opengl.Matrix;

import java.util.ArrayList;

import fenvetix.postero.provider.AsteroidFieldDef;
import fenvetix.postero.provider.AsteroidGroupCollision;
import fenvetix.postero.provider.CollisionResult;
import fenvetix.postero.provider.IObstacle;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileExpiredListener;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.Vector3D;

/**
 * A bunch of asteroids that move together as a group and split apart
 * into individual asteroids on collision.
 */
public class AsteroidGroup extends Projectile implements IObstacle {

	/**
	 * Time summed from dt since the last Respawn; the group ends once this exceeds groupLife.
	 */
	private float _age;
	private AsteroidFieldDef _def;
	private ProjectileExpiredListener _asteroidExpired;
	private ProjectileCollisionListener _asteroidCollision;
	private AsteroidGroupCollision _onGroupCollision;
	private ArrayList<PlanetDef> _bodies;
	private ModelLit2 _asteroidModel;
	private CollisionResult cr;
	/**
	 * Set once the group center lies inside the bounds; until then, time spent outside the bounds
	 * never removes the group.
	 */
	private boolean hasAppeared;
	/**
	 * Continuous time outside the bounds, reset to zero whenever the center is back inside.
	 */
	private float timeSpentOB;
	/**
	 * Respawn clears this, so a respawned group can split again.
	 */
	private boolean _split; // split only once

	/**
	 * One member of the group, which orbits the group center on an ellipse and spins about its own
	 * axis; its offset and velocity are relative to the group.
	 */
	private class ChildAsteroid {
		float radius;
		float transAngle;
		float transRate;
		float transRadiusX;
		float transRadiusY;
		float offsetX;
		float offsetY;

		float velX;
		float velY;

		float rotationAngle;
		float rotRate;
		float rotAxisX, rotAxisY, rotAxisZ;

		float[] color;

		ChildAsteroid() {
			color = new float[4];
		}

		/**
		 * Advances the angle by transRate times dt and recomputes the offset as transRadiusX times
		 * sin and transRadiusY times cos of that angle. Velocity is the change in offset divided
		 * by dt, so dt must be nonzero: with zero the offset does not move and 0/0 makes velX and
		 * velY NaN.
		 */
		public void Update(double dt) {

			// translation
			float oldOffsetX = offsetX;
			float oldOffsetY = offsetY;

			transAngle += transRate * dt;

			if (transAngle > 360) {
				transAngle -= 360;
			}

			offsetX = (float) (transRadiusX * Math.sin(transAngle));
			offsetY = (float) (transRadiusY * Math.cos(transAngle));

			float newOffsetX = offsetX;
			float newOffsetY = offsetY;

			// rotation
			rotationAngle += rotRate * dt;
			if (rotationAngle > 360) {
				rotationAngle -= 360;
			}

			// velocity
			velX = (float) ((newOffsetX - oldOffsetX) / dt);
			velY = (float) ((newOffsetY - oldOffsetY) / dt);
		}
	}

	/**
	 * Bounds for the random orbit and spin rates picked for each child.
	 */
	private final float minTransRate = 0.1f;
	private final float maxTransRate = 1.0f;
	private final float minRotRate = 8.0f;
	private final float maxRotRate = 65.0f;

	private ArrayList<ChildAsteroid> children;
	private ArrayList<ModelLit> groupAsteroidModels;
	private ArrayList<Asteroid> dislodged;

	/**
	 * Every collision reported by the base class splits the group; the weapon argument passed is
	 * null, so the speed-scaled spin applies only when a ship is involved.
	 */
	private ProjectileCollisionListener onCollision = new ProjectileCollisionListener() {
		@Override
		public void onCollision(Projectile us, PlanetDef collidedBody, PowerUp collidedPU, Mine collidedMine, Target collidedTarget,
								Ship collidedShip, AsteroidGroup collidedGroup, Vector3D collisionVelocity,
								Vector3D collisionPosition, boolean outerRadius) {
			splitGroup(us, collidedBody, collidedShip, null, collisionVelocity);
		}
	};

	public AsteroidGroup(int id, AsteroidFieldDef def, ArrayList<PlanetDef> bodies,
                         int numAsteroids, AsteroidGroupCollision onGrpColl,
                         ProjectileCollisionListener onColl, ProjectileExpiredListener onExp, ModelLit2 asteroidModel) {

		super(id, new Vector3D(), new Vector3D(), bodies, null, null, null, null, null, null);

		_def = def;
		_age = 0.0f;
		_bodies = bodies;
		_onGroupCollision = onGrpColl;
		this.setOnCollisionListener(onCollision);
		_asteroidExpired = onExp;
		_asteroidCollision = onColl;

		_asteroidModel = asteroidModel;

		// The group radius grows with the count: a groupRadiusScale of 0.5 and 6 asteroids give 3.
		// This value caps each child's orbit radii and sets the collision circle.
		radius = _def.groupRadiusScale * numAsteroids;

		cr = new CollisionResult();
		this.setRecordable(true);
		dislodged = new ArrayList<>();

		children = new ArrayList<>();

		for (int i=0; i<numAsteroids; i++) {
			ChildAsteroid child = new ChildAsteroid();
			child.radius = (float) (_def.asteroidSizeMin + Math.random()*(_def.asteroidSizeMax-_def.asteroidSizeMin));
			child.transAngle = (float) (Math.random() * 360.0f);
			// Larger children orbit more slowly. For example, with a size max of 4 and a radius of
			// 3, the factor is 0.25, giving a rate between 0.025 and 0.25; a radius equal to the
			// max gives a rate of 0.
			child.transRate = (_def.asteroidSizeMax-child.radius)/_def.asteroidSizeMax *
					(float) (minTransRate + (Math.random()*(maxTransRate-minTransRate)));

			// Each orbit radius is below the group radius, so a child center always stays within
			// radius of the group center.
			child.transRadiusX = (float) (Math.random() * radius);
			child.transRadiusY = (float) (Math.random() * radius);

			child.offsetX = (float) (child.transRadiusX * Math.sin(child.transAngle));
			child.offsetY = (float) (child.transRadiusY * Math.cos(child.transAngle));

			child.rotationAngle = (float) (Math.random() * 360.0f);

			child.rotRate = (float) (minRotRate + (Math.random()*(maxRotRate-minRotRate)));

			child.rotAxisX = (float) (Math.random());
			child.rotAxisY = (float) (Math.random());
			child.rotAxisZ = (float) (Math.random());

			// Red and green fall in [0.5, 0.7) with green clamped to at most red, while blue stays
			// at 0.5.
			child.color[0] = (float) (0.5f + (Math.random() * 0.2f));
			child.color[1] = (float) (0.5f + (Math.random() * 0.2f));
			if (child.color[1] > child.color[0]) {
				child.color[1] = child.color[0];
			}
			child.color[2] = 0.5f;
			child.color[3] = 1.0f;

			children.add(child);
		}

		// Places the group and re-rolls each child's orbit and spin, keeping the radius and color
		// set above.
		Respawn();
	}

	public void Respawn() {

		position.change(
				(float) (_def.originXmin + (Math.random() * (_def.originXmax - _def.originXmin))),
				(float) (_def.originYmin + (Math.random() * (_def.originYmax - _def.originYmin))),
				0
		);

		velocity.change(_def.startVel.x, _def.startVel.y, _def.startVel.z);

		_age = 0.0f;

		this.hasAppeared = false;
		this.timeSpentOB = 0.0f;

		this._split = false;

		// Gives the reused group a fresh id through the base simulation reset.
		resetSimulation(Provider.getNewID());

		for (ChildAsteroid child : children) {
            child.transAngle = (float) (Math.random() * 360.0f);
            child.transRate = (_def.asteroidSizeMax - child.radius) / _def.asteroidSizeMax *
                    (float) (minTransRate + (Math.random() * (maxTransRate - minTransRate)));

            child.transRadiusX = (float) (Math.random() * radius);
            child.transRadiusY = (float) (Math.random() * radius);

            child.offsetX = (float) (child.transRadiusX * Math.sin(child.transAngle));
            child.offsetY = (float) (child.transRadiusY * Math.cos(child.transAngle));

            child.rotationAngle = (float) (Math.random() * 360.0f);

            child.rotRate = (float) (minRotRate + (Math.random() * (maxRotRate - minRotRate)));

            child.rotAxisX = (float) (Math.random());
            child.rotAxisY = (float) (Math.random());
            child.rotAxisZ = (float) (Math.random());
        }
	}

	public void splitGroup(Projectile us, PlanetDef collidedBody, Ship collidedShip,
						   IWeapon collidedWeapon, Vector3D collisionVelocity) {
		// Only the first collision after a spawn produces asteroids; later calls do nothing until
		// Respawn.
		if (!_split) {
			dislodged.clear();

			Vector3D childPos;
			Vector3D childVel;

			float rotR;

			int size = children.size();

			for (int i=0; i<size; i++) {
				ChildAsteroid child = children.get(i);

				// Each asteroid starts where its child is drawn, moving at the group velocity plus
				// its own orbital velocity, so the break-up carries on the visible motion.
				childPos = position.clone();
				childPos.x += child.offsetX;
				childPos.y += child.offsetY;

				childVel = velocity.clone();
				childVel.x += child.velX;
				childVel.y += child.velY;

				if ((collidedShip != null) || (collidedWeapon != null)) {
					// The spin rate scales with the collision speed, so a fast impact can give a
					// very large spin; a null collision velocity here would throw.
					rotR = (float) (collisionVelocity.modulus()*(Math.random() * 360.0f));
				} else {
					rotR = child.rotRate;
				}

				Asteroid asteroid = new Asteroid(
						Provider.getNewID(),
						childPos,
						childVel,
						_bodies,
						_asteroidCollision,
						_asteroidExpired,
						child.radius,
						rotR,
						child.rotationAngle,
						child.rotAxisX,
						child.rotAxisY,
						child.rotAxisZ,
						_def.dislodgedAsteroidLife,
						_asteroidModel,
						child.color,
						1
				);

				dislodged.add(asteroid);
			}

			// The listener receives the reused dislodged list, whose contents are cleared at the
			// start of the next split.
			_onGroupCollision.onCollision(this, dislodged);
			_split = true;
		}
	}

	public boolean UpdateGroup(ArrayList<PlanetDef> bodies,
                               ArrayList<Ship> ships, double dt) {

		// Cleared every step so the base Update starts from zero acceleration.
		acceleration.x = 0; acceleration.y = 0; acceleration.z = 0;

		super.Update(ships, dt);

		int numChildren = children.size();

		for (int i=0; i<numChildren; i++) {
			children.get(i).Update(dt);
		}

		_age += dt;

		if (_age > _def.groupLife) {
			return false;
		} else {
			if ((position.x > _def.boundMaxX) || (position.x < _def.boundMinX)
					|| (position.y > _def.boundMaxY) || (position.y < _def.boundMinY)) {
				timeSpentOB += dt;

				// For example, with maxTimeOB at 2 and dt at 0.5, a group that has appeared ends
				// on the fifth straight step outside the bounds, when the total reaches 2.5.
				if (hasAppeared && (timeSpentOB > _def.maxTimeOB)) {
					return false;
				}
			} else {
				hasAppeared = true;
				timeSpentOB = 0.0f;
			}
		}

		return true;
	}

	/**
	 * Scratch buffers reused for every child in each Draw call.
	 */
	float[] MVPMatrix = new float[16];
	float[] MVMatrix = new float[16];

	public void Draw (float[] arena_VPMatrix,
					  float[] VMatrix) {

		int len = children.size();

		for (int i=0; i<len; i++) {
			ChildAsteroid drawC = children.get(i);

			// The translation, then the scale to the child's diameter, then the rotation, so the
			// rotation acts on the model first and the scale stays uniform.
			Matrix.setIdentityM(mTranslationMatrix, 0);

			Matrix.translateM(mTranslationMatrix, 0, position.x + drawC.offsetX, position.y + drawC.offsetY, 0.0f);
			Matrix.scaleM(mTranslationMatrix, 0, 2*drawC.radius, 2*drawC.radius, 2*drawC.radius);
			Matrix.rotateM(mTranslationMatrix, 0, drawC.rotationAngle, drawC.rotAxisX, drawC.rotAxisY, drawC.rotAxisZ);

			Matrix.multiplyMM(MVPMatrix, 0, arena_VPMatrix, 0, mTranslationMatrix, 0);
			Matrix.multiplyMM(MVMatrix, 0, VMatrix, 0, mTranslationMatrix, 0);

			// All children share one model, so the color must be set before each draw.
			_asteroidModel.changeMaterial(drawC.color);
			_asteroidModel.draw(MVPMatrix, MVMatrix, mTranslationMatrix);
		}
	}

	@Override
	public CollisionResult detectCollision(Vector3D pos1, Vector3D pos2, Float extraR) {
		// The same result object is reused and returned on every hit, so each call overwrites the
		// previous result; outerRadius is always false here.
		cr.collisionPosition = null;
		cr.outerRadius = false;

		float r = radius;

		if (extraR != null) {
			r += extraR;
		}

		// Tests the segment from pos1 to pos2 against a circle at the group center, widened by
		// extraR when one is given; a miss returns null.
		cr.collisionPosition = MathUtils.collideLineCircle(pos1, pos2,
															position, r);

		if (cr.collisionPosition != null) {
			return cr;
		} else {
			return null;
		}
	}
}
