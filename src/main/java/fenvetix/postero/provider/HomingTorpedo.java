/*
 * Models a homing torpedo that idles with a flickering glow until engaged, then steers at a fixed
 * target point while ignoring gravity. Its damage value links everything: nebula opacity erodes
 * it, defensive hits drain it, and it scales the drawn size and the flare brightness.
 * Update(double) drives steering, glow, spin and expiry, and draw and the light methods then read
 * the results. State is saved both as tilde-separated replay records and as JSON, and each format
 * wraps the base class's own record.
 */
package fenvetix.postero.provider;

import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.Target;

public class HomingTorpedo extends Projectile implements ILightSource, IWeapon {

	private static final float NEBULA_ATTENUATION_RATE = 0.2f;
	Sprite _drawable;
	Sprite _flareSprite;
	private int _owner;
	private float _damage;
	private float _lifeSpan;
	private WeaponExpiredListener expiredHandler;
	private Vector3D _target;
	private float _rotY;
	private float _rotZ;
	private float _rotX;
	private float _rps;
	private float _rotAngle;
	private float _brightness;
	/**
	 * RGBA shared by the hull tint, the flare and the light; getColor returns this very array, so
	 * changes made by restoreStateJSON reach callers.
	 */
	private float[] color = { 1f, 0.2f, 0.2f, 1f };
	private boolean _wasEngaged = false;
	public HomingTorpedo(int id,
						 int ownerId,
						 Vector3D position,
						 Vector3D direction,
						 ArrayList<PlanetDef> planets,
						 ArrayList<PowerUp> powerUps,
						 ArrayList<Mine> mines,
						 ArrayList<Target> targets,
						 AsteroidField asteroids,
						 Vector3D target,
						 float damage,
						 float lifeSpan,
						 ProjectileCollisionListener impactHandler,
						 WeaponExpiredListener expiredHandler, 
						 Sprite drawable,
						 Sprite flareSprite) {
		super(id, position, direction, planets, powerUps, mines, targets, asteroids, impactHandler, null);
	//TODO: add smoke trail?
		this._owner = ownerId;
		this._damage = damage;
		this._lifeSpan = lifeSpan;
		this.expiredHandler = expiredHandler;
		this._target = target;
		this.setRecordable(true);
		this._drawable = drawable;
		drawable.setColor(color[0], color[1], color[2]);
		this._flareSprite = flareSprite;
		// not too fast;
		_rps = (float) (Math.random() * 360f * 2);
		_rotAngle = (float) (Math.random() * 360f);
		// rotate around the z axis
		_rotX = 0;
		_rotY = 0;
		_rotZ = 1;
	}

	private boolean _blnEngaged;

	public float getDamage() {
		return this._damage;
	}

	private float age = 0;
	
	public float getAge() {
		return age;
	}
	
	public void Engage() {
		_blnEngaged = true;
		super.setIgnoreGravity(true);
	}
	
	/**
	 * Returns true only on the first call after Engage, since every call copies the engaged flag
	 * into _wasEngaged.
	 */
	public boolean JustEngaged(){
		boolean result = _blnEngaged && !_wasEngaged;
		
		_wasEngaged = _blnEngaged;
		
		return result;
	}

