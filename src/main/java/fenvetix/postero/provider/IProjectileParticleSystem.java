package fenvetix.postero.provider;

import java.util.ArrayList;

import fenvetix.postero.drawable.AsteroidField;

public interface IProjectileParticleSystem {
	public class Particle extends Projectile {
		
		//TODO: move to 'globals' class
		
		public boolean dampened;
		public boolean hidden;
		
		public Particle(
				int id,
				Vector3D position, 
				Vector3D velocity, 
				ArrayList<PlanetDef> planets,
				AsteroidField asteroids,
				 ProjectileCollisionListener impactHandler, 
				 Float collisionRadius) {
			// Particles receive no power-ups, mines or targets, so they can collide only with
			// planets and asteroids.
			super(id, position, velocity, planets, null, null, null, asteroids, impactHandler,collisionRadius);
		}
	}
	/** 
	 * update the positions and velocities of particles
	 *
	 *  <p>during this step the following should be handled in the order of precedence shown:<br/>
	 *    * applying global time-dependent effects like the (re)generation of particles
	 *    * changing the position and velocity of particles based on their inertia
	 *    * applying global gravitational forces as acceleration unless the source of the projectiles is evanescent
	 *    * applying effects of (limited range) gravitational forces (regardless of whether the source is evanescent) </p>
	 */
	void update(ArrayList<PlanetDef> planets, double deltaTimeSecs, Vector3D sourcePosition);
	void draw(float[] vpMatrix, float[] viewMatrix);
	
	/**	enable or disable the propagation of particles*/
	void setEnabled(boolean enabled);

	/** 
	 * DEFAULT:true
	 * control whether particles are subject to global gravity (eg: nebula continually diffused by gravity so should be blown apart by the motion of the vehicle) 
	* */
	void setGravityEnabled(boolean enabled);
	
	//control particle scaling, fading and movement direction
	// PROBABLY SHOULD USE SINGLE SET OF POINTERS!
	void setScaleFunc(ParticleFunc func, float rate, float from, float to, float randomisation);
	void setOpacityFunc(ParticleFunc func, float rate, float opacityStart, float opacityEnd);
	void setRotateFunc(ParticleFunc func, float rate, boolean randomStart, boolean randomDirection, boolean alternateDirection);
	//(particles always have 3D texture and can *also* move toward centre and rotate - these different modes should be usable at same time)

	void setColourFunc(ParticleFunc func, float rate, float[] startColour, float[] endColour) throws Exception;
	void setRadialVelocityRandom(float min, float max);
	public void changeVelocity(float x, float y, float z);
	
	
	/** default particle property functions.
	 * 
	 * <p>
	 *	NONE implies set only at particle creation
	 *	LINEAR means interpolation over entire predetermined life-span
	 *	LINEAR WITH FADE IN is as LINEAR with additional opacity increase over initial pre-determined fraction of particle's life-span
	 * </p>
	 */
	public enum ParticleFunc {
		NONE, LINEAR, LINEAR_WITH_FADE_IN
	}
}
