/*
 * Tracks how many of each weapon or item type the player holds, keeping its own counts in a map
 * and also consulting the special weapons of the ship set through applyPlayerShip. Queries such as
 * hasItem, getFirstWeapon and compileList combine both sources, while useItem and removeItem take
 * stock from the ship first and from the map only when the ship lacks the type. Static helpers map
 * a WeaponType to its icon, display name, damage, turn behaviour and a numeric ID. The numeric IDs
 * are used when the map is written to and rebuilt from JSON, which covers only the map and not the
 * ship.
 */
package fenvetix.postero.provider;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.R;
import fenvetix.postero.drawable.Laser;

public class Inventory implements IStateSavable
{
	/**
	 * Count per type held outside the ship; a missing key means none, and useItem drops a key
	 * instead of leaving zero.
	 */
	private HashMap<WeaponType, Integer> _items = new HashMap<WeaponType, Integer>();
	
	/**
	 * Reference constants; getDamage returns its own literals and uses only DRONE_DAMAGE and
	 * HEAL_LASER_DAMAGE, so changing the others does not change getDamage.
	 */
	public static final float TORPEDO_DAMAGE = 0.5f;
	public static final float LASER_DAMAGE = 0.6f;
	public static final float HOMING_TORPEDO_DAMAGE = 0.5f;
	public static final float CANNON_DAMAGE = 0.6f;
	public static final float DRONE_DAMAGE = 0.7f;
	public static final float MINE_FIELD_DAMAGE = 0.5f;
	public static final float CLOAKED_MINE_DAMAGE = 0.5f;
	public static final float CLOAKED_MINE_FIELD_DAMAGE = 0.5f;
	public static final float DEFENCE_LASER_POWER = 0.4f;
	public static final float DEFENCE_SHIELD_POWER = 0.4f;
	public static final float CLUSTER_BOMB_DAMAGE = 0.5f;
	public static final float HEAL_LASER_DAMAGE = -0.6f;

	@Override
	public Inventory clone() {
		// The map entries are copied into a fresh map, but currentShip is assigned by reference,
		// so useItem or removeItem on either copy changes the same ship's specialWeapons.
		Inventory result = new Inventory();
		
		for (WeaponType type: _items.keySet())
			result._items.put(type, _items.get(type));
		
		result.currentShip = currentShip;		
		return result;
	}
	
	private ShipDef currentShip;
	
	public void applyPlayerShip(ShipDef ship)
	{
		currentShip = ship;
	}
	
	public static WeaponType getType(IWeapon weapon)
	{
		// Any weapon matching none of these checks falls back to torpedo rather than null.
		if (weapon instanceof Torpedo)
			return WeaponType.torpedo;
		if (weapon instanceof HomingTorpedo)
			return WeaponType.homingTorpedo;
		if (weapon instanceof Laser)
			return WeaponType.laser;
		if (weapon instanceof ClusterBomb)
			return WeaponType.cluster;
		if (weapon instanceof SpreadCannonBall)
			return WeaponType.canon;
		if (weapon instanceof Drone)
			return WeaponType.drone;
		return WeaponType.torpedo;
	}

	public static int getIconResource(IWeapon weapon)
	{
		return GetWeaponDrawable(getType(weapon));
	}

	public WeaponType getFirstWeapon()
	{
		// Types are checked in a fixed priority order, torpedo, cluster, laser, homingTorpedo,
		// canon and drone, and the first held in either source wins; non-weapon items are never
		// returned, and null means none of the six is held.
		ShipDef ship = currentShip;
		
		if (_items.containsKey(WeaponType.torpedo) || (ship != null && ship.specialWeapons.containsKey(WeaponType.torpedo)))
			return WeaponType.torpedo;
		
		if (_items.containsKey(WeaponType.cluster) || (ship != null && ship.specialWeapons.containsKey(WeaponType.cluster)))
			return WeaponType.cluster;

		if (_items.containsKey(WeaponType.laser) || (ship != null && ship.specialWeapons.containsKey(WeaponType.laser)))
			return WeaponType.laser;

		if (_items.containsKey(WeaponType.homingTorpedo) || (ship != null && ship.specialWeapons.containsKey(WeaponType.homingTorpedo)))
			return WeaponType.homingTorpedo;

		if (_items.containsKey(WeaponType.canon) || (ship != null && ship.specialWeapons.containsKey(WeaponType.canon)))
			return WeaponType.canon;

		if (_items.containsKey(WeaponType.drone) || (ship != null && ship.specialWeapons.containsKey(WeaponType.drone)))
			return WeaponType.drone;
		
		return null;
	}