	/**
	 * Erodes damage by the nebula opacity under the torpedo, then runs the base ship-aware update;
	 * the lookup is skipped when there are no pixels or when the torpedo is outside the box
	 * ±maxX*nebulaRadius by ±maxY*nebulaRadius.
	 */
	public void Update(ArrayList<Ship> ships, 
			double deltaTimeSecs, 
			int[] nebulaPixels, 
			int nebTexSize,
			int nebTexHeight,
			float nebulaRadius,
			Level level) {
		// TODO: stronger sprite gives more damage output
		// eg: for a n x n sprite, where corners are transparent, 
		// min possible damage = (n-1)*(n-1)
		//obtain colour value at position
		//   - use variables from gravityRegion drawing in levelEngine
		//   - 
		
		// Naive: (does not take account of multiple planets per field):
		if (nebulaPixels != null &&  
			Math.abs(position.x) < level.maxX * nebulaRadius &&
			Math.abs(position.y) < level.maxY * nebulaRadius) {
			// need x, y in pixels with offset origin
			int i = (int)((nebTexSize*(getPosition().x + nebulaRadius* level.maxX)) / (2f * nebulaRadius * level.maxX));
			// x maps from [-R*maxX, R*maxX] to [0, nebTexSize], and y does likewise but flipped so
			// the top is row 0; with R*maxX = 100 and nebTexSize = 256, x = 0 gives column 128.
			int j = nebTexHeight - (int)((nebTexHeight*(getPosition().y +nebulaRadius * level.maxY)) / (2f * nebulaRadius * level.maxY));

			// Only the upper edge needs clamping, because the bounds test above keeps both indices
			// non-negative.
			if (i > nebTexSize) // clamp to the texture edge
				i = nebTexSize;
			
			if (j > nebTexHeight)
				j = nebTexHeight;
			
			int maxSize = j * nebTexSize + i;
			
			if (maxSize < nebulaPixels.length) {
				int c = nebulaPixels[maxSize];
				// Transparent pixels imply no degredation down to absolutely full 
				// on nebula which is fully opaque. 
				float strength =(float)Color.alpha(c) / 255f;
				// Loss is proportional to the current damage: on an opaque pixel with damage 10
				// and a 0.5 s step, 1 * 0.2 * 10 * 0.5 = 1 is lost, leaving 9.
				_damage -= strength * NEBULA_ATTENUATION_RATE * _damage * deltaTimeSecs; 
			}
		}

		super.Update(ships, deltaTimeSecs);
	}
	
