/*
 * Base callback class that Torpedo calls when its lifespan ends or a defence drains its damage.
 */
package fenvetix.postero.provider;

public class WeaponExpiredListener {
    /**
     * Does nothing by default; meant to be overridden.
     */
    public void onExpired(IWeapon weapon) {

    }
}
