/*
 * Moves a body through planetary gravity and detects what it hits, either stepping in real time or
 * through a recorded series of projection frames. Update picks the mode: unrecorded objects
 * integrate and test collisions every call in RealtimeUpdate, while recorded ones build a new
 * ProjectionFrame in Project2 whenever Simulate marks a step due, or take one from ReplayFrame,
 * and interpolate3 blends between lastFrame and nextFrame by renderer simulation age. Hits go to
 * the ProjectileCollisionListener. The two frame objects are swapped and reused on each step;
 * getLastFrameRecord, the constructor records and the JSON methods save and restore id, radius,
 * position and velocity, and static helpers sample a trajectory ahead to score aim or draw a path.
 */
package fenvetix.postero.provider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.MyRenderer;
import fenvetix.postero.drawable.Asteroid;
import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.AsteroidGroup;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Target;

public class Projectile implements IRecordable, IStateSavable{

	public Vector3D position;
	public Vector3D velocity;
	/**
	 * Extra acceleration added on top of gravity every step; RealtimeUpdate and Project2 both
	 * start from it before summing planet pulls.
	 */
	public Vector3D acceleration = new Vector3D();
	private ArrayList<Ship> _ships;
	/**
	 * Collision radius passed to every hit test; it stays 0 unless the constructor receives a
	 * non-null value or a record or snapshot restores one.
	 */
	protected Float radius = 0.0f;
	boolean blnOuterRadius;
	
	/**
	 * Step length used by Project2; Simulate overwrites it with the refresh interval, so this
	 * value applies only until the first Simulate call.
	 */
	protected double _simulationPeriod = 1d/30d;
	protected boolean blnReplay = false;
	private boolean _ignoreGravity = false;
	protected float[] mTranslationMatrix = new float[16];
	private boolean _simulationDue = false;
	/**
	 * Scratch target position reused by RealtimeUpdate so each call does not allocate; the move is
	 * committed to position only after collision tests.
	 */
	Vector3D desiredPosition = new Vector3D();
	CollisionResult collision = null;
	/**
	 * Holds the gravity acceleration vector of the nearest planet surface, not its position;
	 * ReplayFrame stores the raw offset instead.
	 */
	protected Vector3D closestPlanet = new Vector3D();
	protected float closestPlanetDist;
	/**
	 * Pending velocity and position overrides, consumed and cleared by the next Project2 step.
	 */
	private Vector3D changeVel;
	private Vector3D changePos;
	/**
	 * Scratch endpoints for the ship-to-ship sweep in Project2, shifted by this body's radius
	 * toward the other ship.
	 */
	Vector3D lastFramePlusRadiusPos = new Vector3D();
	Vector3D nextFramePlusRadiusPos = new Vector3D();

	/**
	 * Double buffer: lastFrame is the settled step, nextFrame the one being moved toward; Project2
	 * and ReplayFrame swap them so the old lastFrame object becomes the new nextFrame.
	 */
	private ProjectionFrame lastFrame;
	protected ProjectionFrame nextFrame;

	protected ProjectileCollisionListener _onCollision;
	private ArrayList<PlanetDef> _bodies;
	private AsteroidField _asteroidField;
	private int _uniqueID;
	protected ArrayList<PowerUp> _powerUps; 
	private ArrayList<Mine> _mines;
	private ArrayList<Target> _targets;
	private boolean blnRecordable;
	private String prevFrame;
	/**
	 * Cleared by each new step and set by getLastFrameRecord, so each step's frame is emitted at
	 * most once.
	 */
	protected boolean blnLastFrameRecorded;
	/**
	 * When set, the next Project2 or ReplayFrame reseeds lastFrame from the live position and
	 * velocity instead of keeping the previous frame.
	 */
	private boolean resetSimulation;
	/**
	 * Scratch values for RealtimeUpdate's gravity loop, kept as fields rather than locals.
	 */
	float bodyAccMag;
	float bodyAccX;
	float bodyAccY;
	float bodyAccFact;

	public Projectile(int id, Vector3D pos, Vector3D vel, ArrayList<PlanetDef> bodies, ArrayList<PowerUp> powerUps, ArrayList<Mine> mines, ArrayList<Target> targets, AsteroidField asteroidField, ProjectileCollisionListener onCollision, Float radius){
		// The id is registered with Provider before anything else; pos and vel are stored by
		// reference, so the caller's vectors are moved in place.
		Provider.consumeID(id);
		position = pos;
		velocity = vel;
		_onCollision = onCollision;
		_bodies = bodies;
		_asteroidField = asteroidField;
		_uniqueID = id;
		_powerUps = powerUps;
		_mines = mines;
		_targets = targets;
		
		// A null radius leaves the default of 0.
		if (radius != null){
			this.radius=radius;
		}
	}
	
	public void setOnCollisionListener(ProjectileCollisionListener onCollision){
		_onCollision = onCollision;
	}

	/**
	 * Gives the body a new id and makes the next simulation step restart interpolation from the
	 * current position, dropping any collision still held in lastFrame.
	 */
	public void resetSimulation(int id) {
		resetSimulation = true;
		_uniqueID = id;
	}
	
	public void setIgnoreGravity(boolean ignore){
		_ignoreGravity = ignore;
	}
	
