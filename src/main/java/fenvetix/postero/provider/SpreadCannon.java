/*
 * Fires a spread of NUM_CHILDREN cannonballs one at a time over fireTime seconds. It sweeps the
 * firing angle back and forth across the spread and moves each spawn point around the ship's rim.
 * The caller runs Update every frame and adds each non-null ball it returns to the world. Once
 * getDone is true, no more balls come. Each ball carries an equal share of the total damage.
 */
package fenvetix.postero.provider;

import java.util.ArrayList;

import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.Target;

public class SpreadCannon {
	private final static int NUM_CHILDREN = 12;
	private final float fireTime = 1f;
	private float _timeSinceLastSpawn;
	private Vector3D _source;
    private Vector3D _shipPos;
    private float _shipRadius;
    private ArrayList<PlanetDef> _bodies;
    private ProjectileCollisionListener _onCollision;
    private float _totalDamage;
    private WeaponExpiredListener _onExpired;
    private float _ballLifespan;
    private ArrayList<PowerUp> _powerUps;
    private ArrayList<Mine> _mines;
    private ArrayList<Target> _targets;
    private int _owner;
    private float _minAngle;
    private float _maxAngle;
    private float _speed;
    private float _angle;
	private float _sourceAngle;
    private int _childrenSpawned;
    private float _speedSpread;
    private float angleDelta;
    private int changes = 0;
    public final static float CHILD_RADIUS = 0.05f;
    private Sprite _drawable;

	public SpreadCannon(int OwnerID, float SpreadAngleDegrees, float SHIP_SPEED_SCALE, Vector3D Direction,
			Vector3D Source, Vector3D ShipPos, float ShipRadius, ArrayList<PlanetDef> Bodies, ArrayList<PowerUp> PowerUps,
			ArrayList<Mine> MineCollection, ArrayList<Target> TargetCollection, ProjectileCollisionListener onCollision, 
            float TotalDamage, WeaponExpiredListener onExpired, Sprite graphic, float lifespanSecs) {

		_owner = OwnerID;
        _childrenSpawned = 0;
		_timeSinceLastSpawn = 0f;
		_source = Source;
		_shipPos = ShipPos;
		_shipRadius = ShipRadius * 1.1f; //ball spawns just outside the ship
		_bodies = Bodies;
        _onCollision = onCollision;
        _totalDamage = TotalDamage;
        _onExpired = onExpired;
        _ballLifespan = lifespanSecs;
        _powerUps = PowerUps;
        _mines = MineCollection;
        _targets = TargetCollection;
        _drawable = graphic;
		
		// atan2 gives the direction in degrees, and the spread is centred on it. For example,
		// direction (0,1) with a 60 degree spread gives a minimum of 60 and a maximum of 120.
		_minAngle = (float)Math.toDegrees(Math.atan2(Direction.y, Direction.x)) - SpreadAngleDegrees / 2f;
		_maxAngle = _minAngle + SpreadAngleDegrees;
		_speed = Direction.modulus();
		_angle = _minAngle;
		_sourceAngle = _angle;
		// A 60 degree spread gives 15 degrees per step, so one sweep across takes four shots.
		angleDelta = 3f * SpreadAngleDegrees / NUM_CHILDREN;
		_speedSpread = SpreadAngleDegrees / SHIP_SPEED_SCALE * 0.2f;
	}

	public SpreadCannonBall Update(double dt) {
		_timeSinceLastSpawn += dt;
		
		// The ball at count n is released once elapsed time exceeds n × fireTime / 12. Update
		// returns at most one ball per call, so a long frame spreads the backlog over later calls.
		if ((_timeSinceLastSpawn > (fireTime / NUM_CHILDREN) * _childrenSpawned) && (_childrenSpawned < NUM_CHILDREN)) {
			
			//bounce the angle back at the edges of the spread
			if (_angle + angleDelta > _maxAngle) {
				// On a bounce, the angle is nudged by two thirds of a step so the return pass
				// falls between earlier angles. With a minimum of 60, a maximum of 120 and a step
				// of 15, the angles run 75, 90, 105, 120, then 95, 80, 65, then 70, 85, and so on.
				angleDelta = -angleDelta;
				_angle += angleDelta * 2f / 3f;
			} else if (_angle + angleDelta < _minAngle) {
				angleDelta = -angleDelta;
				_angle -= angleDelta * 2f / 3f;
			}
			
			_angle += angleDelta;
			// The spawn point moves around the rim three times as fast as the firing angle, and it
			// ignores the bounce nudge.
			_sourceAngle += angleDelta * 3f;
			
			//makin' cannon balls
			float vel = (float)(_speed * (1f + (Math.random() * 2d - 0.5d) * _speedSpread ));
			
			// The speed factor is 1 + u × speedSpread, with u drawn from [-0.5, 1.5), so speeds
			// lean above the base speed.
			float xvel = (float)(vel * Math.cos(Math.toRadians(_angle)));
			float yvel = (float)(vel * Math.sin(Math.toRadians(_angle)));
			Vector3D vel3D = new Vector3D(xvel, yvel, 0f);
			
			// xvel and yvel are reused here for the spawn offset on the scaled ship radius.
			xvel = (float)(_shipRadius * Math.cos(Math.toRadians(_sourceAngle)));
			yvel = (float)(_shipRadius * Math.sin(Math.toRadians(_sourceAngle)));
			
			Vector3D ballPos = _shipPos.plus(new Vector3D(xvel, yvel, 0f));
			// Each ball gets a fresh id and no asteroid field. A total damage of 24 gives each
			// ball 2.
			SpreadCannonBall scb = new SpreadCannonBall(Provider.getNewID(), _owner, ballPos, vel3D, _bodies, _powerUps, _mines, _targets, null,
							_onCollision, CHILD_RADIUS, _totalDamage / NUM_CHILDREN, _onExpired, _drawable, _ballLifespan);
			_childrenSpawned++;
			return scb;
		} else return null;
	}
	
	public boolean getDone() {
		return _childrenSpawned >= NUM_CHILDREN;
	}
	
}
