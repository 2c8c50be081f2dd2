package fenvetix.postero.provider;

import fenvetix.postero.drawable.Ship;

/**
 * No-op base; subclass and override to handle collisions.
 */
public class MineCollisionListener {
	//notify of collision with an existing mine
	public void onCollision(Ship ship, IWeapon mine) {

	}
}
