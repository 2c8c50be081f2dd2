/*
 * Base callback class with an empty onCollision. Subclasses override it to react when a weapon
 * hits something, and receive the damage dealt.
 */
package fenvetix.postero.provider;

import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;

public class WeaponCollisionListener {
    /**
     * Does nothing by default; callers pass whichever collided object applies, so the planet, ship
     * and power-up may be null.
     */
    public void onCollision(IWeapon weapon, PlanetDef planet, Ship ship, PowerUp powerUp, float damage) {

    }
}