	public void Update(ArrayList<Ship> ships, double dt) {
		// Ships are kept only for Project2's ship checks; RealtimeUpdate does not test against
		// ships.
		_ships = ships;
		Update(dt);
	}

	public void setRecordable(boolean b){
		blnRecordable = b;
	}
	
	@Override
	public void Simulate(long gameTime, double refreshDt) {
		// Only flags the step; Update runs Project2 on its next call, so several Simulate calls
		// before an Update still yield one step, using the last refreshDt.
		_simulationDue = true;
		_simulationPeriod = refreshDt;
	}

	/**
	 * This is the per-frame update method. This handles one of 3 modes:
	 * 
	 * 1) Projectile is recorded and replayed: interpolates between the frames received through ReplayFrame().
	 * 
	 * 2) Projectile is recorded on this device: when a simulation step is due Project2() calculates the next frame,
	 * then the projectile interpolates between the last two projected frames.
	 * 
	 * 3) Otherwise the projectile moves in real time via RealtimeUpdate().
	 * 
	 */
	public void Update(double timeStep){
		
		// Replay needs both flags: ReplayFrame sets blnReplay, Project2 clears it, so a recordable
		// body switches to local projection as soon as it projects again.
		if (blnRecordable && blnReplay) {
			interpolate3();
		} else if (blnRecordable && !blnReplay) {
			//projectile is recorded on this device, so we periodically project and interpolate like a network projectile.
			if (_simulationDue){
				Project2(_simulationPeriod);
				// The flag is cleared after projecting so the next Update only interpolates until
				// Simulate marks another step.
				_simulationDue = false;
			}
			interpolate3();

		} else {

			RealtimeUpdate(_bodies, _asteroidField, timeStep);
		}

	}
	
