/*
 * Empty click callback for inventory items; subclasses override onClick to react.
 */
package fenvetix.postero;

import fenvetix.postero.provider.InventoryItem;

public class OnInventoryItemClickListener {
	public void onClick(InventoryItem item) {
		// Override me!
	}
}