	public boolean hasItem(WeaponType type)
	{
		// True when either the map or the ship's special weapons contains the type; a null ship
		// counts as having no special weapons.
		if (!_items.containsKey(type) && !(currentShip != null && currentShip.specialWeapons.containsKey(type)))
			return false;
		return true;
	}

	public int getCountForLevel(WeaponType type)
	{
		// Only the map is counted; ship special weapons are not added, and an absent type gives 0.
		int result = 0;
		if (_items.containsKey(type))
			result += _items.get(type);
		return result;
	}

	public void addItem(WeaponType type)
	{
		addItems(type, 1);
	}

	public void addItems(WeaponType type, int count)
	{
		// Zero, negative or null input is ignored, so entries are only created with a positive
		// count; for example holding 2 and adding 3 stores 5.
		if (count <= 0 || type == null)
			return;
		
		if (_items.containsKey(type))
			_items.put(type, _items.get(type) + count);
		else
			_items.put(type, count);
	}

	public void removeItem(WeaponType type)
	{
		// Reads currentShip without a null check, so a ship must have been applied first. The
		// whole entry is removed from only one source: from the ship if it holds the type,
		// otherwise from the map, even if both hold it.
		if (currentShip.specialWeapons.containsKey(type))
			currentShip.specialWeapons.remove(type);
		else
			_items.remove(type);
	}
	
	public void useItem(WeaponType type)
	{
		// The ship is drawn from first, and also needs currentShip set. A count of 1 or less
		// removes the entry; a count from 2 to 99 drops by one; a count of 100 or more is left
		// unchanged, so such stock is not run down here. For example 3 becomes 2, 1 is removed,
		// 100 stays 100.
		if (currentShip.specialWeapons.containsKey(type))
		{
			if (currentShip.specialWeapons.get(type) - 1 <= 0)
				currentShip.specialWeapons.remove(type);
			else
			if (currentShip.specialWeapons.get(type) < 100)
				currentShip.specialWeapons.put(type, currentShip.specialWeapons.get(type) - 1);
		}
		else
		if (_items.containsKey(type))
		{
			if (_items.get(type) - 1 <= 0)
				_items.remove(type);
			else
			if (_items.get(type) < 100)
				_items.put(type, _items.get(type) - 1);
		}
	}
	
	public static int GetWeaponDrawable(WeaponType type)
	{
		// Types with no case, such as cogBomb, return 0, which is not a drawable; a null type
		// throws from the enum switch.
		switch (type)
		{
			case torpedo:
				return R.drawable.icon_inventory_torpedo;
			case homingTorpedo:
				return R.drawable.icon_inventory_homing_torpedo;
			case laser:
				return R.drawable.icon_inventory_laser;
			case cluster:
				return R.drawable.icon_inventory_cluster;
			case changeShip:
				return R.drawable.icon_inventory_change_ship;
			case advancedSensor:
				return R.drawable.icon_inventory_advanced_sensor;
			case canon:
				return R.drawable.icon_inventory_cannon;
			case drone:
				return R.drawable.icon_inventory_drone;
			case cloak:
				return R.drawable.icon_inventory_cloak;
			case starJump:
				return R.drawable.icon_inventory_star_jump;
			case jammer:
				return R.drawable.icon_inventory_jammer;
			case shieldDefence:
				return R.drawable.icon_inventory_shield_defence;
			case gattlingDefence:
				return R.drawable.icon_inventory_gattling_defence;
			case laserDefence:
				return R.drawable.icon_inventory_laser_defence;
			case healLaser:
				return R.drawable.icon_inventory_heal_laser;
			case remoteHeal:
				return R.drawable.icon_inventory_remote_heal;
			case proximityShield:
				return R.drawable.icon_inventory_proximity_shield;
			case remoteShield:
				return R.drawable.icon_inventory_remote_shield;
			case mineField:
				return R.drawable.icon_inventory_mine_field;
			case cloakedMine:
				return R.drawable.icon_inventory_cloaked_mine;
			case cloakedMineField:
				return R.drawable.icon_inventory_cloaked_mine_field;
			case fuelBoost:
				return R.drawable.icon_inventory_fuel_boost;
			case hullBoost:
				return R.drawable.icon_inventory_shield_defence;
			case splashBoost:
				return R.drawable.icon_inventory_splash_boost;
			case damperHack:
				return R.drawable.icon_inventory_damper_hack;
			case sensorHack:
				return R.drawable.icon_inventory_sensor_hack;
			case areaCharge:
				return R.drawable.icon_inventory_area_charge;
		}
		return 0;
	}

	public static boolean EndsTurn(WeaponType type)
	{
		// cases are WeaponType ordinals
		switch (type.ordinal())
		{
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				return false;
		}
		return true;
	}

