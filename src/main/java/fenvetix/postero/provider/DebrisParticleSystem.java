/*
 * Runs a pooled particle effect that emits debris models from a source point, moves and fades them
 * over time and draws them with OpenGL matrices. The constructor fills an idle pool, and the
 * setters configure scale, rotation, colour, opacity, gravity and radial speed. Each update ages
 * the system, steps every live particle, applies the linear per-particle functions and returns
 * faded particles to the pool. It then emits new particles at the creation period, taking idle
 * ones first and the oldest live one when the pool is empty. draw or drawNewWay render the live
 * list; drawNewWay batches the particles by model.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.ModelLit4;

public class DebrisParticleSystem implements IProjectileParticleSystem {

	private int _numParticles;
	/**
	 * Idle particles waiting to be emitted; emission polls from its head and faded particles are
	 * appended to its tail.
	 */
	private LinkedList<ParticleModelLit2> _invisibleParticles;
	/**
	 * Live particles in emission order, so the head is the oldest and is the one recycled when the
	 * idle pool runs dry.
	 */
	private LinkedList<ParticleModelLit2> _visibleParticles;
	private ProjectileCollisionListener _onCollision;	
	private Vector3D _source;
	private Vector3D _particleVelocity;
	private boolean _enabled;
	private ArrayList<ModelLit4> _models;
	private float _creationPeriod;
    private boolean _repeating;
	
	/**
	 * Every add, remove or poll on _visibleParticles in this class takes the write lock.
	 */
	ReentrantReadWriteLock visibleParticlesLock = new ReentrantReadWriteLock();
	
	// are there radial velocity
	private boolean _radialInit = false;
	
	private ParticleFunc _opacityFunc;
	private ParticleFunc _scaleFunc;
	private ParticleFunc _rotateFunc;
	private ParticleFunc _colourFunc;
	private boolean _gravity; 
	private float _opacityRate;
	private float _scaleRate;
	private float _rotateRate;
	private float _colourRate;
	
	/**
	 * A lifespan of zero or less means the system never expires.
	 */
	private float _systemLifespan;
	private float _systemAge;
	
	private ParticleSystemExpiredListener _onSystemExpired;
	
	private float _opacityFrom;
	private float _scaleFrom;
	private float[] _colourFrom;
		
	private float _opactiyTo;
	private float _scaleTo;
	private float[] _colourTo;
	
	private boolean _randomStartRotation;
	private boolean _randomRotateDirection;
	private boolean _alternateRotateDirection; 
	
	/**
	 * Used as a fraction of a full turn, so 0.25 lets the emission direction swing by up to 45
	 * degrees either way.
	 */
	private float _randomiseVelocityFactor; // A percentage
	private float _randomiseSpeedFactor; // A percentage
	private float _minVel, _maxVel;

	private Context _context;
	
	private float[] _color;
	private Lighting _theLighting;
	/**
	 * Scratch matrices reused for every particle drawn, so a draw call overwrites them each time.
	 */
	private  float[] mTranslationMatrix = new float[16];
	private  float[] MVPMatrix = new float[16];
	private  float[] MVMatrix = new float[16];
		
	// Gravity constant (9.81 m/s^2)
	final private float GRAVITY = 9.81f;
	
	/**
	 * Accumulates elapsed time since the last emission and is reset to zero whenever particles are
	 * fired.
	 */
	private double timeSinceLastInstance = 0;
		
	public DebrisParticleSystem(int numParticles, ArrayList<ModelLit4> models, Vector3D source, 
		   ArrayList<PlanetDef> planets, AsteroidField field, 
		   float creationPeriod, Vector3D particleVelocity, float systemLifespan,
		   ParticleSystemExpiredListener onSystemExpired,
		   float randomiseVelocityFactor, float randomiseSpeedFactor,
		   boolean repeating, float density, float[] color,
		   ProjectileCollisionListener onCollision, Lighting theLighting){
                              
		_numParticles=numParticles;
		_source=source;
		_creationPeriod=creationPeriod;
		_invisibleParticles = new LinkedList<ParticleModelLit2>();
		_visibleParticles = new LinkedList<ParticleModelLit2>();
		// Cloned so that changeVelocity alters this system's copy and not the caller's vector.
		_particleVelocity = particleVelocity.clone();
		_models = models;
		_opacityFunc=ParticleFunc.NONE;
		_scaleFunc=ParticleFunc.NONE;
		_rotateFunc=ParticleFunc.NONE;
		_colourFunc=ParticleFunc.NONE;
		_systemLifespan=systemLifespan;
		_systemAge = 0;
		_onSystemExpired = onSystemExpired;
		_randomiseVelocityFactor = randomiseVelocityFactor;
		_randomiseSpeedFactor = randomiseSpeedFactor;
        _repeating=repeating;
		_enabled = true;
		_onCollision = onCollision;		
		_color = color;
		_theLighting = theLighting;
		
		// Builds the whole pool up front; every particle starts idle, and emission only reuses
		// these objects.
		for (int i = 0; i < numParticles; i++) {
			ParticleModelLit2 ps;
			ps = new ParticleModelLit2(Provider.getNewID(), new Vector3D(), particleVelocity, planets, field, onCollision);
			// Picks a model uniformly: floor(random * size) gives an index from 0 to size-1.
			ps.model = _models.get((int)(Math.random()*_models.size()));
			ps.velocity = particleVelocity;
			ps.opacity = 1.0f;
			ps.age = 0;
			ps.dampened = false;
			_invisibleParticles.add(ps);
		}
	}

	@Override
	public void setEnabled(boolean value)
	{
		_enabled = value;
	}

	@Override
	public void changeVelocity(float x, float y, float z) {
		_particleVelocity.change(x, y, z);
	}

	@Override
	public void setRadialVelocityRandom(float min, float max) {
		// Once set, the radial velocity replaces the directional emission velocity for every
		// particle emitted afterwards.
		_radialInit = true;
		_minVel = min;
		_maxVel = max;
	}

	private Vector3D getRadialVel() {
		// Picks a direction at a random angle in the x-y plane, with z always zero, and a speed
		// uniform between min and max.
		float theta = (float) (Math.random()*2*Math.PI);
		Vector3D dir = new Vector3D((float)Math.sin(theta),(float)Math.cos(theta),0);
		dir.multiply((float)(_minVel+Math.random()*(_maxVel-_minVel)));
		return dir;
	}
	
	@Override
	public void setScaleFunc(ParticleFunc func, float rate, float from, float to, float randomise)
	{
		this._scaleFunc = func;
		this._scaleRate = rate;
		this._scaleFrom = from;
		this._scaleTo = to;
		
		// randomise the to values if necessary
		for (ParticleModelLit2 p : this._invisibleParticles) {
			// Spreads the target around to by (to - from) * 2 * randomise * (random - 0.5); from
			// 1, to 3 and randomise 0.1 give a target between 2.8 and 3.2. Only particles in the
			// idle pool at call time get a new target.
			float rand = (float) (((this._scaleTo - this._scaleFrom) * 2 * randomise * (Math.random()-0.5)));
			p.scaleTo = this._scaleTo + rand;
		}
	}

	@Override
	public void setRotateFunc(ParticleFunc func, float rate, boolean randomStart, boolean randomDirection, boolean alternateDirection)
	{
		this._rotateFunc=func;
		this._rotateRate=rate;
		this._randomStartRotation = randomStart;
		this._randomRotateDirection = randomDirection;
		this._alternateRotateDirection = alternateDirection;
	}

	@Override
	public void setColourFunc(ParticleFunc func, float rate, float[] from, float[] to) throws Exception
	{
		// Both arrays are checked before any field changes, so a rejected call leaves the previous
		// colour settings in place.
		if (from == null || from.length!=3) throw new Exception("colourFrom must be array of length 3");
		if (to == null || to.length!=3) throw new Exception("colourTo must be array of length 3");	
		this._colourFunc=func;
		this._colourRate=rate;
		this._colourFrom=from;
		this._colourTo=to;		
	}
	
	@Override
	public void setOpacityFunc(ParticleFunc func, float rate, float from, float to)
	{
		this._opacityFunc=func;
		this._opacityRate=rate;
		this._opacityFrom=from;
		this._opactiyTo=to;
	}
	
	@Override
	public void setGravityEnabled(boolean enabled)
	{
		this._gravity = enabled;
	}

	@Override
	public void update(ArrayList<PlanetDef> planets, double elapsedSeconds, Vector3D sourcePosition) {

        // Once the age passes the lifespan, the listener is called and the method returns early on
        // this and every later update, so nothing moves or emits any more.
        _systemAge += elapsedSeconds;		
		if (_systemLifespan > 0 && (_systemAge > _systemLifespan)) {
			if (_onSystemExpired!=null) _onSystemExpired.onExpired(this);
			return;
		}

		// reverse order for easy removal
		for(int i=(_visibleParticles.size()-1);i>=0;i--) {
			ParticleModelLit2 p = _visibleParticles.get(i);			
			// Default acceleration
			p.acceleration.change(0,0,0);
			// Gravity acts only on the z component of velocity and is applied before the physics
			// step, even for dampened particles.
			if (_gravity) {
				// apply gravity
				p.velocity.z -= GRAVITY * elapsedSeconds;					
			}
				
			// Dampened particles skip the physics step but still age and run the per-particle
			// functions.
			if (!p.dampened) 
				p.Update(elapsedSeconds);
							
			// increase age
			p.age += elapsedSeconds;
			
			// Duration passed to linearScale: one full pool cycle when repeating, for example 0.1
			// s * 20 = 2 s, otherwise the lifespan left after emitting the whole pool.
			float length;
			if (_repeating) 
				length = _creationPeriod*_numParticles;
			else
				length = _systemLifespan - _creationPeriod*_numParticles;

			// apply the per-particle functions
			if (_scaleFunc== ParticleFunc.LINEAR) {
				// Each particle scales towards its own randomised scaleTo, not the shared
				// _scaleTo.
				p.scale = MathUtils.linearScale(p.age, _scaleFrom, p.scaleTo-_scaleFrom, length);					 				
			}
			if (_opacityFunc == ParticleFunc.LINEAR) {
				p.opacity = MathUtils.linearScale(p.age, _opacityFrom, _opactiyTo-_opacityFrom, length);			
			}
			
			if (_colourFunc == ParticleFunc.LINEAR) {
				p.colour[0] = MathUtils.linearScale(p.age, _colourFrom[0], _colourTo[0]-_colourFrom[0], length);			
				p.colour[1] = MathUtils.linearScale(p.age, _colourFrom[1], _colourTo[1]-_colourFrom[1], length);
				p.colour[2] = MathUtils.linearScale(p.age, _colourFrom[2], _colourTo[2]-_colourFrom[2], length);
			}
			
			if (_rotateFunc == ParticleFunc.LINEAR) {
				// The angle swept over the duration is 360 times rotRate squared, positive when
				// rotateReverse is set and negative otherwise.
				if (p.rotateReverse)
					p.rotation = MathUtils.linearScale(p.age, p.initRotation, 360*p.rotRate*p.rotRate, length);
				else
					p.rotation = MathUtils.linearScale(p.age, p.initRotation, -360*p.rotRate*p.rotRate, length);
			}
			// remove from visible and associated objects to reserve list
			if (p.opacity <= 0 && (_repeating || _visibleParticles.size()<_numParticles)) {
				// A fully faded particle moves back to the idle pool; iterating from the end keeps
				// the earlier indices valid after the removal.
				_invisibleParticles.add(p);
				visibleParticlesLock.writeLock().lock();
				try {
					_visibleParticles.remove(p);
				}
				finally {
					visibleParticlesLock.writeLock().unlock();
				}
			}
		}
		
		this.timeSinceLastInstance += elapsedSeconds;
		
		// Create a new particle?
		if (_enabled && this.timeSinceLastInstance > _creationPeriod && (_repeating || _visibleParticles.size()<_numParticles))
		{
			int numToFire = 1;
			// With no period, the whole pool fires at once; otherwise it fires one particle per
			// elapsed period, e.g. 0.35 s / 0.1 s rounds to 4.
			if (_creationPeriod <= 0)
				numToFire = _numParticles;
			else
				numToFire = (int)Math.round(timeSinceLastInstance/_creationPeriod);

			//we can create a particle, so reset timer
			this.timeSinceLastInstance = 0;			

			// check how many to fire
			if (_repeating && numToFire > _numParticles)
				numToFire = _numParticles;
			else if (!_repeating && numToFire > (_numParticles-_visibleParticles.size()))
				numToFire = _numParticles-_visibleParticles.size();

			// Rounding can give zero when only a little over one period has passed, so at least
			// one particle is always fired here.
			if (numToFire < 1) numToFire = 1;

			for(int i=0;i<numToFire;i++) {
				// pull from invisible - or visible if no more in invisible
				ParticleModelLit2 ps = null;
				if (_invisibleParticles.size() > 0) { 
					ps = _invisibleParticles.poll();
				}
				else {
					// dead particle pool is empty, use a previously-used visible particle
					visibleParticlesLock.writeLock().lock();;
					try {
						ps = _visibleParticles.poll();
					}
					finally {
						visibleParticlesLock.writeLock().unlock();;
					}
				}
				
				// make the particle live...
				if (sourcePosition!=null) 
					ps.position = sourcePosition.clone();
				else
					ps.position = _source.clone();
				
				// A position passed to update takes priority over the constructor's source point.
				if (_particleVelocity!=null) { 
					ps.velocity = _particleVelocity.clone();
					if (_randomiseVelocityFactor > 0) {
						// rotate the direction modifier is a percentage of full 2*Pi
						float angleModifier = (float)(2*Math.PI*(_randomiseVelocityFactor)*(Math.random()-0.5));
						// Rotates the velocity about the z axis by angleModifier using the
						// standard 2D rotation, leaving z unchanged.
						float vx = ps.velocity.x, vy = ps.velocity.y;
						ps.velocity.x = (float)(vx*Math.cos(angleModifier)-vy*Math.sin(angleModifier));
						ps.velocity.y = (float)(vx*Math.sin(angleModifier)+vy*Math.cos(angleModifier));

						// we'll also augment the speed
						if (_randomiseSpeedFactor > 0) {
							// now set modulus of particle
							float modulus = ps.velocity.modulus();
							ps.velocity.normalize();
							// Rescales the speed to modulus * (1 + factor * (random - 0.5)); a
							// factor of 0.4 varies it by up to 20%. Speed is only varied when the
							// direction factor is also positive.
							ps.velocity.multiply((float) (modulus + modulus*_randomiseSpeedFactor*(Math.random()-0.5)));
						}
					}
				}
				else {
					ps.velocity = new Vector3D();
				}

				if (_radialInit) {
					ps.velocity = getRadialVel();
				}

				// default the other params
				ps.dampened = false;
				ps.age = 0;
				// A new ID is taken on every emission, so a recycled particle does not keep its
				// previous identity.
				ps.resetSimulation(Provider.getNewID());
				ps.hidden = false;

				// check if we need to intialise any parameters
				if (_scaleFunc!= ParticleFunc.NONE) 
					ps.scale = _scaleFrom;					 								
				else
					ps.scale = 1.0f;
				
				if (_opacityFunc!= ParticleFunc.NONE)
					ps.opacity = _opacityFrom;
				else
					ps.opacity = 1.0f;
					
				if (_colourFunc != ParticleFunc.NONE) {
					
					ps.colour[0] = _colourFrom[0];					
					ps.colour[1] = _colourFrom[1];
					ps.colour[2] = _colourFrom[2];
				}
				else {
					ps.colour[0] = this._color[0];					
					ps.colour[1] = this._color[1];
					ps.colour[2] = this._color[2];
				}
				
				// The axis components are each drawn from 0 to 1, and rotRate from 0 up to the
				// configured rate. Without this flag, rotation values carry over from the
				// particle's previous use.
				if (_randomStartRotation) {
					ps.rotation = (float) (Math.random() * 360.0);					
					ps.initRotation = ps.rotation;
					
					ps.rotX = (float) Math.random();
					ps.rotY = (float) Math.random();
					ps.rotZ = (float) Math.random();
					
					ps.rotRate = (float) (Math.random()*_rotateRate);	
				}

				// work out the correct direction for rotation
				if (_randomRotateDirection) {
					// With neither flag set, a recycled particle keeps its previous rotateReverse
					// value.
					ps.rotateReverse = (Math.random() >= 0.5);
				}
				else if (_alternateRotateDirection){
					// Starts from false, so the first particle emitted in alternate mode rotates
					// in reverse.
					ps.rotateReverse = !_blnLastRotateReverse;
					_blnLastRotateReverse = ps.rotateReverse;
				}

				// add to active list
				visibleParticlesLock.writeLock().lock();
				try {
					_visibleParticles.add(ps);
				}
				finally {
					visibleParticlesLock.writeLock().unlock();
				}
			}			
		}
	}
	
	private boolean _blnLastRotateReverse;

	/**
	 * Sets each model's draw state around every particle; the model matrix is built as translate,
	 * then scale, then rotate about the particle's own axis.
	 */
	@Override
	public void draw(float[] mvpMatrix, float[] mvMatrix) {		
		// draw visible particles
		int size = _visibleParticles.size();
		for(int i=0;i<size;i++) {
			ParticleModelLit2 p = _visibleParticles.get(i);
			
			if (!p.hidden) {
				Matrix.setIdentityM(mTranslationMatrix, 0);
				
				// move to the particle position
				Matrix.translateM(mTranslationMatrix, 0, p.position.x, p.position.y, p.position.z);
								
				// check if we need to scale the particle
				if (_scaleFunc!= ParticleFunc.NONE) {
					Matrix.scaleM(mTranslationMatrix, 0, p.scale, p.scale, p.scale);										
				}
				
				if (_rotateFunc != ParticleFunc.NONE || _randomStartRotation) {						
					Matrix.rotateM(mTranslationMatrix, 0, p.rotation, p.rotX, p.rotY, p.rotZ);					
				}
				
				// Colour, and alpha from opacity, reach the model only when a colour function is
				// set; opacity alone does not change this path.
				if (_colourFunc != ParticleFunc.NONE) {
					float alpha = 1; 
					if (this._opacityFunc != ParticleFunc.NONE) alpha = p.opacity;
					p.model.setColor(p.colour[0], p.colour[1], p.colour[2], alpha);
					
					// Writes the alpha into element 3 of the array returned by getGlowColor.
					if (p.model.getGlowColor() != null && p.model.getGlowColor().length > 3)
						p.model.getGlowColor()[3] = alpha;
				}
				
                // draw the particle
                Matrix.multiplyMM(MVPMatrix, 0, mvpMatrix, 0, mTranslationMatrix, 0);
                // Combines the caller's view matrices with the particle's model matrix into the
                // shared scratch arrays before the model draws.
                Matrix.multiplyMM(MVMatrix, 0, mvMatrix, 0, mTranslationMatrix, 0);
				
				p.model.startDraw(_theLighting);
				p.model.draw(MVPMatrix, MVMatrix, mTranslationMatrix);
				p.model.endDraw();
			}
		}
	}

	// Draws the particles grouped by model, so each model's draw state is set up once
	private float[] _changingColor = new float[4];	
	/**
	 * Calls startDraw and endDraw once per model, then scans every live particle for that model,
	 * so the work is models times particles. Rotation here is always about the z axis, and the
	 * material changes when either an opacity or a colour function is set.
	 */
	public void drawNewWay(float[] mvpMatrix, float[] mvMatrix) {
		// draw visible particles - by iterating through each unique model first
		int size = _visibleParticles.size();
		for(int k=0;k<_models.size();k++) {
			ModelLit4 model = _models.get(k);
			model.startDraw(_theLighting);
			for(int i=0;i<size;i++) {
				ParticleModelLit2 p = _visibleParticles.get(i);
				// if its model matches the model we're printing - draw it...
				if (p.model.equals(model) && !p.hidden) {
					Matrix.setIdentityM(mTranslationMatrix, 0);
				
					// move to the particle position
					Matrix.translateM(mTranslationMatrix, 0, p.position.x, p.position.y, p.position.z);
								
					// check if we need to scale the particle
					if (_scaleFunc!= ParticleFunc.NONE) {
						Matrix.scaleM(mTranslationMatrix, 0, p.scale, p.scale, p.scale);										
					}
				
					if (_rotateFunc != ParticleFunc.NONE || _randomStartRotation) {						
						Matrix.rotateM(mTranslationMatrix, 0, p.rotation, 0, 0, 1);				
					}
				
					if (_opacityFunc != ParticleFunc.NONE || _colourFunc != ParticleFunc.NONE) {
						_changingColor[0] = p.colour[0]; 
						_changingColor[1] = p.colour[1]; 
						_changingColor[2] = p.colour[2]; 
						float alpha = 1; 
						if (this._opacityFunc != ParticleFunc.NONE) alpha = p.opacity;
						
						_changingColor[3] = alpha;
						// The colour array is reused, so it is filled again for every particle
						// before changeMaterial is called.
						p.model.changeMaterial(_changingColor);
						
						if (p.model.getGlowColor() != null && p.model.getGlowColor().length > 3)
							p.model.getGlowColor()[3] = alpha;
					}
					
	                // draw the particle
	                Matrix.multiplyMM(MVPMatrix, 0, mvpMatrix, 0, mTranslationMatrix, 0);
	                Matrix.multiplyMM(MVMatrix, 0, mvMatrix, 0, mTranslationMatrix, 0);
				
					// draw the actual model
					p.model.draw(MVPMatrix, MVMatrix, mTranslationMatrix);
				}
			}
			model.endDraw();
		}
	}
	
	/**
	 * Adds per-particle render state on top of Particle: model, scale target, rotation axis and
	 * rate, opacity, colour and age. Being an inner class, each instance is tied to the system
	 * that made it.
	 */
	public class ParticleModelLit2 extends Particle {
		
		public float scale;
		public ModelLit4 model;
		
		float age;		
		float rotX,rotY,rotZ;
		float rotation;
		float opacity;
		float size;
		float[] colour = new float[3];
		float scaleTo;
		float initRotation;
		public float rotRate;
		boolean rotateReverse;
		
		public ParticleModelLit2(int id2, Vector3D position,
				Vector3D velocity, ArrayList<PlanetDef> planets,
				AsteroidField field, ProjectileCollisionListener onCollision) {
			super(id2, position, velocity, planets, field, onCollision, null);			
		}		
	}

}
