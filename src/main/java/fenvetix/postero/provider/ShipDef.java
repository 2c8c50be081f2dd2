/*
 * Holds a ship's tuning, position, colours, augments and special-weapon counts, and converts
 * between that state and several JSON shapes. A def is built from server data through fromShipBase
 * or fromPlayerShip. applyPlayerShip fills the identity and handling fields and resets power and
 * augments, then updateProps and applySpecials add to them again, so this order matters.
 * reflectProps and reflectWeapons turn the stats back into the equip-prop and weapon formats,
 * while getStateJSON and restoreStateJSON save and restore in-game state. JSON errors are printed
 * and swallowed, leaving the fields that were set before the failing key.
 */
package fenvetix.postero.provider;

import android.graphics.Color;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.R;

/**
 * Pure data storage for a ship.
 */
public class ShipDef implements IStateSavable {

	/**
	 * Reads only the ID, hit radius and weapons list from base-ship data; all other fields keep
	 * their declared defaults. A missing ID or HitRadius skips the specials entirely.
	 */
	public static ShipDef fromShipBase(JSONObject baseData) {
		ShipDef ret = new ShipDef();
		try {
			ret.baseID = baseData.getInt("ID");
			
			ret.hitRadius = (float) baseData.getDouble("HitRadius");
			
			applySpecials(ret, baseData);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Clears the weapon map, then repeats the effect of every enabled entry that has NumEquips
	 * once per equip. Ability type 2 is an augment, which adds 0.5 to a percent field or sets a
	 * flag; any other type adds one to that weapon's count. Each repetition also adds the entry's
	 * Power: NumEquips 3 with Power 2 adds 6 power and, for a weapon, a count of 3. Augment types
	 * not listed still add power. Augments and power are not reset here, so callers must reset
	 * them first.
	 */
	private static void applySpecials(ShipDef ret, JSONObject baseData) {
		ret.specialWeapons.clear();
		
		try {
			if (baseData.has("weapons")) {
				JSONArray specials = baseData.getJSONArray("weapons");
				if (specials != null) {
					for (int isp = 0; isp < specials.length(); isp++) {
						JSONObject special = specials.getJSONObject(isp);
						if (special.getBoolean("Enabled") && special.has("NumEquips")) {
							int num = special.getInt("NumEquips");
							for (int i = 0; i < num; i++) {
								if (special.optInt("AbilityType", 1) == 2) {
									Augment.AugmentType augment = Augment.fromID(special.getInt("ID"));
									switch (augment) {
									case aim_time :
										ret.augment_aim_time_percent += 0.5f;
										break;
									case flight_time:
										ret.augment_flight_time_percent += 0.5f;
										break;
									case longer_fuse:
										ret.augment_fuse_time_percent += 0.5f;
										break;
									case jammer:
										ret.augment_jammer = true;
										break;
									case powerup_harvester:
										ret.augment_powerup_harvest = true;
										break;
									}
								} else {
									WeaponType weapon = Inventory.fromID(special.getInt("ID"));
									if (ret.specialWeapons.containsKey(weapon)) {
										ret.specialWeapons.put(weapon, ret.specialWeapons.get(weapon) + 1);
									} else {
										ret.specialWeapons.put(weapon, 1);
									}
								}
								ret.setPower(ret.getPower() + special.getInt("Power"));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static ShipDef fromPlayerShip(JSONObject shipData) {
		ShipDef ret = new ShipDef();
		applyPlayerShip(ret, shipData);
		return ret;
	}
	
	/**
	 * Updates an existing def in place, so it can refresh a ship already in use. If Customisation
	 * is absent, the current colours and shininess are left as they are.
	 */
	public static void applyPlayerShip(ShipDef ret, JSONObject shipData) {
		try {
			ret.playerShipID = shipData.getInt("ID");
			ret.playerShipName = shipData.getString("Name");
			ret.baseID = shipData.getInt("ShipBaseID");
			
			ret.hitRadius = (float) shipData.getDouble("HitRadius");
			
			ret.dampen = (float) shipData.getDouble("DampenRate");
			ret.blnDampenWhenOutOfFuel = shipData.optBoolean("DampenEnabled", true);
			ret.offlinePlayerIndex = shipData.optInt("offlinePlayerIndex",0);
			
			// update props
			
			ret.setPower(0);
			// Power (zeroed just above) and the augments must start from zero here, because
			// updateProps and applySpecials only add to them; without this a second call would
			// double them.
			ret.augment_aim_time_percent = 0f;
			ret.augment_flight_time_percent = 0f;
			ret.augment_fuse_time_percent = 0f;
			ret.augment_jammer = false;
			ret.augment_powerup_harvest = false;
			if (shipData.has("equipProps")) {
				updateProps(ret, shipData.getJSONArray("equipProps"));
			}
			
			// update customisation props
			
			if (shipData.has("Customisation")) {
				JSONObject customization = shipData.getJSONObject("Customisation");
				
				if (customization.has("GlowColour") && !customization.isNull("GlowColour")) {
					// parseColor turns a string such as #FF8000 into an int, and each channel is
					// scaled to 0..1, giving {1.0, about 0.502, 0.0}, with alpha fixed at 1. A
					// null or absent value falls back to the same defaults as the field
					// initialisers.
					int color = Color.parseColor(customization.getString("GlowColour"));
					ret.glowColour = new float[]{((float)Color.red(color)) / 255f, ((float)Color.green(color)) / 255f, ((float)Color.blue(color)) / 255f, 1.0f };
				} else {
					ret.glowColour = new float[]{0.12f, 1f, 0.12f, 1.0f};
				}
				
				if (customization.has("MainColour") && !customization.isNull("MainColour")) {
					int color = Color.parseColor(customization.getString("MainColour"));
					ret.mainColour = new float[]{((float)Color.red(color)) / 255f, ((float)Color.green(color)) / 255f, ((float)Color.blue(color)) / 255f, 1.0f };
				} else {
					ret.mainColour = new float[]{1f, 1f, 1f, 1.0f};
				}
				
				if (customization.has("EffectsColour") && !customization.isNull("EffectsColour")) {
					int color = Color.parseColor(customization.getString("EffectsColour"));
					ret.effectsColour = new float[]{((float)Color.red(color)) / 255f, ((float)Color.green(color)) / 255f, ((float)Color.blue(color)) / 255f, 1.0f };
				} else {
					ret.effectsColour = new float[]{0.12f, 1f, 0.12f, 1.0f};
				}
				
				if (customization.has("Shininess") && !customization.isNull("Shininess")) {
					ret.shininess = (float) customization.getDouble("Shininess");
				} else {
					ret.shininess = 0.1f;
				}
			}
			
			// Specials run last, so their Power is added on top of the prop values already counted
			// by updateProps.
			applySpecials(ret, shipData);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Emits one object per unit held, so a count of 3 gives three entries with the same ID,
	 * matching how applySpecials counts one unit per equip; no Count field is written.
	 */
	public JSONArray reflectWeapons() {
		JSONArray specials = new JSONArray();
		
		try {
			for (WeaponType wt : specialWeapons.keySet()) {
				for (int i = 0; i < specialWeapons.get(wt); ++i) {
					JSONObject ret = new JSONObject();
					ret.put("ID", Inventory.toID(wt));
					specials.put(ret);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return specials;
	}
	
	/**
	 * Inverts the formulas in updateProps to recover each integer level: maxBurnTime 2.5 gives
	 * (2.5 - 0.5) / 0.5 = 4, and sensorRange 1.45 gives (1.45 - 0.75) / 0.14 = 5, with rounding
	 * absorbing float error. MaxValue is filled with the stored MaxMaxValue, and shields are not
	 * exported.
	 */
	public JSONArray reflectProps() {
		JSONArray ret = new JSONArray();
		
		try {
			JSONObject fuel = new JSONObject();
			fuel.put("ID", ShipBuilder.getEquipPropId(ShipBuilder.EquipPropType.fuel));
			fuel.put("Value", Math.round((maxBurnTime - 0.5f) / PROP_VALUE_DOWNSCALE));
			fuel.put("MaxMaxValue", _maxMaxFuelValue);
			fuel.put("MaxValue", _maxMaxFuelValue);
			ret.put(fuel);
			
			JSONObject firepower = new JSONObject();
			firepower.put("ID", ShipBuilder.getEquipPropId(ShipBuilder.EquipPropType.firepower));
			firepower.put("Value", Math.round((firePower - 0.5f) / (PROP_VALUE_DOWNSCALE * 0.5f)));
			firepower.put("MaxMaxValue", _maxMaxFirepowerValue);
			firepower.put("MaxValue", _maxMaxFirepowerValue);
			ret.put(firepower);

			JSONObject hull = new JSONObject();
			hull.put("ID", ShipBuilder.getEquipPropId(ShipBuilder.EquipPropType.hull));
			hull.put("Value", Math.round((startingEnergy - 0.499f) / (PROP_VALUE_DOWNSCALE * 0.5f)));
			hull.put("MaxMaxValue", _maxMaxHullValue);
			hull.put("MaxValue", _maxMaxHullValue);
			ret.put(hull);

			JSONObject sensor = new JSONObject();
			sensor.put("ID", ShipBuilder.getEquipPropId(ShipBuilder.EquipPropType.sensor));
			sensor.put("Value", Math.round((sensorRange - 0.75f) / 0.14f));
			sensor.put("MaxMaxValue", _maxMaxSensorValue);
			sensor.put("MaxValue", _maxMaxSensorValue);
			ret.put(sensor);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return ret;		
	}
	
	/**
	 * Maps each level to a stat by a linear formula: fuel 0.5 + 0.5 * Value, firepower 0.5 + 0.25
	 * * Value, hull 0.499 + 0.25 * Value, sensor 0.75 + 0.14 * Value; for example, firepower Value
	 * 6 gives 2.0. Every prop's Value, shields included, is added to power. Each entry has its own
	 * try, so a malformed one is skipped while the rest still apply. A failure before the power
	 * line leaves that entry's Value out of power.
	 */
	public static void updateProps(ShipDef ret, JSONArray props) {
		for (int i = 0; i < props.length(); ++i) {
			try {
				JSONObject prop = props.getJSONObject(i);
				ShipBuilder.EquipPropType propType = ShipBuilder.getEquipPropType(prop.getInt("ID"));
				switch (propType) {
				case fuel:
					ret.maxBurnTime = (0.5f + (PROP_VALUE_DOWNSCALE * prop.getLong("Value")));
					ret._maxMaxFuelValue = prop.getInt("MaxMaxValue");
					break;
				case firepower:
					ret.firePower = (0.5f + ((PROP_VALUE_DOWNSCALE * 0.5f) * prop.getLong("Value")));
					ret._maxMaxFirepowerValue = prop.getInt("MaxMaxValue");
					break;
				case hull:
					ret.startingEnergy = (0.499f + ((PROP_VALUE_DOWNSCALE * 0.5f) * prop.getLong("Value")));
					ret._maxMaxHullValue = prop.getInt("MaxMaxValue");
					break;
				case sensor:
					ret.sensorRange = (0.75f + (0.14f * prop.getLong("Value")));
					ret._maxMaxSensorValue =prop.getInt("MaxMaxValue");
					break;
				case shields:
					// Shields are fixed at 1.0 whatever the Value is.
					ret.shields = 1.0f;
					break;
				}
				ret.setPower(ret.getPower() + (int) prop.getLong("Value"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Stat step per level for fuel; firepower and hull use half of it.
	 */
	private static final float PROP_VALUE_DOWNSCALE = 0.5f;
	
	public float maxAcceleration = 0.0f;
	public float dampen = 0.0f;
	
	public boolean blnDampenWhenOutOfFuel = true;
	
	public float maxBurnTime = 0.0f;
	public float startingEnergy = 0.0f;
	
	/**
	 * The constructor does not create these; they must be assigned before getStateJSON or
	 * restoreStateJSON, which read and write their components directly.
	 */
	public Vector3D position;
	public Vector3D velocity;
	public float startingAngle = 0.0f;
	
	public float firePower = 1.0f;
	public float sensorRange = 1.0f;
	public float shields = 1.0f;
	
	/**
	 * Each equipped augment adds 0.5 to the matching percent field.
	 */
	private float augment_aim_time_percent = 0f;
	private float augment_flight_time_percent = 0f;
	private float augment_fuse_time_percent = 0f;
	private boolean augment_jammer = false;
	private boolean augment_powerup_harvest = false;
	
	/**
	 * RGBA components in the 0..1 range.
	 */
	public float[] mainColour = {1f,1f,1f,1.0f};
	public float[] glowColour = {0.12f, 1f, 0.12f, 1.0f};
	public float[] effectsColour = {0.12f, 1f, 0.12f, 1.0f};
	
	public float shininess = 0.1f;
	
	public float hitRadius = 0.0f;
	
	/**
	 * Server-side ship identity, distinct from the per-instance _runtimeID that getID returns.
	 */
	public int playerShipID;
	public int baseID;
	
	/**
	 * Read from each prop's MaxMaxValue in updateProps and written back as both MaxMaxValue and
	 * MaxValue by reflectProps.
	 */
	public int _maxMaxFuelValue, _maxMaxFirepowerValue,  _maxMaxHullValue, _maxMaxSensorValue;
	
	public String playerShipName;
	public int offlinePlayerIndex;
	

	private final String SD = "/";
	/**
	 * Sum of the prop Values and the special Power values, rebuilt by applyPlayerShip.
	 */
	private int _power = 0;
	
	private int _runtimeID;
	
	/**
	 * Maps each weapon type to the number of units still available.
	 */
	public HashMap<WeaponType, Integer> specialWeapons; 
	
	public float getAugmentAimTime() {
		return augment_aim_time_percent;
	}
	
	public float getAugmentFlightTime() {
		return augment_flight_time_percent;
	}
	
	public float getAugmentFuseTime() {
		return augment_fuse_time_percent;
	}
	
	public boolean getAugmentJammer() {
		return augment_jammer;
	}
	
	public boolean getAugmentPowerupHarvest() {
		return augment_powerup_harvest;
	}
	
	public ShipDef() {
        _power = 0;
        // Every instance takes a fresh runtime ID from Provider, so even two defs for the same
        // player ship have different IDs.
        _runtimeID = Provider.getNewID();
        specialWeapons = new HashMap<WeaponType, Integer>();
    }
	
	public int getPower() {
		return _power;
	}
	
	protected void setPower(int val) {
		_power = val;
	}
	
	/**
	 * Spends one unit. A count of 1 or less removes the key, so this path never leaves a zero
	 * entry in the map; a type that is not held is ignored.
	 */
	public void useIfSpecialWeapon(WeaponType wt) {
		if (specialWeapons.containsKey(wt)) {
			int val = specialWeapons.get(wt);
			if (val <= 1) {
				specialWeapons.remove(wt);
			} else {
				specialWeapons.put(wt, val - 1);
			}
		}
	}

	/**
	 * Saves the in-game state, with weapons stored as ID plus Count pairs rather than one entry
	 * per unit. Colours, shininess, the max-max values and offlinePlayerIndex are not included.
	 * position and velocity must be non-null, because a NullPointerException is not caught by the
	 * JSONException handler.
	 */
	@Override
	public JSONObject getStateJSON() {
		JSONObject ret = new JSONObject();
		
		try {
			JSONArray jsonPosition = new JSONArray();
			jsonPosition.put(position.x);
			jsonPosition.put(position.y);
			jsonPosition.put(position.z);
			ret.put("position", jsonPosition);
			
			JSONArray jsonVelocity = new JSONArray();
			jsonVelocity.put(velocity.x);
			jsonVelocity.put(velocity.y);
			jsonVelocity.put(velocity.z);
			ret.put("velocity", jsonVelocity);
			ret.put("ID",playerShipID);
			ret.put("maxAcceleration", maxAcceleration);
			ret.put("dampen", dampen);
			ret.put("maxBurnTime", maxBurnTime);
			ret.put("firePower", firePower);
			ret.put("sensorRange", sensorRange);
			ret.put("shields", shields);
			ret.put("hitRadius", hitRadius);
			ret.put("startingEnergy", startingEnergy);
			ret.put("blnDampenWhenOutOfFuel",blnDampenWhenOutOfFuel);
			ret.put("startingAngle", startingAngle);
			ret.put("baseID", baseID);
			ret.put("shipName", playerShipName);
			ret.put("power", _power);
			
			ret.put("jammer", augment_jammer);
			ret.put("aug_aim_time", augment_aim_time_percent);
			ret.put("aug_flight_time", augment_flight_time_percent);
			ret.put("aug_fuse_time", augment_fuse_time_percent);
			ret.put("aug_harvest", augment_powerup_harvest);
			
			if (specialWeapons != null) {
				JSONArray weapons = new JSONArray();
				
				for (WeaponType wt : specialWeapons.keySet()) {
					JSONObject wo = new JSONObject();
					wo.put("ID", Inventory.toID(wt));
					wo.put("Count", specialWeapons.get(wt));
					weapons.put(wo);
				}
				
				ret.put("specialWeapons", weapons);
			}

        } catch (JSONException e) {
                e.printStackTrace();
        }
		
		return ret;
	}

	/**
	 * Keys up to ID are required, so a missing one stops the restore at that point; later keys are
	 * optional and keep their current values when absent. shields is reset to 1.0 rather than
	 * read. The weapon map is replaced with a fresh one before refilling, so it holds only the
	 * saved weapons.
	 */
	@Override
	public void restoreStateJSON(JSONObject state) {
		
		try {
			JSONArray jsonPosition = state.getJSONArray("position"); 
			
			position.x = (float) jsonPosition.getDouble(0);
			position.y =(float) jsonPosition.getDouble(1);
			position.z = (float) jsonPosition.getDouble(2);
			
			JSONArray jsonVelocity = state.getJSONArray("velocity");

			velocity.x = (float) jsonVelocity.getDouble(0);
			velocity.y = (float) jsonVelocity.getDouble(1);
			velocity.z = (float) jsonVelocity.getDouble(2);

			maxAcceleration = (float) state.getDouble("maxAcceleration");
			dampen = (float) state.getDouble("dampen");
			maxBurnTime = (float) state.getDouble("maxBurnTime");
			firePower = (float) state.getDouble("firePower");
			sensorRange = (float) state.getDouble("sensorRange");
			shields = 1.0f;
			hitRadius = (float) state.getDouble("hitRadius");
			startingEnergy = (float) state.getDouble("startingEnergy");
			
			blnDampenWhenOutOfFuel = state.getBoolean("blnDampenWhenOutOfFuel");
			startingAngle = (float) state.getDouble("startingAngle");
			
			playerShipID = state.getInt("ID");
			
			if (state.has("baseID")) baseID = state.getInt("baseID");
			if (state.has("shipName")) playerShipName = state.getString("shipName");
			if (state.has("power")) _power = state.getInt("power");
			
			if (state.has("jammer")) augment_jammer = state.getBoolean("jammer");
			if (state.has("aug_aim_time")) augment_aim_time_percent = (float) state.getDouble("aug_aim_time");
			if (state.has("aug_flight_time")) augment_flight_time_percent = (float) state.getDouble("aug_flight_time");
			if (state.has("aug_fuse_time")) augment_fuse_time_percent = (float) state.getDouble("aug_fuse_time");
			if (state.has("aug_harvest")) augment_powerup_harvest = state.getBoolean("aug_harvest");
			
			specialWeapons = new HashMap<WeaponType, Integer>();
			
			if (state.has("specialWeapons")) {
				JSONArray weapons = state.getJSONArray("specialWeapons");
				
				for (int i = 0; i < weapons.length(); ++i) {
					JSONObject wep = weapons.getJSONObject(i);
					specialWeapons.put(Inventory.fromID(wep.getInt("ID")), wep.getInt("Count"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getID()
	{
	    return _runtimeID;
	}
	
	/**
	 * Resolves baseID to a base type and then to a drawable; any type not listed in the switch
	 * gets the default icon.
	 */
	public int getIconResource() {
		return getIconResource(baseID);
	}
	
	static public int getIconResource(int shipBaseID) {
		return getIconResource(ShipBuilder.getBaseType(shipBaseID));
	}
	
	static public int getIconResource(ShipBuilder.ShipBaseType sbt) {
		switch (sbt) {
			case crown:
				return R.drawable.ship_icon_glowy_1;
			case carver:
				return R.drawable.ship_icon_glowy_2;
			case raptor:
				return R.drawable.ship_icon_glowy_3;
			case electron:
				return R.drawable.ship_icon_glowy_4;
			case dragonfly:
				return R.drawable.ship_icon_glowy_5;
			case covertops:
				return R.drawable.ship_icon_glowy_7;
			case training:
				return R.drawable.ship_icon_glowy_8;
			case cube:
				return R.drawable.ship_icon_glowy_9;
			case entrepreneur:
				return R.drawable.ship_icon_glowy_10;
			default:
				return R.drawable.ship_icon_glowy_6;
		}
		
	}

	/**
	 * Copies only appearance settings from another def. The colour arrays are cloned so that later
	 * edits to one def do not change the other.
	 */
	public void restorePlayerShipDefExcludeState(ShipDef that) {
		shininess = that.shininess;
		glowColour = that.glowColour.clone();
		mainColour = that.mainColour.clone();
		effectsColour = that.effectsColour.clone();
	}
}
