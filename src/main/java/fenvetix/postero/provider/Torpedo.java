/*
 * Simulates one torpedo. The nebula-aware Update cuts damage by the opacity of the nebula under
 * the torpedo, then hands on to the ship-aware base update. The per-step Update clears
 * acceleration, jitters the flare brightness, moves the torpedo and ages it until the lifespan
 * ends. draw and the light methods scale size, flare alpha and light falloff by the share of
 * launch damage left. Each record and JSON method writes this class's fields first and nests the
 * base state after them, so readers must take them in that order.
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

/**
 * The plain torpedo: a glowing projectile that flies under gravity until it hits something or its
 * lifespan runs out. Flying through emission nebula weakens it, and a weakened torpedo is drawn
 * smaller and dimmer than when it was fired.
 */
public class Torpedo extends Projectile implements IWeapon, ILightSource {

	/**
	 * Fraction of the current damage lost per second in fully opaque nebula.
	 */
	private static final float NEBULA_ATTENUATION_RATE = 0.2f;
	/**
	 * Separator for the record strings. String.split treats it as a regular expression, and a
	 * tilde has no special meaning there.
	 */
	private final String SD = "~";
	Sprite _drawable;
	Sprite _flareSprite;
	private int _owner;
	protected float _damage;
	protected float _lifeSpan;
	// damage at launch; the drawn size and brightness follow the share of it that is left
	protected float _initDamage;
	/**
	 * Called by Update once the lifespan is over and by defend when damage reaches zero. May be
	 * null.
	 */
	private WeaponExpiredListener expiredHandler;
	/**
	 * Seconds flown. It only grows while below the lifespan, so it stops at the lifespan or less
	 * than one step past it.
	 */
	private float age = 0;
	/**
	 * Flicker level, kept between 0.5 and 1 by Update. It multiplies the flare alpha and divides
	 * the light attenuation.
	 */
	private float _brightness = 1f;
	private float _scale = 1f;
	private float _attenuation = 1f;
	/**
	 * RGBA. draw uses only the first three values. getColor hands out this array itself, so
	 * changes made by a caller reach the torpedo.
	 */
	private float[] color = { 0.3f, 0.6f, 1f, 1f };

	public Torpedo(int id,
				   int ownerId,
				   Vector3D position,
				   Vector3D direction,
				   ArrayList<PlanetDef> planets,
				   ArrayList<PowerUp> powerUps,
				   ArrayList<Mine> mines,
				   ArrayList<Target> targets,
				   AsteroidField asteroids,
				   float damage,
				   float lifeSpan,
				   ProjectileCollisionListener impactHandler,
				   WeaponExpiredListener expiredHandler,
				   Sprite drawable,
				   Sprite flareSprite) {
		super(id, position, direction, planets, powerUps, mines, targets, asteroids, impactHandler, null);
		this._owner = ownerId;
		this._damage = damage;
		this._initDamage = damage;
		this._lifeSpan = lifeSpan;
		this.expiredHandler = expiredHandler;
		this.setRecordable(true);
		this._drawable = drawable;
		this._flareSprite = flareSprite;
	}

	public float getDamage() {
		return this._damage;
	}

	public float getAge() {
		return age;
	}

	public void setScale(float scale) {
		_scale = scale;
	}

	public void setAttenuation(float attenuation) {
		_attenuation = attenuation;
	}

	/**
	 * Share of the launch damage still left, kept between 0.5 and 1 so a weakened torpedo never
	 * shrinks or dims below half.
	 */
	private float getStrength() {
		// A launch damage of zero or less would make the division meaningless, so such a torpedo
		// draws at full strength.
		if (_initDamage <= 0)
			return 1f;
		// For example, 30 left of 40 gives 0.75, while 10 of 40 gives 0.25, which is raised to
		// 0.5.
		return (float) Math.max(0.5, Math.min(1f, _damage / _initDamage));
	}