	/**
	 * Per-frame motion and collision update for projectiles that are not recorded.
	 * 
	 * @param bodies
	 * @param asteroidField
	 * @param timeStep
	 */
	private void RealtimeUpdate(final ArrayList<PlanetDef> bodies, final AsteroidField asteroidField, double timeStep){
		// Per-call hit state is reset here; closestPlanetDist starts at 9999 so any real planet
		// distance replaces it.
		blnOuterRadius = false;
		PowerUp collisionPowerUp = null;
		Mine _collisionMine = null;
		Target collisionTarget = null;
		AsteroidGroup collisionGroup = null;
		closestPlanetDist = 9999f;
		float gravX = 0f;
		float gravY = 0f;
		
		if (bodies != null && bodies.size() > 0) {
			int bodiesSize = bodies.size();
			// Call gravity function
			//calculate acceleration
			if (!_ignoreGravity){
				// Each planet contributes MG times the offset divided by distance cubed, giving
				// magnitude MG over distance squared toward the planet; for MG 100 and a planet 10
				// units along x, factor is 100/1000 = 0.1 and the pull is (1, 0).
				for (int n = 0; n < bodiesSize; n++) {
					PlanetDef planet = bodies.get(n);
					bodyAccX = planet.position.x
							- position.x;
					bodyAccY = planet.position.y
							- position.y;
					bodyAccMag = (float) Math.sqrt(bodyAccX * bodyAccX + bodyAccY * bodyAccY);
					bodyAccFact = (((planet.getMG())) / (bodyAccMag * bodyAccMag)) / bodyAccMag;
					bodyAccX *= bodyAccFact;
					bodyAccY *= bodyAccFact;
					
					// Distance is measured to the planet surface, so the nearest surface wins, not
					// the nearest centre.
					if (bodyAccMag - planet.getRadius() < closestPlanetDist){
						closestPlanetDist = bodyAccMag - planet.getRadius();
						closestPlanet.x = bodyAccX;
						closestPlanet.y = bodyAccY;
					}
	
					// gravity is summed per call, separately from the stored acceleration vector.
					gravX += bodyAccX;
					gravY += bodyAccY;
				}
			}
		}
		// Semi-implicit Euler: velocity is updated first and the new velocity then moves the
		// position, so gravity affects this very step's displacement.
		velocity.x += (acceleration.x + gravX) * timeStep;
		velocity.y += (acceleration.y + gravY) * timeStep;
		
		desiredPosition.x = (float) (position.x + velocity.x * timeStep);
		desiredPosition.y = (float) (position.y + velocity.y * timeStep);

		//collision detection. The order of these is important as later checks override the result of earlier ones.
		int count = bodies.size();
		PlanetDef detectedCollision = null;
		collision = new CollisionResult();
		// Only the first planet hit along the segment is kept because of the break; planets later
		// in the list are not tested once one hits.
		for (int nn = 0; nn < count; nn++) {
			PlanetDef planet = bodies.get(nn);
			collision = planet.detectCollision(position, desiredPosition, radius);
			if (collision.collisionPosition != null){
				collision.isSolidCollision = true;
				//outer radius hits only count for torpedoes and ships, otherwise the hit is discarded.
				if (collision.outerRadius && !(this instanceof Torpedo) && !(this instanceof Ship)){
					collision.collisionPosition = null;
					collision.outerRadius = false;
				} else {
					detectedCollision = planet;
					blnOuterRadius = collision.outerRadius;
				}
				break;
			}
		}
		
		// Asteroids are tested only for IWeapon bodies and only when no planet hit survived;
		// power-ups, mines and targets below still override an asteroid hit.
		if (collision.collisionPosition == null && asteroidField != null && this instanceof IWeapon){
			AsteroidField.AsteroidFieldCollision ret = asteroidField.detectCollision(position, desiredPosition, radius);
			if (ret != null){
				collision = ret.collision;
				collisionGroup = ret.collisionGroup;
			}
		}		

		// Every matching power-up replaces the result, so when several are crossed the last one in
		// the list is reported; these hits are non-solid.
		if (_powerUps != null){
			for(int i = 0; i < _powerUps.size(); i++) {
				PowerUp p = _powerUps.get(i);
				Vector3D powerUpCollisionPoint = MathUtils.collideLineCircle(position, desiredPosition, p.getPosition(), p.getRadius());
				if (powerUpCollisionPoint != null){
					collision = new CollisionResult();
					collision.isSolidCollision = false;
					collision.collisionPosition = powerUpCollisionPoint;
					collisionPowerUp = p;
				}
			}
		}
		
		if (_mines != null){
			for(int i = 0; i < _mines.size(); i++) {
				Mine mine = _mines.get(i);
				CollisionResult mineCollision = mine.checkProximityAndCollision(position, desiredPosition, radius);
				if (mineCollision.collisionPosition != null){
					collision = new CollisionResult();
					collision.isSolidCollision = false;
					collision.collisionPosition = mineCollision.collisionPosition;
					_collisionMine = mine;
				}
			}
		}
		
		if (_targets != null){
			for(int i = 0; i < _targets.size(); i++) {
				Target t = _targets.get(i);
				// This local shadows the collision field, which is why the assignments below go
				// through this.collision.
				CollisionResult collision = t.checkCollision(position, desiredPosition, radius);
				if (collision.collisionPosition != null){
					this.collision = new CollisionResult();
					this.collision.isSolidCollision = false;
					this.collision.collisionPosition = collision.collisionPosition;
					collisionTarget = t;
				}
			}
		}
		
		if (this.collision.collisionPosition == null){
			position.x = desiredPosition.x;
			position.y = desiredPosition.y;
		} else {
			if (this instanceof Asteroid){
				position.x = position.x;
			}
			// Non-solid, outer-radius and asteroid hits let the body carry on to its full desired
			// position; only a solid planet hit pins it to the contact point.
			if (collisionGroup != null || (blnOuterRadius || !collision.isSolidCollision)){
				position.x = desiredPosition.x;
				position.y = desiredPosition.y;
			} else {					
				position.x = collision.collisionPosition.x;
				position.y = collision.collisionPosition.y;
			}
			
			if (_onCollision!=null){
				// The velocity is cloned before it may be zeroed, so the listener sees the speed
				// at impact.
				_onCollision.onCollision(this, detectedCollision, collisionPowerUp, _collisionMine, collisionTarget, null, collisionGroup , velocity.clone(), collision.collisionPosition, blnOuterRadius);
			}
			// Solid hits stop the body; power-up, mine and target hits leave its velocity as it
			// was.
			if (collision.isSolidCollision){
				velocity.x = 0;
				velocity.y = 0;
			}				
		}

	}

	
	/**
	 * Blends position and velocity between lastFrame and nextFrame; it does nothing until the
	 * first step has created nextFrame, and both frames are always set together.
	 */
	private void interpolate3() {
		if (nextFrame != null){
			
			long frameTime = nextFrame.frameTime - lastFrame.frameTime;
			
			double interpolation = 1d;
			
			// Fraction is elapsed simulation age since lastFrame over the frame span; with
			// lastFrame at 1,000,000, nextFrame at 34,333,333 and age 17,666,666 it is 0.5. A zero
			// or negative span jumps straight to nextFrame, and only the upper end is clamped.
			if (frameTime > 0){

				double simulationUpdateTimeOffset = MyRenderer.getSimulationAge() - lastFrame.frameTime;
				interpolation = simulationUpdateTimeOffset / ((double)frameTime);
				
				if (interpolation > 1d){
					interpolation = 1d;
				}
			}

			//interpolate position
			position.x = (float) (lastFrame.position.x + (nextFrame.position.x - lastFrame.position.x) * interpolation);
			position.y = (float) (lastFrame.position.y + (nextFrame.position.y - lastFrame.position.y) * interpolation);
			
			//interpolate velocity
			velocity.x = (float) (lastFrame.velocity.x + (nextFrame.velocity.x - lastFrame.velocity.x) * interpolation);
			velocity.y = (float) (lastFrame.velocity.y + (nextFrame.velocity.y - lastFrame.velocity.y) * interpolation);
			
			closestPlanet = nextFrame.closestPlanet;
			closestPlanetDist = nextFrame.closestPlanetDistance;
			
			//The first time a collision is detected - report it. Only if the collision listener is set.
			if (lastFrame.collision != null && lastFrame.collision.collisionPosition != null){
				if (_onCollision!=null){
					_onCollision.onCollision(this, lastFrame.collisionBody, lastFrame.collisionPowerUp,lastFrame.collisionMine, lastFrame.collisionTarget,lastFrame.collisionShip, lastFrame.collisionGroup, lastFrame.collisionVelocity.clone(), lastFrame.collision.collisionPosition, lastFrame.blnOuterRadius);
				}
				lastFrame.collision = null;
			}
		}
	}	
	