	public static String getWeaponName(WeaponType type, Context context)
	{
		// Needs a Context to resolve string resources; types without a case get the placeholder
		// text below.
		switch (type)
		{
			case torpedo:
				return context.getString(R.string.torpedo);
			case laser:
				return context.getString(R.string.laser);
			case homingTorpedo:
				return context.getString(R.string.homing_torpedo);
			case canon:
				return context.getString(R.string.cannon);
			case cluster:
				return context.getString(R.string.cluster);
			case drone:
				return context.getString(R.string.drone);
			case changeShip:
				return context.getString(R.string.change_ship);
			case advancedSensor:
				return context.getString(R.string.advanced_sensor);
			case jammer:
				return context.getString(R.string.jammer);
			case cloak:
				return context.getString(R.string.cloak);
			case starJump:
				return context.getString(R.string.star_jump);
			case shieldDefence:
				return context.getString(R.string.shield_defence);
			case gattlingDefence:
				return context.getString(R.string.gattling_defence);
			case laserDefence:
				return context.getString(R.string.laser_defence);
			case healLaser:
				return context.getString(R.string.heal_laser);
			case remoteHeal:
				return context.getString(R.string.remote_heal);
			case proximityShield:
				return context.getString(R.string.proximity_shield);
			case mineField:
				return context.getString(R.string.mine_field);
			case cloakedMine:
				return context.getString(R.string.cloaked_mine);
			case cloakedMineField:
				return context.getString(R.string.cloaked_mine_field);
			case fuelBoost:
				return context.getString(R.string.fuel_boost);
			case hullBoost:
				return context.getString(R.string.hull_boost);
			case splashBoost:
				return context.getString(R.string.splash_boost);
			case damperHack:
				return context.getString(R.string.damper_hack);
			case sensorHack:
				return context.getString(R.string.sensor_hack);
			case areaCharge:
				return context.getString(R.string.area_charge);
		}
		return "<missing item name>";
	}

	public static float getDamage(WeaponType type)
	{
		// cases are WeaponType ordinals
		switch (type.ordinal())
		{
			case 0:
			case 1:
			case 6:
			case 19:
			case 20:
			case 21:
			case 27:
				return 0.5f;
			case 2:
			case 4:
				return 0.6f;
			case 5:
				return DRONE_DAMAGE;
			case 12:
			case 14:
				return 0.4f;
			case 15:
				return HEAL_LASER_DAMAGE;
		}
		return 0.0f;
	}

	public static int toID(WeaponType type)
	{
		// IDs are fixed numbers rather than ordinals, so saved state survives enum reordering.
		// They are not contiguous or in enum order: hullBoost is 22 and fuelBoost 23, damperHack
		// 24 and splashBoost 25, and 26 to 30 and 32 are unused. Unlisted types return 0.
		switch (type)
		{
			case torpedo:
				return 1;
			case homingTorpedo:
				return 2;
			case laser:
				return 3;
			case cluster:
				return 4;
			case changeShip:
				return 5;
			case advancedSensor:
				return 6;
			case canon:
				return 7;
			case drone:
				return 8;
			case cogBomb:
				return 9;
			case cloak:
				return 10;
			case starJump:
				return 11;
			case jammer:
				return 12;
			case shieldDefence:
				return 13;
			case gattlingDefence:
				return 14;
			case laserDefence:
				return 15;
			case healLaser:
				return 16;
			case remoteHeal:
				return 17;
			case proximityShield:
				return 18;
			case mineField:
				return 19;
			case cloakedMine:
				return 20;
			case cloakedMineField:
				return 21;
			case fuelBoost:
				return 23;
			case hullBoost:
				return 22;
			case splashBoost:
				return 25;
			case damperHack:
				return 24;
			case sensorHack:
				return 31;
			case areaCharge:
				return 33;
		}
		return 0;
	}
	
	public static WeaponType fromID(int id)
	{
		// Inverse of toID; any unknown ID, including 0, falls back to torpedo. So toID(cogBomb) is
		// 9 and maps back to cogBomb, while a type that toID maps to 0 comes back as torpedo.
		switch (id)
		{
			case 1:
				return WeaponType.torpedo;
			case 2:
				return WeaponType.homingTorpedo;
			case 3:
				return WeaponType.laser;
			case 4:
				return WeaponType.cluster;
			case 5:
				return WeaponType.changeShip;
			case 6:
				return WeaponType.advancedSensor;
			case 7:
				return WeaponType.canon;
			case 8:
				return WeaponType.drone;
			case 9:
				return WeaponType.cogBomb;
			case 10:
				return WeaponType.cloak;
			case 11:
				return WeaponType.starJump;
			case 12:
				return WeaponType.jammer;
			case 13:
				return WeaponType.shieldDefence;
			case 14:
				return WeaponType.gattlingDefence;
			case 15:
				return WeaponType.laserDefence;
			case 16:
				return WeaponType.healLaser;
			case 17:
				return WeaponType.remoteHeal;
			case 18:
				return WeaponType.proximityShield;
			case 19:
				return WeaponType.mineField;
			case 20:
				return WeaponType.cloakedMine;
			case 21:
				return WeaponType.cloakedMineField;
			case 22:
				return WeaponType.hullBoost;
			case 23:
				return WeaponType.fuelBoost;
			case 24:
				return WeaponType.damperHack;
			case 25:
				return WeaponType.splashBoost;
			case 31:
				return WeaponType.sensorHack;
			case 33:
				return WeaponType.areaCharge;
		}
		return WeaponType.torpedo;
	}