	public void Update(ArrayList<Ship> ships,
			double deltaTimeSecs,
			int[] nebulaPixels,
			int nebTexSize,
			int nebTexHeight,
			float nebulaRadius,
			Level level) {
		// The nebula texture covers nebulaRadius times the arena; outside it there is no nebula.
		if (nebulaPixels != null &&
			Math.abs(position.x) < level.maxX * nebulaRadius &&
			Math.abs(position.y) < level.maxY * nebulaRadius) {
			// Maps x from the range -nebulaRadius*maxX to +nebulaRadius*maxX onto the texture
			// columns. With a 256 texture, radius 2 and maxX 100, x = 0 gives 256 * 200 / 400 =
			// column 128.
			int i = (int)((nebTexSize*(position.x + nebulaRadius* level.maxX)) / (2f * nebulaRadius * level.maxX));
			// texture rows run top-down while world y runs up
			int j = nebTexHeight - (int)((nebTexHeight*(position.y + nebulaRadius * level.maxY)) / (2f * nebulaRadius * level.maxY));

			// Row 0 is the top edge, so y = 0 on a 256-row texture lands on row 256 - 128 = 128.
			if (i > nebTexSize)
				i = nebTexSize;

			if (j > nebTexHeight)
				j = nebTexHeight;

			int pixel = j * nebTexSize + i;

			// An index at or past the end of the pixel array takes no nebula loss that step.
			if (pixel < nebulaPixels.length) {
				// fully transparent nebula costs nothing, fully opaque costs the whole rate
				float strength = (float)Color.alpha(nebulaPixels[pixel]) / 255f;
				// The loss is proportional to the damage left. For example, opaque nebula, damage
				// 50 and a 0.1 s step remove 50 * 0.2 * 0.1 = 1.
				_damage -= strength * NEBULA_ATTENUATION_RATE * _damage * deltaTimeSecs;
			}
		}

		// The loss is taken at the position the torpedo had before the base update runs.
		super.Update(ships, deltaTimeSecs);
	}

	/**
	 * Once the lifespan is reached the torpedo stops and the expired handler fires on every later
	 * update until it is removed.
	 */
	@Override
	public void Update(double deltaTimeSecs) {
		// only gravity moves a torpedo, and the base update adds it afresh each step
		acceleration.x = 0;
		acceleration.y = 0;
		acceleration.z = 0;

		if (age < _lifeSpan) {
			// the glow flickers by a random walk between half and full brightness
			_brightness = (float) (_brightness + 10 * deltaTimeSecs * (Math.random() - 0.5));
			if (_brightness < 0.5f)
				_brightness = 0.5f;
			if (_brightness > 1)
				_brightness = 1;
			// Age is added after the move, so the step that crosses the lifespan still moves the
			// torpedo.
			super.Update(deltaTimeSecs);
			age += deltaTimeSecs;
		} else {
			if (expiredHandler != null)
				expiredHandler.onExpired(this);
		}
	}

	/**
	 * The sprites may be shared with other torpedoes, so every property is set before each draw.
	 */
	public void draw(float[] mtxViewProjection) {
		if (age < _lifeSpan) {
			float strength = getStrength();
			// A strength of 0.75 draws both the body and the flare at three quarters of _scale.
			_drawable.setScale(_scale * strength);
			_drawable.setColor(color[0], color[1], color[2]);
			// The body stays fully opaque. Only the flare carries the flicker and the lost
			// strength.
			_drawable.setAlpha(1f);
			_drawable.setPosition(position.x, position.y, position.z);
			_drawable.draw(mtxViewProjection);
			_flareSprite.setScale(_scale * strength);
			_flareSprite.setColor(color[0], color[1], color[2]);
			_flareSprite.setAlpha(_brightness * strength);
			_flareSprite.setPosition(position.x, position.y, position.z);
			_flareSprite.draw(mtxViewProjection);
		}
	}

	@Override
	public Vector3D getLightPosition() {
		return this.position;
	}