	public void killVelocity(){
		// Makes nextFrame a copy of lastFrame's position with zero velocity, so interpolation
		// holds the body still until the next step.
		if (nextFrame != null){
			nextFrame.velocity.multiply(0);
			nextFrame.position.x = lastFrame.position.x;
			nextFrame.position.y = lastFrame.position.y;
			nextFrame.position.z = lastFrame.position.z;
		}		
	}

	/**
	 * Takes effect only at the next Project2, where it replaces lastFrame's velocity as the base
	 * for integration.
	 */
	public void changeVelocity(Vector3D newVelocity){
		changeVel = newVelocity;
	}	
	
	public void changePosition(Vector3D newPosition){
		// The position moves at once and Project2 also forces nextFrame onto it, so the
		// interpolation target agrees with the jump.
		changePos = newPosition;
		position.x = newPosition.x;
		position.y = newPosition.y;
		position.z = newPosition.z;
	}	

  public void Project2(double elapsedTime){

	// Projecting locally ends replay mode, so Update keeps this body on the Project2 path.
	blnReplay = false;
	
	ProjectionFrame frame0 = lastFrame;
	ProjectionFrame frame1 = nextFrame;
	
	//track previous frame - this will become last frame
	lastFrame = frame1;

	// On the first step, or after resetSimulation, lastFrame is seeded from the live position and
	// velocity and stamped with the current simulation age, which becomes the time base for every
	// later frame.
	if (lastFrame == null || resetSimulation){
		if (lastFrame == null){
			lastFrame = new ProjectionFrame();
		}
		lastFrame.position.x = position.x;
		lastFrame.position.y = position.y;
		lastFrame.velocity.x = velocity.x;
		lastFrame.velocity.y = velocity.y;
		lastFrame.frameTime = MyRenderer.getSimulationAge();
		if (resetSimulation){
			lastFrame.closestPlanetDistance = 9999.0f;
			lastFrame.collision = null;
			lastFrame.collisionBody = null;
			lastFrame.collisionGroup = null;
			lastFrame.collisionShip = null;
			lastFrame.collisionPowerUp = null;
			lastFrame.collisionMine = null;
			lastFrame.collisionTarget = null;
			lastFrame.blnOuterRadius = false;
		}
		resetSimulation = false;
	}
	
	//reuse frame objects
	nextFrame = frame0;
	if (nextFrame == null){
		nextFrame = new ProjectionFrame();
	}
	
	nextFrame.closestPlanetDistance = 9999.0f;
	nextFrame.collision = null;
	nextFrame.collisionBody = null;
	nextFrame.collisionGroup = null;
	nextFrame.collisionShip = null;
	nextFrame.collisionPowerUp = null;
	nextFrame.collisionMine = null;
	nextFrame.collisionTarget = null;
	nextFrame.blnOuterRadius = false;
	
	float nextAccelerationX = acceleration.x;
	float nextAccelerationY = acceleration.y;

	//Calculate gravitational effect
	int bodiesSize = _bodies.size();
	// Gravity is sampled at lastFrame's position, so a step's acceleration is fixed at its start.
	if (!_ignoreGravity){
		for (int n = 0; n < bodiesSize; n++) {
			PlanetDef planet = _bodies.get(n);
			float x = planet.position.x
					- lastFrame.position.x;
			float y = planet.position.y
					- lastFrame.position.y;
			float h = (float) Math.sqrt(x * x + y * y);
			float factor = (((planet.getMG())) / (h * h)) / h;
			x *= factor;
			y *= factor;
			
			if (h - planet.getRadius() < nextFrame.closestPlanetDistance){
				nextFrame.closestPlanetDistance = h - planet.getRadius();
				nextFrame.closestPlanet.x = x;
				nextFrame.closestPlanet.y = y;
			}

			nextAccelerationX += x;
			nextAccelerationY += y;
		}
	}
	
	//intergrate gravitational effect over time to return velocity
	nextFrame.velocity.x = (float) (lastFrame.velocity.x + nextAccelerationX * elapsedTime);
	nextFrame.velocity.y = (float) (lastFrame.velocity.y + nextAccelerationY * elapsedTime);
	// A pending velocity change replaces lastFrame's velocity but still receives this step's
	// acceleration, and it also sets z, which the normal path leaves untouched.
	if (changeVel != null){
		nextFrame.velocity.x = (float) (changeVel.x + nextAccelerationX * elapsedTime);
		nextFrame.velocity.y = (float) (changeVel.y + nextAccelerationY * elapsedTime);
		nextFrame.velocity.z = changeVel.z;
		changeVel = null;
	}

	//intergrate velocity over time to return position
	nextFrame.position.x = (float) (lastFrame.position.x + nextFrame.velocity.x * elapsedTime);
	nextFrame.position.y = (float) (lastFrame.position.y + nextFrame.velocity.y * elapsedTime);
    
	// A pending position override wins over the integrated position and is then tested for
	// collisions from lastFrame's position.
	if (changePos != null){
		nextFrame.position.x = changePos.x;
		nextFrame.position.y = changePos.y;
		nextFrame.position.z = changePos.z;
		changePos = null;
	}
	//collision detection. The order of these is important as later checks override the result of earlier ones.
	int count = _bodies.size();
	for (int nn = 0; nn < count; nn++) {
		PlanetDef planet = _bodies.get(nn);
		CollisionResult collision = planet.detectCollision(lastFrame.position, nextFrame.position, radius);
		if (collision.collisionPosition != null){
			nextFrame.collision = new CollisionResult();
			nextFrame.collision.isSolidCollision = true;
			nextFrame.collision.collisionPosition = collision.collisionPosition;
			nextFrame.collision.outerRadius = collision.outerRadius;
			
			//outer radius hits only count for torpedoes and ships, otherwise the hit is discarded.
			if (nextFrame.collision.outerRadius && !(this instanceof Torpedo) && !(this instanceof Ship)){
				nextFrame.collision.collisionPosition = null;
				nextFrame.collision.outerRadius = false;
				nextFrame.blnOuterRadius = false;
			} else {
				nextFrame.blnOuterRadius = nextFrame.collision.outerRadius;
				nextFrame.collisionBody = planet;
			}
			break;
		}
	}
	
	if (_powerUps != null){
		for(int i = 0; i < _powerUps.size(); i++) {
			PowerUp p = _powerUps.get(i);
			Vector3D powerUpCollisionPoint = MathUtils.collideLineCircle(lastFrame.position, nextFrame.position, p.getPosition(), p.getRadius());
			if (powerUpCollisionPoint != null){
				nextFrame.collision = new CollisionResult();
				nextFrame.collision.isSolidCollision = false;
				nextFrame.collision.collisionPosition = powerUpCollisionPoint;
				nextFrame.collisionPowerUp = p;
			}
		}
	}
	
	if (_mines != null){
		for(int i = 0; i < _mines.size(); i++) {
			Mine mine = _mines.get(i);
			CollisionResult mineCollision = mine.checkProximityAndCollision(lastFrame.position, nextFrame.position, radius);
			if (mineCollision.collisionPosition != null){
				nextFrame.collision = new CollisionResult();
				nextFrame.collision.isSolidCollision = false;
				nextFrame.collision.collisionPosition = mineCollision.collisionPosition;
				nextFrame.collisionMine = mine;
			}
		}
	}
	
	if (_targets != null){
		for(int i = 0; i < _targets.size(); i++) {
			Target t = _targets.get(i);
			CollisionResult collision = t.checkCollision(lastFrame.position, nextFrame.position, radius);
			if (collision.collisionPosition != null){
				nextFrame.collision = new CollisionResult();
				nextFrame.collision.isSolidCollision = false;
				nextFrame.collision.collisionPosition = collision.collisionPosition;
				nextFrame.collisionTarget = t;
			}
		}
	}
	
	// Ship hits are only tested while lastFrame is moving and never against this body itself, via
	// equals.
	if (_ships != null){
		int count2 = _ships.size();
		for(int i = 0; i < count2; i++) {
			Ship ship = _ships.get(i);
			if (!equals(ship) && (Math.abs(lastFrame.velocity.modulus())) > 0){
				Vector3D shipCollisionPoint;
				// For a ship, both sweep endpoints are shifted radius units toward the other ship,
				// so its near edge is tested; with radius 2 and the other ship 10 units along x,
				// a2 is 0.2 and the shift is (2, 0). The direction uses the live position, not
				// lastFrame's.
				if (this instanceof Ship){
					float a2;
					a2 = (float) (radius / Math.sqrt((ship.position.x-position.x)*(ship.position.x-position.x) + (ship.position.y-position.y)*(ship.position.y-position.y)));						
					lastFramePlusRadiusPos.x = lastFrame.position.x + (ship.position.x-position.x)*a2;
					lastFramePlusRadiusPos.y = lastFrame.position.y + (ship.position.y-position.y)*a2;
					nextFramePlusRadiusPos.x = nextFrame.position.x + (ship.position.x-position.x)*a2;
					nextFramePlusRadiusPos.y = nextFrame.position.y + (ship.position.y-position.y)*a2;					
					
					shipCollisionPoint = MathUtils.collideLineCircle(lastFramePlusRadiusPos, nextFramePlusRadiusPos, ship.getPosition(), ship.getHitRadius());
				} else {
					shipCollisionPoint = MathUtils.collideLineCircle(lastFrame.position, nextFrame.position, ship.getPosition(), ship.getHitRadius());
				}
				if (shipCollisionPoint != null){
					nextFrame.collision = new CollisionResult();
					// A ship that bumps another is left at lastFrame's position; other bodies
					// record the exact crossing point.
					if (this instanceof Ship){
						nextFrame.collision.collisionPosition = lastFrame.position.clone();
					} else {
						nextFrame.collision.collisionPosition = shipCollisionPoint;
					}
					nextFrame.collision.isSolidCollision = true;
					nextFrame.collisionShip = ship;
				}			
			}
		}
	}

	//Asteroid collisions are only checked when nothing else was hit.
	if ((nextFrame.collision == null || nextFrame.collision.collisionPosition == null) && _asteroidField != null && this instanceof IWeapon){
		AsteroidField.AsteroidFieldCollision ret = _asteroidField.detectCollision(lastFrame.position, nextFrame.position, radius);
		if (ret != null){
			nextFrame.collision = new CollisionResult();
			nextFrame.collision = ret.collision;
			nextFrame.collisionGroup = ret.collisionGroup;
		}
	}		

	
	
	// The impact velocity is saved before any solid hit zeroes it, so the listener later receives
	// the speed at contact.
	if (nextFrame.collision != null && nextFrame.collision.collisionPosition != null){
		nextFrame.collisionVelocity = nextFrame.velocity.clone();
		// Position is pinned only for solid, non-outer, non-asteroid hits: to the contact point
		// for planets, or back to lastFrame for ships.
		if (nextFrame.collisionGroup == null && !nextFrame.blnOuterRadius && nextFrame.collision.isSolidCollision){
			if (nextFrame.collisionShip == null){
				nextFrame.position.x = nextFrame.collision.collisionPosition.x;
				nextFrame.position.y = nextFrame.collision.collisionPosition.y;
			} else {
				nextFrame.position.x = lastFrame.position.x;
				nextFrame.position.y = lastFrame.position.y;
			}
			
		}
		if (nextFrame.collision.isSolidCollision){
			nextFrame.velocity.x = 0;
			nextFrame.velocity.y = 0;
		}				
	}
	
	
	// elapsedTime is scaled by 1e9 into frame-time ticks; a 1/30 step adds 33,333,333 to
	// lastFrame's time.
	nextFrame.frameTime = lastFrame.frameTime + (long)(elapsedTime * (1000f*1000f*1000f));
	blnLastFrameRecorded = false;
	
}

/**
 * Overwrites gravityVector with the summed inverse-square pull of all bodies at position, using
 * the same MG over distance cubed factor as the other loops; with no bodies it is left at zero.
 */
public static void getGravityField(Vector3D position, ArrayList<PlanetDef> bodies, Vector3D gravityVector) {
	
	//Calculate gravitational effect
	int bodiesSize = bodies.size();
	gravityVector.x = 0f;
	gravityVector.y = 0f;
	
	for (int n = 0; n < bodiesSize; n++) {
		PlanetDef planet = bodies.get(n);
		float x = planet.position.x
				- position.x;
		float y = planet.position.y
				- position.y;
		float h = (float) Math.sqrt(x * x + y * y);
		float factor = (((planet.getMG())) / (h * h)) / h;
		x *= factor;
		y *= factor;
		
		gravityVector.x += x;
		gravityVector.y += y;
	}
}

/**
 * Flies a test shot forward in steps of 1/interval up to timeInFuture and returns how close it
 * gets to target; 99999 marks a rejected shot. For interval 10 and timeInFuture 2 it samples n =
 * 0, 0.1 and so on up to about 1.9.
 */
public static float CalculateShotGoodness(Vector3D position, Vector3D velocity, float radius, Vector3D target, ArrayList<PlanetDef> bodies, ArrayList<Ship> ships, double timeInFuture, float interval, float timeScale, boolean mustHitAfterTime, Vector3D collisionPoint, boolean returnImmediatelyOnCollision){
	
	double incrementTime = 1f / interval;
	
	float shotVelX = velocity.x;
	float shotVelY = velocity.y;		
	float shotPosX = position.x;
	float shotPosY = position.y;
	double prevTime = 0;
	
	float lowestResult = 99999f;

	//Calculate updated gravitational effect
	for (double n = 0; n < timeInFuture; n += incrementTime) {
		float gravAccelX = 0;
		float gravAccelY = 0;
		
		int bodiesSize = bodies.size();
		for (int m = 0; m < bodiesSize; m++) {
			PlanetDef planet = bodies.get(m);
			float x = planet.position.x
					- shotPosX;
			float y = planet.position.y
					- shotPosY;
			float h = (float) Math.sqrt(x * x + y * y);
			float factor = (((planet.getMG())) / (h * h)) / h;
			x *= factor;
			y *= factor;

			gravAccelX += x;
			gravAccelY += y;		
		}		

		shotVelX += gravAccelX * (n-prevTime);
		shotVelY += gravAccelY * (n-prevTime);

		float nextShotPosX = (float) (shotPosX + shotVelX * (n-prevTime));
		float nextShotPosY = (float) (shotPosY + shotVelY * (n-prevTime));

		//planet collision detection
		int count = bodies.size();
		for (int nn = 0; nn < count; nn++) {
			PlanetDef planet = bodies.get(nn);
			// Planets are widened by the shot radius so the shot's edge, not its centre, counts as
			// a hit.
			boolean detected = MathUtils.collideLineCircle(shotPosX, shotPosY, nextShotPosX, nextShotPosY, planet.getPosition().x, planet.getPosition().y, planet.getRadius() + radius, collisionPoint);
			if (detected){
				// Otherwise the flight ends at the planet and scores the impact point's distance
				// to target, or the closest approach so far when that was nearer; both values are
				// squared until the final square root.
				if (returnImmediatelyOnCollision){
					return 99999f;//whooops hit something.
				}
				
				//return the distance from the impact point to the target, or the closest approach so far if that was nearer.
				float distToTarget = (collisionPoint.x - target.x)* (collisionPoint.x - target.x) + (collisionPoint.y - target.y)* (collisionPoint.y - target.y);
				return (float) Math.sqrt(Math.min(distToTarget, lowestResult));
			}
		}

		//detect position relative to ships to prevent suicide!
		int shipsCount = ships.size();
		for (int i = 0; i < shipsCount; i++) {
			boolean detected = MathUtils.collideLineCircle(shotPosX, shotPosY, nextShotPosX, nextShotPosY, ships.get(i).getPosition().x, ships.get(i).getPosition().y, ships.get(i).getHitRadius(), collisionPoint);
			// Crossing any ship's hit circle rejects the shot, since lowestResult stays above zero
			// unless the shot has passed exactly through the target.
			if (detected && lowestResult > 0){					
				return 99999f;//whooops will hit a ship.
			}
		}

		//with mustHitAfterTime only the last 10% of the flight counts towards the closest approach.
		if (!mustHitAfterTime || n > 0.9f * timeInFuture){
			float dist = (nextShotPosX-target.x)*(nextShotPosX-target.x) + (nextShotPosY-target.y)*(nextShotPosY-target.y);
			if (dist < lowestResult){
				lowestResult = dist;
			}
		}

		//Update shot position for check to then next X value.
		shotPosX = nextShotPosX;
		shotPosY = nextShotPosY;
		prevTime = n;

	}

	// lowestResult holds a squared distance, so the square root gives the real distance; if
	// nothing was sampled it returns sqrt(99999).
	if (lowestResult > 0){
		return (float) Math.sqrt(lowestResult);
	} else {
		return 0;
	}
}
  
public float[] projectionVertices;
public float[] projectionColors;

/**
 * Samples the same gravity-only path as CalculateShotGoodness over this body's own bodies, without
 * collision tests, and stores it as render arrays; each step adds three vertex floats and four
 * colour floats.
 */
public void PreCalculateMotion(Vector3D position, Vector3D velocity, double timeInFuture, float interval, float defaultPlanetScaleFactor){
	float shotVelX = velocity.x;
	float shotVelY = velocity.y;		
	float shotPosX = position.x;
	float shotPosY = position.y;
	double incrementTime = 1f / interval;
	ArrayList<Float> vertsFloat = new ArrayList<Float>();
	ArrayList<Float> colorFloat = new ArrayList<Float>();
	double prevTime = 0;

	//Calculate updated gravitational effect
	for (double n = 0; n < timeInFuture; n += incrementTime) {
		float gravAccelX = 0;
		float gravAccelY = 0;

		int bodiesSize = _bodies.size();
		for (int m = 0; m < bodiesSize; m++) {
			PlanetDef planet = _bodies.get(m);
			float x = planet.position.x
					- shotPosX;
			float y = planet.position.y
					- shotPosY;
			float h = (float) Math.sqrt(x * x + y * y);
			float factor = (((planet.getMG())) / (h * h)) / h;
			x *= factor;
			y *= factor;
			gravAccelX += x;
			gravAccelY += y;		
		}	

		shotVelX += gravAccelX * (n-prevTime);
		shotVelY += gravAccelY * (n-prevTime);

		shotPosX = (float) (shotPosX + shotVelX * (n-prevTime));
		shotPosY = (float) (shotPosY + shotVelY * (n-prevTime));

		// Vertices are scaled by defaultPlanetScaleFactor, and z is always 0 because the
		// simulation is planar.
		vertsFloat.add(shotPosX * defaultPlanetScaleFactor);
		vertsFloat.add(shotPosY * defaultPlanetScaleFactor);
		vertsFloat.add(0f);

		colorFloat.add(1f);//r
		colorFloat.add(1f);//g
		colorFloat.add(1f);//b
		// Alpha fades with time along the path: 1 at the start, 0.5 halfway through timeInFuture,
		// near 0 at the end.
		colorFloat.add(1f-(float)(n/timeInFuture));

		prevTime = n;
	}

	projectionVertices = new float[vertsFloat.size()];
	for (int i = 0; i < vertsFloat.size(); i++) {
		projectionVertices[i] = (float) vertsFloat.get(i);
	}

	projectionColors = new float[colorFloat.size()];
	for (int i = 0; i < colorFloat.size(); i++) {
		projectionColors[i] = (float) colorFloat.get(i);
	}

}

@Override
public void setRecording(boolean blnRecord) {
	// Same effect as setRecordable; both only set the flag that Update checks.
	blnRecordable = blnRecord;
}

