/*
 * A projectile weapon that spins as it flies, can split into two weaker copies angled either side
 * of its heading, and expires when its lifespan runs out or when its damage is shot down to zero.
 * Update advances its spin and age and hands movement to Projectile while it is alive. Split
 * children share the parent's world collections, listeners and sprite, and inherit only the
 * parent's remaining life. For recording and replay, state is written as "~"-separated strings
 * with the Projectile record last, and as JSON with the Projectile state nested under "ancestor".
 */
package fenvetix.postero.provider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.Target;

public class ClusterBomb extends Projectile implements ILightSource, IWeapon {

	private final float splitAngle;
	private float[] color;
	private boolean _collided;
	private int _owner;
	private float _damage;
	private ArrayList<PlanetDef> _bodies;
	private ArrayList<Mine> _mines;
	private AsteroidField _asteroidField;

	private float _rps;
	private float _rotAngle;
	private float _rotX;
	private float _rotY;
	private float _rotZ;

	private int _generation;
	private WeaponExpiredListener expiredHandler;
	private ArrayList<Target> _targets;

	private float age;
	private float _lifeSpan;

	private Sprite _drawable;

	public ClusterBomb(int id, int owner, Vector3D position, Vector3D velocity, ArrayList<PlanetDef> bodies, ArrayList<PowerUp> powerUps, ArrayList<Mine> mines, ArrayList<Target> targets, AsteroidField asteroidField, float damage, float lifeSpan, ProjectileCollisionListener listener, WeaponExpiredListener expiredHandler, int generation, Sprite drawable) {
		super(id, position, velocity, bodies, powerUps, mines, targets, asteroidField, listener, null);

		// Pi/18 is ten degrees, so the two split children diverge by twenty degrees in total.
		splitAngle = (float)Math.PI / 18.0f;
		color = new float[] {0.1f, 1.0f, 0.1f, 1.0f};
		_collided = false;
		
		age = 0.0f;
		_owner = owner;
		_damage = damage;
		_lifeSpan = lifeSpan;
		this.expiredHandler = expiredHandler;
		_onCollision = listener;
		// The stored generation is always one more than the value passed in. Split passes its own
		// generation, so each child is one level deeper than its parent.
		_generation = generation + 1;
		_bodies=bodies;
		_asteroidField=asteroidField;
		_mines=mines;
		_targets=targets;

		this.setRecordable(true);
		
		_drawable = drawable;
		// This sprite object is handed on to every split child, so the colour set here applies to
		// all of them.
		_drawable.setColor(1.0f, 1.0f, 1.0f);

		// Spin rate is random in [0, 720) per unit of FrameDelta, and the starting angle is random
		// in [0, 360), so sibling bombs do not turn in step.
		_rps = (float) (Math.random() * 360 * 2.0d);
		_rotAngle = (float) (Math.random() * 360.0d);
		_rotX = 0.0f;
		_rotY = 0.0f;
		_rotZ = 1.0f;
	}

	public int getGeneration() {
		return _generation;
	}
	
	public boolean getCollided() {
		return _collided;
	}

	public void setCollided() {
		_collided = true;
	}

	/**
	 * Kept here as well as in Projectile so that Split can pass the same listener on to its
	 * children.
	 */
	private ProjectileCollisionListener _onCollision;
	
	/**
	 * Each velocity is rotated about the z axis by plus or minus splitAngle, with z left
	 * unchanged. Both children and the parent end up with damage divided by 2.55, for example 10
	 * becomes about 3.92 each. A child's lifespan is the parent's remaining life (lifespan 5 at
	 * age 2 gives 3), and its age starts again at zero.
	 */
	public ArrayList<ClusterBomb> Split() {
		ArrayList<ClusterBomb> ret = new ArrayList<ClusterBomb>();
		Vector3D nv1 = new Vector3D();
		nv1.x = (float) (velocity.x * Math.cos(splitAngle) - velocity.y * Math.sin(splitAngle));
		nv1.y = (float) (velocity.x * Math.sin(splitAngle) + velocity.y * Math.cos(splitAngle));
		nv1.z = velocity.z;
		// Each child gets a cloned position, so moving one bomb does not move the others.
		ClusterBomb cb1 = new ClusterBomb(Provider.getNewID(), _owner, position.clone(), nv1, _bodies, _powerUps, _mines, _targets, _asteroidField, _damage / 2.55f, _lifeSpan - age, _onCollision, expiredHandler, _generation, _drawable);
		Vector3D nv2 = new Vector3D();
		nv2.x = (float) (velocity.x * Math.cos(-splitAngle) - velocity.y * Math.sin(-splitAngle));
		nv2.y = (float) (velocity.x * Math.sin(-splitAngle) + velocity.y * Math.cos(-splitAngle));
		nv2.z = velocity.z;
		ClusterBomb cb2 = new ClusterBomb(Provider.getNewID(), _owner, position.clone(), nv2, _bodies, _powerUps, _mines, _targets, _asteroidField, _damage / 2.55f, _lifeSpan - age, _onCollision, expiredHandler, _generation, _drawable);
		_damage = _damage / 2.55f;
		ret.add(cb1);
		ret.add(cb2);
		return ret;
	}
	
	public float getDamage() {
		return _damage;
	}