	/**
	 * Larger values give less light, so the light dims with the flicker and with lost damage.
	 */
	@Override
	public float getLightAttenuation() {
		// The divisor never falls below 0.5 * 0.5, so attenuation reaches at most four times
		// _attenuation. For example, 2 at full glow becomes 8.
		return _attenuation / (_brightness * getStrength());
	}

	@Override
	public float[] getColor() {
		return color;
	}

	/**
	 * t:damage~lifeSpan~initDamage~ancestor. Subclasses swap the tag, so the fields after it must
	 * stay as they are.
	 */
	@Override
	public String getConstructorRecord() {
		// For example, damage 40 with a 5 second life gives "t:40.0~5.0~40.0~" followed by the
		// base record.
		return "t:" + _damage + SD + _lifeSpan + SD + _initDamage + SD + super.getConstructorRecord();
	}

	/**
	 * Takes the record without its tag.
	 */
	@Override
	public void fromConstructorRecord(String record) {
		// v[3] goes to the base class whole, so the base record must not itself contain the
		// separator.
		String[] v = record.split(SD);
		_damage = Float.parseFloat(v[0]);
		_lifeSpan = Float.parseFloat(v[1]);
		_initDamage = Float.parseFloat(v[2]);
		super.fromConstructorRecord(v[3]);
	}

	@Override
	public String getLastFrameRecord() {
		// Per frame this class records only its damage, ahead of the base frame record.
		return String.valueOf(_damage) + SD + super.getLastFrameRecord();
	}

	@Override
	public void ReplayFrame(String frameData, long simulationAgeNanos) {
		String[] v = frameData.split(SD);
		// Parsed as double and narrowed, which reads back the float that getLastFrameRecord wrote.
		_damage = (float) Double.parseDouble(v[0]);
		super.ReplayFrame(v[1], simulationAgeNanos);
	}

	@Override
	public JSONObject getStateJSON() {
		JSONObject retVal = new JSONObject();
		// The keys must match restoreStateJSON. A JSONException is only printed, so a failed put
		// returns a partial object.
		try {
			retVal.put("age", this.age);
			retVal.put("lifeSpan", this._lifeSpan);
			retVal.put("damage", this._damage);
			retVal.put("initDamage", this._initDamage);
			JSONArray jsonColour = new JSONArray();
			jsonColour.put(this.color[0]);
			jsonColour.put(this.color[1]);
			jsonColour.put(this.color[2]);
			jsonColour.put(this.color[3]);
			retVal.put("color", jsonColour);
			retVal.put("ancestor", super.getStateJSON());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	@Override
	public void restoreStateJSON(JSONObject state) {
		// A missing key throws and stops the restore at that field. Fields before it keep their
		// new values, and the rest, including the base state, are left as they were.
		try {
			this.age = (float)state.getDouble("age");
			this._lifeSpan = (float)state.getDouble("lifeSpan");
			this._damage = (float)state.getDouble("damage");
			this._initDamage = (float)state.getDouble("initDamage");
			JSONArray jsonColour = state.getJSONArray("color");
			this.color[0] = (float)jsonColour.getDouble(0);
			this.color[1] = (float)jsonColour.getDouble(1);
			this.color[2] = (float)jsonColour.getDouble(2);
			this.color[3] = (float)jsonColour.getDouble(3);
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
		// Straight-line distance between the ship and the torpedo. minus builds a new vector, so
		// neither position is changed.
		return ship.getPosition().minus(position).modulus();
	}

	@Override
	public float defend(float intensity) {
		// For example, 30 damage hit with intensity 50 ends at 0 and returns 30. Intensity 10
		// leaves 20 and returns 10.
		float strength = _damage;
		_damage -= intensity;
		if (_damage <= 0) {
			_damage = 0;
			if (expiredHandler != null)
				expiredHandler.onExpired(this);
		}
		// the amount actually absorbed
		return strength - _damage;
	}

	@Override
	public Vector3D getPosition() {
		return this.position;
	}

	@Override
	public float getLifeRemainingSecs() {
		// Becomes slightly negative once age has overshot the lifespan by part of a step.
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
