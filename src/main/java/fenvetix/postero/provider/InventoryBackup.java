/*
 * Keeps a count per weapon type for the player's inventory and maps each type to an icon, a
 * display name and a numeric id. All counts live in one map that the add, use and remove calls
 * change. applyPlayerShip adds the current ship's special weapons to those counts and remembers
 * the ship, so the next call can take them back out. getStateJSON saves the counts without that
 * ship's weapons, and restoreStateJSON rebuilds the map from saved ids. compileList combines
 * counts with the static lookups to feed display code.
 */
package fenvetix.postero.provider;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.R;
import fenvetix.postero.drawable.Laser;

public class InventoryBackup implements IStateSavable {

	/**
	 * Absent keys mean a count of zero; addItems only ever adds positive amounts.
	 */
	private HashMap<WeaponType, Integer> _items = new HashMap<WeaponType, Integer>();
	/**
	 * Ship whose special weapons are currently included in the counts; it stays null until
	 * applyPlayerShip first runs and is not written by getStateJSON.
	 */
	private ShipDef lastShip;

	/**
	 * Copies the map entry by entry, so later count changes on either object do not affect the
	 * other; the ship reference itself is shared.
	 */
	public InventoryBackup clone() {
		final InventoryBackup b = new InventoryBackup();
		final Iterator<WeaponType> i = _items.keySet().iterator();
		while (i.hasNext()) {
			final WeaponType n = i.next();
			b._items.put(n, _items.get(n));
		}
		b.lastShip = this.lastShip;
		return b;
	}

	public void applyPlayerShip(ShipDef ship) {
		// Takes the previous ship's weapons back out one unit at a time before adding the new
		// ship's; e.g. 3 lasers, 2 of them from the old ship, a new ship giving 1 gives 3 → 1 → 2.
		if(lastShip != null)
			for(WeaponType type : lastShip.specialWeapons.keySet()) {
				for(int i = 0; i < lastShip.specialWeapons.get(type).intValue(); i++)
					useItem(type);
			}
		for(WeaponType type : ship.specialWeapons.keySet())
			addItems(type, ship.specialWeapons.get(type).intValue());
		lastShip = ship;
	}
	
	/**
	 * Tests the weapon's class in the order shown; anything unmatched, including null, falls back
	 * to torpedo.
	 */
	public static WeaponType getType(IWeapon weapon) {
		if (weapon instanceof Torpedo) return WeaponType.torpedo;
		else if ( weapon instanceof HomingTorpedo) return WeaponType.homingTorpedo;
		else if ( weapon instanceof Laser) return WeaponType.laser;
		else if ( weapon instanceof ClusterBomb) return WeaponType.cluster;
		else if ( weapon instanceof SpreadCannonBall) return WeaponType.canon;
		else if ( weapon instanceof Drone) return WeaponType.drone;
		return WeaponType.torpedo;
	}
	
	public static int getIconResource(IWeapon weapon) {
		return InventoryBackup.GetWeaponDrawable(getType(weapon));
	}
	
	/**
	 * Picks by fixed priority among these six types only, returning null when none of them is held
	 * even if other types are.
	 */
	public WeaponType getFirstWeapon() {
		if ( _items.containsKey(WeaponType.torpedo)) return WeaponType.torpedo;
		else if ( _items.containsKey(WeaponType.cluster)) return  WeaponType.cluster;
		else if ( _items.containsKey(WeaponType.laser)) return  WeaponType.laser;
		else if ( _items.containsKey(WeaponType.homingTorpedo)) return WeaponType.homingTorpedo;
		else if ( _items.containsKey(WeaponType.canon)) return WeaponType.canon;
		else if ( _items.containsKey(WeaponType.drone)) return WeaponType.drone;
		return null;
	}

	public boolean hasItem(WeaponType type) {
		return _items.containsKey(type);
	}

	public int getCount(WeaponType type) {
		if (_items.containsKey(type))
			return _items.get(type);
		else
			return 0;
	}

	public void addItem(WeaponType type) {
		addItems(type, 1);
	}

	public void addItems(WeaponType type, int count) {
		// Zero or negative counts and a null type are ignored, so no entry is created below one.
		if (count > 0 && type != null) {
			if (_items.containsKey(type))
				_items.put(type, _items.get(type)+count);
			else
				_items.put(type, count);
		}
	}

	/**
	 * Drops the whole stack whatever its count, unlike useItem.
	 */
	public void removeItem(WeaponType type) {
		_items.remove(type);
	}

	public void useItem(WeaponType type) {
		// A count of 1 or less removes the entry, 2 to 99 drops by one, and 100 or more is left as
		// is, so 100 stays 100.
		if(_items.containsKey(type)) {
			// decrement the item count; counts of 100 or more are not consumed
			if(_items.get(type) - 1 <= 0)
				_items.remove(type);
			else if(_items.get(type) < 100)
				_items.put(type, _items.get(type)-1);
		}
	}

	public static int GetWeaponDrawable(WeaponType type)
	{
		// Types without a case return 0, which names no drawable.
		switch (type) {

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
		}
		return 0;
	}
	
	/**
	 * Returns false only for the nine ordinal positions listed, so reordering or inserting
	 * WeaponType constants changes which types end the turn.
	 */
	public static boolean EndsTurn(WeaponType type) {
		// checked by enum position
		switch (type.ordinal()) {

		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 17:
			return false;
		}
		return true;
	}