	public static WeaponType getWeaponType(DefenceType defenceType)
	{
		// A DefenceType with no matching case yields null.
		switch (defenceType)
		{
			case gattling:
				return WeaponType.gattlingDefence;
			case laser:
				return WeaponType.laserDefence;
			case shield:
				return WeaponType.shieldDefence;
		}
		return null;
	}

	public static boolean isDefenceType(WeaponType type)
	{
		return (type == WeaponType.gattlingDefence || type == WeaponType.laserDefence || type == WeaponType.shieldDefence);
	}

	public static boolean isDefenceType(int item)
	{
		// The ID is converted through fromID, so an unknown ID becomes torpedo and gives false.
		return isDefenceType(fromID(item));
	}

	public static boolean isAbortable(WeaponType type)
	{
		return type == WeaponType.torpedo || type == WeaponType.canon || type == WeaponType.cluster || type == WeaponType.drone || type == WeaponType.homingTorpedo;
	}

	public InventoryItem[] compileList(Context context)
	{
		// Map entries are added first, so their order follows HashMap iteration and is not fixed.
		ArrayList<InventoryItem> list = new ArrayList<InventoryItem>();

		for (WeaponType type: _items.keySet())
		{
			InventoryItem item = new InventoryItem();
			item.count = _items.get(type);
			item.type = type;
			item.iconResource = GetWeaponDrawable(type);
			item.name = getWeaponName(type, context);
			item.defence = type == WeaponType.shieldDefence || type == WeaponType.gattlingDefence || type == WeaponType.laserDefence;
			list.add(item);
		}
		
		// Needs currentShip set. A ship type already in the list has its count added to that
		// entry, which keeps special false; for example 2 lasers in the map and 1 on the ship give
		// one entry with count 3. Only ship-only types are marked special.
		for (WeaponType type: currentShip.specialWeapons.keySet())
		{
			boolean found = false;
			for (InventoryItem item: list)
				if (item.type == type)
				{
					item.count += currentShip.specialWeapons.get(type);
					found = true;
				}
			
			if (!found)
			{
				InventoryItem item = new InventoryItem();
				item.count = currentShip.specialWeapons.get(type);
				item.type = type;
				item.iconResource = GetWeaponDrawable(type);
				item.name = getWeaponName(type, context);
				item.special = true;
				item.defence = type == WeaponType.shieldDefence || type == WeaponType.gattlingDefence || type == WeaponType.laserDefence;
				list.add(item);
			}
		}
		
		return list.toArray(new InventoryItem[list.size()]);
	}

	@Override
	public int getID()
	{
		// Every Inventory reports the same ID of 0.
		return 0;
	}
	
	@Override
	public JSONObject getStateJSON()
	{
		JSONObject object = new JSONObject();
		try
		{
			// Only the map is written, as id and count pairs using toID, so ship special weapons
			// and currentShip are not saved.
			JSONArray arrItems = new JSONArray(); 
			for (WeaponType key: _items.keySet())
			{
				JSONObject item = new JSONObject();
				item.put("id", toID(key));
				item.put("count", _items.get(key));
				arrItems.put(item);
			}
			object.put("arrItems", arrItems);
		}
		catch (JSONException e)
		{
			// On a JSON error the trace is printed and the object built so far is returned,
			// possibly without arrItems.
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public void restoreStateJSON(JSONObject object)
	{
		try
		{
			// The map is replaced before reading, so a missing arrItems leaves the inventory
			// empty, and an error partway keeps only the entries read before it.
			_items = new HashMap<WeaponType, Integer>();
			JSONArray arrItems = object.getJSONArray("arrItems");
			for (int i = 0; i < arrItems.length(); i++)
			{
				JSONObject item = arrItems.getJSONObject(i);
				// IDs go through fromID, so unknown IDs become torpedo, and when two entries map
				// to the same type the later count replaces the earlier one.
				_items.put(fromID(item.getInt("id")), item.getInt("count"));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public static int getIDFromState(String json)
	{
		// The json argument is ignored and 0 is always returned.
		return 0;
	}
}
