/*
 * Holds one inventory row for display; getDamage rounds damage to two decimals, e.g. 3.14159 to
 * 3.14.
 */
package fenvetix.postero.provider;

public class InventoryItem {
	public boolean special;
	public boolean defence;
	public WeaponType type;
	public int count;
	public int iconResource;
	public String name;
	public float getDamage() {
		return Math.round(Inventory.getDamage(type) * 100f) / 100f;
	}
}
