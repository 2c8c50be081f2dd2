/*
 * Provides a no-op onDestroyed(Ship, Object) hook that overriding classes can fill in.
 */
package fenvetix.postero.provider;

import fenvetix.postero.drawable.Ship;

public class ShipDestroyedListener {
	public void onDestroyed(Ship entity, Object source) {
	}
}