	@Override
	public void ReplayFrame(String updateRecord, long capturedTime) {
		// Replay mode is entered even when the record is empty or the string "null"; in that case
		// the frames are left as they were and interpolation keeps using the old pair.
		blnReplay = true;
		if (updateRecord != null && !updateRecord.equals("null")){
	
			ProjectionFrame frame0 = lastFrame;
			ProjectionFrame frame1 = nextFrame;
			
			//track previous frame - this will become last frame
			lastFrame = frame1;
	
			// Frames are swapped and seeded the same way as in Project2, so interpolate3 treats
			// replayed and locally projected frames alike.
			if (lastFrame == null || resetSimulation){
				if (lastFrame == null){
					lastFrame = new ProjectionFrame();
				}
				lastFrame.position.x = position.x;
				lastFrame.position.y = position.y;
				lastFrame.velocity.x = velocity.x;
				lastFrame.velocity.y = velocity.y;
				lastFrame.frameTime = MyRenderer.getSimulationAge();
				if (resetSimulation){
					lastFrame.closestPlanetDistance = 9999.0f;
					lastFrame.collision = null;
					lastFrame.collisionBody = null;
					lastFrame.collisionGroup = null;
					lastFrame.blnOuterRadius = false;
				}
				resetSimulation = false;
			}
			
			//reuse frame objects
			nextFrame = frame0;
			if (nextFrame == null){
				nextFrame = new ProjectionFrame();
			}
			
			nextFrame.closestPlanetDistance = 9999.0f;
			nextFrame.collision = null;
			nextFrame.collisionBody = null;
			nextFrame.collisionGroup = null;
			nextFrame.blnOuterRadius = false;
			
			if (updateRecord != null && !updateRecord.equals("null")){
				// Records have the form id=frame, matching getLastFrameRecord; only the text after
				// the first '=' is parsed into nextFrame, with capturedTime and the planet list.
				String[] split = updateRecord.split("=");
				nextFrame.fromString(split[1], capturedTime, _bodies);
			} else {
				nextFrame.frameTime = lastFrame.frameTime;
				nextFrame.position.x = lastFrame.position.x;
				nextFrame.position.y = lastFrame.position.y;
				nextFrame.velocity.x = lastFrame.velocity.x;
				nextFrame.velocity.y = lastFrame.velocity.y;
			}
			
			int bodiesSize = _bodies.size();
			
			// Only the nearest surface is recomputed, from lastFrame's position; closestPlanet
			// here holds the raw offset to that planet, not a scaled pull.
			for (int n = 0; n < bodiesSize; n++) {
				PlanetDef planet = _bodies.get(n);
				float x = planet.position.x
						- lastFrame.position.x;
				float y = planet.position.y
						- lastFrame.position.y;
				float h = (float) Math.sqrt(x * x + y * y);
				
				if (h - planet.getRadius() < nextFrame.closestPlanetDistance){
					nextFrame.closestPlanetDistance = h - planet.getRadius();
					nextFrame.closestPlanet.x = x;
					nextFrame.closestPlanet.y = y;
				}
			}
			
		}
	}

