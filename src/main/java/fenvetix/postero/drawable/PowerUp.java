/*
 * Holds one pickup's id, type, position and radius, and can rebuild it from either of two saved
 * forms: a JSON state read by restoreStateJSON, or a "~"-separated replay record written by
 * getConstructorRecord. A new pickup gets a fresh id and a random spot clear of the level's
 * planets. update only advances the pickup's age, which draw turns into the ring's spin; draw also
 * creates the three sprites the first time it runs. The texture handles are given by the caller
 * and kept as they are.
 */
package fenvetix.postero.drawable;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.R;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.IStateSavable;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.Vector3D;

/**
 * A pickup floating in the arena. Whoever collects it gets what its type names: hull energy
 * (hp_*), one weapon or special item (wp_*) or credits (credits_*). It is drawn as a face and a
 * turning ring, tinted by kind, with the type's icon on top.
 */
public class PowerUp implements IStateSavable {

	/**
	 * Saves and replay records store these names, and getRandomType relies on the credit types
	 * being last, so renaming or reordering them changes what those read.
	 */
	public enum PowerUpType {
		hp_small,
		hp_medium,
		hp_large,
		wp_cannon,
		wp_cluster,
		wp_laser,
		wp_torpedo,
		wp_homing_torpedo,
		wp_change_ship,
		wp_sensor_plus,
		credits_small,
		credits_large
	}

	// record separator, size, ring spin and spawn placement
	private final static String SD = "~";
	private final static float RADIUS = 0.2f;
	private final static float RING_DEGREES_PER_SEC = 90f;
	/**
	 * Spawns fall within 80% of the level's half size on each axis.
	 */
	private final static float SPAWN_AREA = 0.8f;
	private final static int SPAWN_TRIES = 50;

	private final static float[] colour_hp = new float[] {0.3f, 1.0f, 0.3f};
	private final static float[] colour_wp = new float[] {1.0f, 0.6f, 0.2f};
	private final static float[] colour_credits = new float[] {1.0f, 0.9f, 0.2f};

	private int _id;
	private PowerUpType _type;
	private Vector3D _position;
	private float _radius = RADIUS;
	/**
	 * Seconds since the pickup appeared or was restored, advanced by update; it sets the ring's
	 * angle.
	 */
	private float _age;
	private int _iconTexture, _faceTexture, _ringTexture;
	private Sprite _icon, _face, _ring;

	/**
	 * A new power-up of the given type at a random free spot of the level.
	 */
	public PowerUp(Context context, PowerUpType type, Level level, int iconTexture, int faceTexture, int ringTexture) {
		_id = Provider.getNewID();
		_type = type;
		_position = getSpawnPosition(level);
		setTextures(iconTexture, faceTexture, ringTexture);
	}

	/**
	 * Rebuilds a power-up from a saved game state.
	 */
	public PowerUp(JSONObject state, Level level, int iconTexture, int faceTexture, int ringTexture) {
		restoreStateJSON(state);
		setTextures(iconTexture, faceTexture, ringTexture);
	}

	/**
	 * Rebuilds a power-up from its replay record, given without the "pu:" tag.
	 */
	public PowerUp(String constructorRecord, Level level, int iconTexture, int faceTexture, int ringTexture) {
		String[] vals = constructorRecord.split(SD);
		// A record with fewer than six fields, or with a field that does not parse, throws here or
		// in the lines below.
		_id = Integer.parseInt(vals[0]);
		// The recorded id is handed to Provider.consumeID, as restoreStateJSON also does.
		Provider.consumeID(_id);
		_type = PowerUpType.valueOf(vals[1]);
		_position = new Vector3D(Float.parseFloat(vals[2]), Float.parseFloat(vals[3]), Float.parseFloat(vals[4]));
		_radius = Float.parseFloat(vals[5]);
		setTextures(iconTexture, faceTexture, ringTexture);
	}

	private void setTextures(int iconTexture, int faceTexture, int ringTexture) {
		_iconTexture = iconTexture;
		_faceTexture = faceTexture;
		_ringTexture = ringTexture;
	}

	/**
	 * A point inside the central part of the arena that is clear of every planet. If no such
	 * point turns up the last one tried is used.
	 */
	private static Vector3D getSpawnPosition(Level level) {
		Vector3D position = new Vector3D();
		for (int attempt = 0; attempt < SPAWN_TRIES; attempt++) {
			// With maxX 10, the x coordinate lies between -8 and 8.
			position.x = (float) ((Math.random() * 2 - 1) * level.maxX * SPAWN_AREA);
			position.y = (float) ((Math.random() * 2 - 1) * level.maxY * SPAWN_AREA);

			boolean clear = true;
			if (level.planets != null) {
				for (PlanetDef planet : level.planets) {
					// A planet of radius 1 and outer radius 1.5 needs a distance of at least 1.5 +
					// 0.4 = 1.9.
					float clearance = Math.max(planet.getRadius(), planet.getOuterRadius()) + RADIUS * 2;
					if (position.minus(planet.getPosition()).modulus() < clearance) {
						clear = false;
						break;
					}
				}
			}
			// After SPAWN_TRIES misses, the loop ends anyway and the last, blocked point is
			// returned.
			if (clear)
				break;
		}
		return position;
	}

