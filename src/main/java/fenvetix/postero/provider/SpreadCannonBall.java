/*
 * A cannonball projectile with a lifespan and a damage pool. While its age is below the lifespan,
 * Update steps the base projectile and ages the ball. After that, Update calls the expiry listener
 * on every call until the ball is removed. Defence hits shrink the damage, and reaching zero also
 * calls the listener. Its constructor record stores damage and lifespan ahead of the base
 * projectile's record.
 */
package fenvetix.postero.provider;

import java.util.ArrayList;

import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.Target;

public class SpreadCannonBall extends Projectile implements IWeapon {
	
	private final float[] _color = new float[]{0.2f, 0.2f, 0.2f, 1f};
    private final String SD = "~";
	private float _lifeSpan;
	private float _damage;
	private float age;
	private int _owner;
	private Sprite _drawable;
	private WeaponExpiredListener expiredHandler;
	
	public SpreadCannonBall(int id, int ownerID, Vector3D position, Vector3D velocity, 
			ArrayList<PlanetDef> bodies, ArrayList<PowerUp> powerUps, ArrayList<Mine> mines, ArrayList<Target> targets,
					AsteroidField asteroids, ProjectileCollisionListener collisionHandler, Float radius, float damage, WeaponExpiredListener handler,
					Sprite graphic, float lifespanSecs) {
		
		super(id, position, velocity, bodies, powerUps, mines, targets, asteroids, collisionHandler, radius);
		setRecordable(true);
		_owner = ownerID;
		_lifeSpan = lifespanSecs;
		_damage = damage;
		_drawable = graphic;
		age = 0f;
		expiredHandler = handler;
	}
	
	public float getDamage() {
		return _damage;
	}
	
	public void Update(double dt) {
		// Acceleration is reset before each step, so every frame starts from zero acceleration.
		acceleration.x = 0f; acceleration.y = 0f; acceleration.z = 0f;
		
		if (age < _lifeSpan) {			
			super.Update(dt);
			age += dt;
		} else {
			// Once expired, the ball no longer moves or ages, and draw skips it.
			if (expiredHandler != null) {
				expiredHandler.onExpired(this);
			}
		}
	}
	
	public void draw(float[] mvpMatrix) {
		if (age < _lifeSpan) {
			_drawable.setPosition(position.x, position.y, position.z);
			_drawable.draw(mvpMatrix);
		}
	}
	
	@Override
	public String getConstructorRecord() {
		// With damage 2.0 and lifespan 3.0, the output starts "sc:2.0~3.0~" followed by the base
		// record.
		return "sc:" + _damage + SD + _lifeSpan + SD + super.getConstructorRecord();
	}
	
	@Override
	public void appendConstructorRecord(StringBuilder builder) {
		builder.append("sc:");
		builder.append(_damage);
		builder.append(SD);
		builder.append(_lifeSpan);
		builder.append(SD);
		super.appendConstructorRecord(builder);
	}
	
	@Override
	public void fromConstructorRecord(String record) {
		// args[0] must parse as a float, so the text passed in starts at the damage value, after
		// "sc:".
		String[] args = record.split(SD);
		_damage = Float.parseFloat(args[0]);
		_lifeSpan = Float.parseFloat(args[1]);
		super.fromConstructorRecord(args[2]);
	}
	
	@Override
	public float[] getColor() {
		return _color;
	}

	@Override
	public int getOwnerPlayerID() {
		return _owner;
	}

	@Override
	public boolean susceptableTo(DefenceType type) {
		// Only a gattling defence can hit this ball.
		return (type == DefenceType.gattling);
	}

	@Override
	public float getRange(Ship ship) {
		// Returns the straight-line distance from the ship to the ball.
		return (ship.getPosition().minus(this.position).modulus());
	}

	@Override
	public float defend(float magnitude) {
		// Returns the damage actually absorbed. With damage 2 and magnitude 3, damage becomes 0,
		// the return value is 2 and the listener fires.
		float oldDamage = _damage;
		_damage -= magnitude;
		if (_damage <= 0f) {
			_damage = 0f;
			if (expiredHandler != null) {
				expiredHandler.onExpired(this);
			}
		}
		return oldDamage - _damage;
	}

	@Override
	public Vector3D getPosition() {
		return this.position;
	}

	@Override
	public float getLifeRemainingSecs() {
		// Age is checked before dt is added, so it can pass the lifespan. With a lifespan of 3,
		// age 2.9 and dt 0.2, this returns -0.1.
		return _lifeSpan - age;
	}

	@Override
	public float getLifespanSecs() {
		return _lifeSpan;
	}
}