	@Override
	public String getLastFrameRecord() {
		// Each step's lastFrame is offered once; a frame whose text equals the previously returned
		// one yields null, so the recording only gets changes.
		if (!blnLastFrameRecorded && lastFrame != null){
			String frame = _uniqueID + "=" + lastFrame.toString();
			blnLastFrameRecorded = true;
			//only return frames that differ from the previously returned one.
			if (!frame.equals(prevFrame)){				
				prevFrame = frame;
				return frame;
			}
		}
		return null;
		
	}

	@Override
	public int getID() {
		return _uniqueID;
	}

	@Override
	public String getConstructorRecord() {
		//return unique id, radius, position xy, velocity xy
		return _uniqueID + "," + radius + "," + position.x + "," + position.y + "," + velocity.x + "," + velocity.y+ "," ;
	}
	
	@Override
	public void appendConstructorRecord(final StringBuilder sb) {
		sb.append(_uniqueID);
		sb.append(",");
		sb.append(radius);
		sb.append(",");
		sb.append(position.x);
		sb.append(",");
		sb.append(position.y);
		sb.append(",");
		sb.append(velocity.x);
		sb.append(",");
		sb.append(velocity.y);
		sb.append(",");
	}

	@Override
	public void fromConstructorRecord(String csv) {
		// String.split drops the trailing empty field left by the final comma, so six values
		// remain; z and the frame buffers are left as they were.
		String[] v = csv.split(","); 
		_uniqueID = Integer.parseInt(v[0]);
		radius = Float.parseFloat(v[1]);
		position.x = Float.parseFloat(v[2]);
		position.y = Float.parseFloat(v[3]);
		velocity.x = Float.parseFloat(v[4]);
		velocity.y = Float.parseFloat(v[5]);
	}