	/**
	 * Acceleration is cleared at the start of every frame, so nothing set in an earlier frame
	 * carries into this one.
	 */
	public void Update(double FrameDelta) {
		this.acceleration.x = 0.0f;
		this.acceleration.y = 0.0f;
		this.acceleration.z = 0.0f;
		// Age only grows while it is below the lifespan, so it can overshoot by at most one frame.
		// After that the bomb stops moving and calls onExpired on every later Update.
		if (age < _lifeSpan) {
			_rotAngle = (float) (_rotAngle + _rps * FrameDelta);
			super.Update(FrameDelta);
			age += FrameDelta;
		} else {
			if (expiredHandler != null)
				expiredHandler.onExpired(this);
		}
	}

	public void draw(float[] pmatrix) {
		if (age < _lifeSpan) {
			// Position and rotation are pushed just before drawing because the same sprite is
			// shared with split children.
			_drawable.setPosition(position.x, position.y, position.z);
			_drawable.setRotation(_rotAngle, _rotX, _rotY, _rotZ);
			_drawable.draw(pmatrix);
		}
	}

	@Override
	public Vector3D getLightPosition() {
		return position;
	}

	@Override
	public float[] getColor() {
		return color;
	}

	private final String separator = "~";
	
	/**
	 * Builds "cb:damage~generation~lifeSpan~", then appends the Projectile record.
	 */
	@Override
	public String getConstructorRecord() {
		String result = "cb:";
		result += this._damage + separator;
		result += this._generation + separator;
		result += this._lifeSpan + separator;
		result += super.getConstructorRecord();
		return result;
	}
	
	@Override 
	public void appendConstructorRecord(StringBuilder constructorRecord) {
		constructorRecord.append("cb:");
		constructorRecord.append(this._damage);
		constructorRecord.append(separator);
		constructorRecord.append(this._generation);
		constructorRecord.append(separator);
		constructorRecord.append(this._lifeSpan);
		constructorRecord.append(separator);
		super.appendConstructorRecord(constructorRecord);
	}

	/**
	 * Expects the "cb:" tag already removed, since the first field is parsed as a float. Field 3
	 * goes to Projectile.
	 */
	@Override
	public void fromConstructorRecord(String record) {
		String[] splits = record.split(separator);
		this._damage = Float.parseFloat(splits[0]);
		this._generation = Integer.parseInt(splits[1]);
		this._lifeSpan = Float.parseFloat(splits[2]);
		super.fromConstructorRecord(splits[3]);
	}

	/**
	 * Frame record is damage plus "~" followed by the Projectile frame record, which ReplayFrame
	 * splits back apart.
	 */
	@Override 
	public String getLastFrameRecord() {
		String result = "";
		result += this._damage + separator;
		result += super.getLastFrameRecord();
		return result;		
	}

	@Override
	public void ReplayFrame(String record, long timeStamp) {
		String[] splits = record.split(separator);
		this._damage = (float)Double.parseDouble(splits[0]);
		super.ReplayFrame(splits[1], timeStamp);
	}

	/**
	 * If a JSONException occurs, it is printed and the partly filled object is still returned.
	 */
	@Override
	public JSONObject getStateJSON() {
		JSONObject r = new JSONObject();
		try {
			r.put("age", age);
			r.put("lifeSpan", _lifeSpan);
			r.put("damage", _damage);
			r.put("generation", _generation);
			JSONArray col = new JSONArray();
			col.put(color[0]);
			col.put(color[1]);
			col.put(color[2]);
			col.put(color[3]);
			r.put("color", col);
			r.put("ancestor", super.getStateJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public void restoreStateJSON(JSONObject state) {
		try {
			age = (float) state.getDouble("age");
			_lifeSpan = (float) state.getDouble("lifeSpan");
			_damage = (float) state.getDouble("damage");
			_generation = state.getInt("generation");
			JSONArray colour = state.getJSONArray("color");
			color[0] = (float) colour.getDouble(0);
			color[1] = (float) colour.getDouble(1);
			color[2] = (float) colour.getDouble(2);
			color[3] = (float) colour.getDouble(3);
			super.restoreStateJSON(state.getJSONObject("ancestor"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only the gattling defence type can hit this weapon.
	 */
	@Override
	public boolean susceptableTo(DefenceType defenceType) {
		if (defenceType == DefenceType.gattling)
			return true;
		return false;
	}

	@Override
	public float getRange(Ship ship) {
		Vector3D shipPos = ship.getPosition();
		Vector3D dist = shipPos.minus(position);
		return dist.modulus();
	}

	/**
	 * Incoming damage is taken from the bomb's own damage, clamped at zero, and the amount
	 * absorbed is returned. With 3 left, a hit of 5 returns 3 and expires the bomb, while a hit of
	 * 1 returns 1.
	 */
	@Override
	public float defend(float damage) {
		float damageTaken = _damage;
		_damage -= damage;
		if (_damage <= 0) {
			_damage = 0.0f;
			if (expiredHandler != null)
				expiredHandler.onExpired(this);
		}
		return damageTaken - _damage;
	}

	@Override
	public Vector3D getPosition() {
		return position;
	}

	/**
	 * Can be slightly negative, because age may pass the lifespan by the last frame's delta.
	 */
	@Override
	public float getLifeRemainingSecs() {
		return _lifeSpan - age;
	}

	@Override
	public float getLifespanSecs() {
		return _lifeSpan;
	}

	@Override
	public int getOwnerPlayerID() {
		return _owner;
	}

	@Override
	public float getLightAttenuation() {
		return 15.0f;
	}
}
