/*
 * Callback taking a projectile that has expired; its default onExpired does nothing.
 */
package fenvetix.postero.provider;

public class ProjectileExpiredListener {
    public void onExpired(Projectile projectile) {

    }
}