	@Override
	public JSONObject getStateJSON() {
		// A JSONException is printed and the partly filled object is still returned.
		JSONObject result = new JSONObject();
		//return unique id, position xyz, velocity xyz, radius
		try {
			result.put("id", _uniqueID);
			
			JSONArray jsonPosition = new JSONArray();
			jsonPosition.put(position.x);
			jsonPosition.put(position.y);
			jsonPosition.put(position.z);
			result.put("position", jsonPosition);
			
			JSONArray jsonVelocity = new JSONArray();
			jsonVelocity.put(velocity.x);
			jsonVelocity.put(velocity.y);
			jsonVelocity.put(velocity.z);
			result.put("velocity", jsonVelocity);
			
			result.put("radius", radius);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void restoreStateJSON(JSONObject json) {
		try {
			_uniqueID = json.getInt("id");
	
			// Clearing both frames and the last record makes the next step reseed from the
			// restored state and re-emit a frame even if its text matches the previous one.
			lastFrame = null;
			nextFrame = null;
			prevFrame = null;
			
			JSONArray jsonPosition = json.getJSONArray("position");
			position.x = (float) jsonPosition.getDouble(0);
			position.y = (float) jsonPosition.getDouble(1);
			position.z = (float) jsonPosition.getDouble(2);
			
			JSONArray jsonVelocity = json.getJSONArray("velocity");
			velocity.x = (float) jsonVelocity.getDouble(0);
			velocity.y = (float) jsonVelocity.getDouble(1);
			velocity.z = (float) jsonVelocity.getDouble(2);
			
			radius = (float) json.getDouble("radius");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	
}