	public static String getWeaponName(WeaponType type, Context context)
	{
		switch (type) {
		case torpedo:
			return context.getString(R.string.torpedo);
		case homingTorpedo:
			return context.getString( R.string.homing_torpedo);
		case laser:
			return context.getString( R.string.laser);
		case cluster:
			return context.getString( R.string.cluster);
		case changeShip:
			return context.getString( R.string.change_ship);
		case advancedSensor:
			return context.getString( R.string.advanced_sensor);
		case canon:
			return context.getString( R.string.cannon);
		case drone:
			return context.getString( R.string.drone);
		case cloak:
			return context.getString( R.string.cloak);
		case starJump:
			return context.getString( R.string.star_jump);
		case jammer:
			return context.getString( R.string.jammer);
			
		case shieldDefence:
			return context.getString( R.string.shield_defence);
		case gattlingDefence:
			return context.getString( R.string.gattling_defence);
		case laserDefence:
			return context.getString( R.string.laser_defence);
			
		case healLaser:
			return context.getString( R.string.heal_laser);
		case remoteHeal:
			return context.getString( R.string.remote_heal);
			
		case proximityShield:
			return context.getString( R.string.proximity_shield);
		case mineField:
			return context.getString( R.string.mine_field);
		}
		// Types without a case above get this placeholder text instead of a resource string.
		return "<missing item name>";
	}
	
	/**
	 * Ids written to saved state; they must stay fixed and match fromID one for one, or existing
	 * saves read back as other types. Unlisted types give 0.
	 */
	public static int toID(WeaponType type)
	{
		switch (type) {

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
		}
		return 0;
	}
	
	/**
	 * Inverse of toID; any id outside 1 to 19 reads back as torpedo.
	 */
	public static WeaponType fromID(int id)
	{
		switch (id) {

		case 1: return WeaponType.torpedo;
		case 2: return WeaponType.homingTorpedo;
		case 3: return WeaponType.laser;
		case 4: return WeaponType.cluster;
		case 5: return WeaponType.changeShip;
		case 6: return WeaponType.advancedSensor;
		case 7: return WeaponType.canon;
		case 8: return WeaponType.drone;
		case 9: return WeaponType.cogBomb;
		case 10: return WeaponType.cloak;
		case 11: return WeaponType.starJump;
		case 12: return WeaponType.jammer;
		case 13: return WeaponType.shieldDefence;
		case 14: return WeaponType.gattlingDefence;
		case 15: return WeaponType.laserDefence;
		case 16: return WeaponType.healLaser;
		case 17: return WeaponType.remoteHeal;
		case 18: return WeaponType.proximityShield;
		case 19: return WeaponType.mineField;
		}
		return WeaponType.torpedo;
	}
	
	/**
	 * Builds one display row per held type in HashMap iteration order, which is unspecified;
	 * special and defence are left false.
	 */
	public InventoryItem[] compileList(Context context) {
		ArrayList<InventoryItem> list = new ArrayList<InventoryItem>();
		Iterator<WeaponType> i = _items.keySet().iterator();
		while (i.hasNext()) {
			WeaponType type = i.next();
			final InventoryItem item = new InventoryItem();
			item.count = _items.get(type);
			item.type = type;
			item.iconResource = GetWeaponDrawable(type);
			item.name = InventoryBackup.getWeaponName(type, context);
			list.add(item);
		}
		return list.toArray(new InventoryItem[list.size()]);
	}

	@Override
	public int getID() {
		return 0;
	}

	@Override
	public JSONObject getStateJSON() {
		JSONObject obj = new JSONObject();
		try {
			// Takes the current ship's weapons out so only the player's own counts are saved, then
			// adds them back after writing, so the map changes while this runs.
			if(lastShip != null)
				for(WeaponType type : lastShip.specialWeapons.keySet())
					for(int i = 0; i < lastShip.specialWeapons.get(type).intValue(); i++)
						useItem(type);
			// Each saved entry is an object with the toID value under id and the stack size under
			// count, collected under arrItems.
			final JSONArray arrItems = new JSONArray();
			Iterator<WeaponType> i = _items.keySet().iterator();
			while (i.hasNext()) {
				WeaponType type = i.next();
				final JSONObject item = new JSONObject();
				item.put("id", toID(type));
				item.put("count", _items.get(type));
				arrItems.put(item);
			}
			obj.put("arrItems", arrItems);
			if(lastShip != null)
				for(WeaponType type : lastShip.specialWeapons.keySet())
					addItems(type, lastShip.specialWeapons.get(type).intValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public void restoreStateJSON(JSONObject state) {
		try {
			// The old map is replaced before parsing, so a missing arrItems or a bad entry leaves
			// an empty or partial inventory instead of the previous one; lastShip keeps its value.
			_items = new HashMap<WeaponType, Integer>();

			final JSONArray arrItems = state.getJSONArray("arrItems");
			for (int i = 0; i < arrItems.length(); i++) {
				final JSONObject item = arrItems.getJSONObject(i);
				// A repeated id overwrites the earlier count instead of adding to it.
				_items.put(fromID(item.getInt("id")), item.getInt("count"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores its argument and always returns 0.
	 */
	public static int getIDFromState(String state) {
		return 0;
	}
}