	/**
	 * Credits are only handed out in multiplayer games; otherwise every type is equally likely.
	 */
	public static PowerUpType getRandomType(boolean multiplayer) {
		PowerUpType[] types = PowerUpType.values();
		int count = types.length;
		// the credit types come last
		if (!multiplayer)
			count = PowerUpType.credits_small.ordinal();
		// With 12 types and credits_small at ordinal 10, a single-player pick uses count 10, and
		// Math.random being below 1 keeps the index between 0 and 9.
		return types[(int) (Math.random() * count)];
	}

	/**
	 * The drawable shown for a type; these are the icons the renderer preloads as textures.
	 */
	public static int getIconResource(PowerUpType type) {
		if (type != null) {
			switch (type) {
				case hp_small:
					return R.drawable.icon_hp_1;
				case hp_medium:
					return R.drawable.icon_hp_2;
				case hp_large:
					return R.drawable.icon_hp_3;
				case wp_cannon:
					return R.drawable.icon_inventory_cannon;
				case wp_cluster:
					return R.drawable.icon_inventory_cluster;
				case wp_laser:
					return R.drawable.icon_inventory_laser;
				case wp_torpedo:
					return R.drawable.icon_inventory_torpedo;
				case wp_homing_torpedo:
					return R.drawable.icon_inventory_homing_torpedo;
				case wp_change_ship:
					return R.drawable.icon_inventory_change_ship;
				case wp_sensor_plus:
					return R.drawable.icon_inventory_advanced_sensor;
				case credits_small:
				case credits_large:
					return R.drawable.credit_texture;
			}
		}
		// Null falls back to the unknown icon.
		return R.drawable.icon_inventory_unknown;
	}

	public int getIconResource() {
		return getIconResource(_type);
	}

	/**
	 * The type held in a saved state, or null when it has none.
	 */
	public static PowerUpType getTypeFromState(JSONObject state) {
		try {
			// Only a missing type gives null; a name not in the enum throws
			// IllegalArgumentException from valueOf.
			return PowerUpType.valueOf(state.getString("type"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The type held in a replay record given without the "pu:" tag.
	 */
	public static PowerUpType getTypeFromConstructor(String constructorRecord) {
		// A record without a second field throws.
		return PowerUpType.valueOf(constructorRecord.split(SD)[1]);
	}

	public PowerUpType getType() {
		return _type;
	}

	public Vector3D getPosition() {
		return _position;
	}

	public float getRadius() {
		return _radius;
	}

	public void update(double seconds) {
		_age += seconds;
	}

	/**
	 * The sprites are made on first draw, which runs on the GL thread.
	 */
	public void draw(float[] mVPMatrix, float[] view, Game game) {
		// A null face marks the first draw, so the colours are set only once, when the sprites are
		// made.
		if (_face == null) {
			// all three sprites share the power-up's own position
			_face = new Sprite(_position, null, _radius * 2, _radius * 2, 1f, _faceTexture);
			_ring = new Sprite(_position, null, _radius * 2, _radius * 2, 1f, _ringTexture);
			_icon = new Sprite(_position, null, _radius * 1.2f, _radius * 1.2f, 1f, _iconTexture);

			// Types that are neither health nor credits keep colour_wp.
			float[] colour = colour_wp;
			if (_type == PowerUpType.hp_small || _type == PowerUpType.hp_medium || _type == PowerUpType.hp_large)
				colour = colour_hp;
			else if (_type == PowerUpType.credits_small || _type == PowerUpType.credits_large)
				colour = colour_credits;
			_face.setColor(colour[0], colour[1], colour[2]);
			_ring.setColor(colour[0], colour[1], colour[2]);
		}

		// After 2 seconds the ring has turned 2 * 90 = 180 degrees; the face and the icon do not
		// turn.
		_ring.setRotation(_age * RING_DEGREES_PER_SEC, 0, 0, 1);
		_face.draw(mVPMatrix);
		_ring.draw(mVPMatrix);
		// Drawn last, so the icon sits over the face and the ring.
		_icon.draw(mVPMatrix);
	}

	/**
	 * pu:id~type~x~y~z~radius, read back by the record constructor and getTypeFromConstructor.
	 */
	public String getConstructorRecord() {
		// For example, an id 7 hp_small pickup at (1.5, -2, 0) with radius 0.2 gives
		// pu:7~hp_small~1.5~-2.0~0.0~0.2.
		return "pu:" + _id + SD
				+ _type.name() + SD
				+ _position.x + SD
				+ _position.y + SD
				+ _position.z + SD
				+ _radius;
	}

	@Override
	public int getID() {
		return _id;
	}

	@Override
	public JSONObject getStateJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", _id);
			json.put("type", _type.name());
			json.put("posX", _position.x);
			json.put("posY", _position.y);
			json.put("posZ", _position.z);
			json.put("radius", _radius);
			// The age is kept in the state but not in the replay record, so a pickup rebuilt from
			// a record starts its spin at 0.
			json.put("age", _age);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return json;
	}

	@Override
	public void restoreStateJSON(JSONObject json) {
		try {
			_id = json.getInt("id");
			Provider.consumeID(_id);
			_type = PowerUpType.valueOf(json.getString("type"));
			// When called from the state constructor, there is no position yet.
			if (_position == null)
				_position = new Vector3D();
			_position.x = (float) json.getDouble("posX");
			_position.y = (float) json.getDouble("posY");
			_position.z = (float) json.getDouble("posZ");
			_radius = (float) json.getDouble("radius");
			_age = (float) json.getDouble("age");
		} catch (JSONException ex) {
			// A missing field stops the restore at that point, leaving the later fields as they
			// were.
			ex.printStackTrace();
		}
	}
}