	@Override
	public void Update(double deltaTimeSecs) {

		// When engaged, acceleration is the negated velocity plus the unit vector toward the
		// target in x-y; z is left unchanged.
		if (_blnEngaged) {
			float xDiff = _target.x - position.x;
			float yDiff = _target.y - position.y;
			float s = (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
			// always match velocity of target
			acceleration.x = -velocity.x + (_target.x - position.x) / s;
			acceleration.y = -velocity.y + (_target.y - position.y) / s;
			// don't shrink, just stay the same
			_brightness = 0.7f;
			// spin
			_rotAngle -= _rps * deltaTimeSecs;
		} else {
			// idling
			acceleration.x = 0;
			acceleration.y = 0;
			acceleration.z = 0;
			// Random walk of up to ±12.5 * deltaTimeSecs per frame, clamped to [0, 1].
			_brightness = (float) (_brightness + 50 * deltaTimeSecs * ((Math.random() - 0.5) / 2D));
			if (_brightness < 0)
				_brightness = 0;
			if (_brightness > 1)
				_brightness = 1;
			_rotAngle += _rps * deltaTimeSecs;
		}
		// Damage 0.3 clamps to 0.5 and halves the brightness; the scaled value is stored, so idle
		// frames compound it, while the engaged branch resets it to 0.7 each frame.
		_brightness *= Math.max(0.5, Math.min(1f, _damage));
		_flareSprite.setAlpha(_brightness);
		
		// From the lifespan onward, ageing and the base update stop, and the expiry listener fires
		// on every further update.
		if (age < _lifeSpan) {
			super.Update(deltaTimeSecs);
			age += deltaTimeSecs;
		} else {
			if (expiredHandler != null)
				expiredHandler.onExpired(this);
		}
	}

	public void draw(float[] mtxViewProjection) {
		if (age < _lifeSpan) {

			_drawable.setScale((float) Math.max(0.5, Math.min(1f, _damage)));
			_drawable.setPosition(position.x, position.y, position.z);
			_drawable.setRotation(_rotAngle, _rotX, _rotY, _rotZ);
			_drawable.draw(mtxViewProjection);
			_flareSprite.setColor(color[0], color[1], color[2]);
			_flareSprite.setPosition(position.x, position.y, position.z);
			_flareSprite.draw(mtxViewProjection);
			// TODO: define colour and brightness in definition XML
		}
	}

	@Override
	public Vector3D getLightPosition() {
		return this.position;
	}

	/**
	 * Reciprocal of brightness, so 0.5 gives 2; zero brightness yields float infinity.
	 */
	@Override
	public float getLightAttenuation() {
		// TODO: implement light flicker to show impeding loss of power
		return 1f / _brightness;
	}

	@Override
	public float[] getColor() {
		return color;
	}

	private final String SD = "~";

	@Override
	public String getConstructorRecord() {
		// ht:damage~target_X~target_Y~lifeSpan~ancestor
		return "ht:" + _damage + SD + _target.x + SD + _target.y + SD + _lifeSpan + SD + super.getConstructorRecord();
	}

	@Override
	public void appendConstructorRecord(StringBuilder sb) {
		// ht:damage~target_X~target_Y~lifeSpan~ancestor
		sb.append("ht:");
		sb.append(_damage);
		sb.append(SD);
		sb.append(_target.x);
		sb.append(SD);
		sb.append(_target.y);
		sb.append(SD);
		sb.append(_lifeSpan);
		sb.append(SD);
		super.appendConstructorRecord(sb);
	}

	@Override
	public void fromConstructorRecord(String constructorRecord) {
		// Expects the record without the ht: prefix, because the first field is parsed directly as
		// a float; only the fifth field goes to the base class.
		String[] v = constructorRecord.split(SD);
		_damage = Float.parseFloat(v[0]);
		_target.x = Float.parseFloat(v[1]);
		_target.y = Float.parseFloat(v[2]);
		_lifeSpan = Float.parseFloat(v[3]);
		super.fromConstructorRecord(v[4]);
	}

	@Override
	public String getLastFrameRecord() {
		// Layout is damage~ancestor~engaged, which ReplayFrame splits in the same order.
		return String.valueOf(_damage) + SD + super.getLastFrameRecord() + SD + String.valueOf(this._blnEngaged);
	}

	@Override
	public void ReplayFrame(String frameData, long simulationAgeNanos) {
		String[] v = frameData.split(SD);
		_damage = (float) Double.parseDouble(v[0]);		
		// A frame with only two fields leaves the engaged flag unchanged.
		if (v.length > 2){
			_blnEngaged = Boolean.parseBoolean(v[2]);
		}
		super.ReplayFrame(v[1], simulationAgeNanos);
	}

	@Override
	public JSONObject getStateJSON() {
		JSONObject retVal = new JSONObject();
		try {
			retVal.put("age", this.age);
			retVal.put("lifeSpan", this._lifeSpan);
			retVal.put("damage", this._damage);
			JSONArray jsonColour = new JSONArray();
			jsonColour.put(this.color[0]);
			jsonColour.put(this.color[1]);
			jsonColour.put(this.color[2]);
			jsonColour.put(this.color[3]);
			retVal.put("color", jsonColour);
			JSONArray jsonTarget = new JSONArray();
			jsonTarget.put(this._target.x);
			jsonTarget.put(this._target.y);
			jsonTarget.put(this._target.z);
			retVal.put("target", jsonTarget);
			retVal.put("ancestor", super.getStateJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	@Override
	public void restoreStateJSON(JSONObject state) {
		try
		{
			// Color and target are written into the existing array and vector; a failure partway
			// keeps whatever was already read.
			this.age = (float)state.getDouble("age");
			this._lifeSpan = (float)state.getDouble("lifeSpan");
			this._damage = (float)state.getDouble("damage");
			JSONArray jsonColour = state.getJSONArray("color");
			this.color[0] = (float)jsonColour.getDouble(0);
			this.color[1] = (float)jsonColour.getDouble(1);
			this.color[2] = (float)jsonColour.getDouble(2);
			this.color[3] = (float)jsonColour.getDouble(3);
			JSONArray jsonTarget = state.getJSONArray("target");
			this._target.x = (float)jsonTarget.getDouble(0);
			this._target.y = (float)jsonTarget.getDouble(1);
			this._target.z = (float)jsonTarget.getDouble(2);
			super.restoreStateJSON(state.getJSONObject("ancestor"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean susceptableTo(DefenceType defenceType) {
		return defenceType == DefenceType.laser;
	}

	@Override
	public float getRange(Ship ship) {
		return ship.getPosition().minus(position).modulus();
	}

	@Override
	public float defend(float intensity) {
		float strength = _damage;
		_damage -= intensity;
		// Absorption is capped at the remaining damage: damage 3 hit by 5 becomes 0, fires expiry
		// and returns 3.
		if (_damage <= 0) {
			_damage = 0;
			if (expiredHandler != null)
				expiredHandler.onExpired(this);
		}
		// return amount actually absorbed
		return strength - _damage;

	}

	@Override
	public Vector3D getPosition() {
		return this.position;
	}

	@Override
	public float getLifeRemainingSecs() {
		// Can dip below zero because age is checked before its last increment: lifespan 5, age
		// 4.99 and a 0.1 s step leave -0.09.
		return this._lifeSpan - age;
	}

	@Override
	public float getLifespanSecs() {
		return this._lifeSpan;
	}
	
	@Override
	public int getOwnerPlayerID() {
		return _owner;
	}
}
