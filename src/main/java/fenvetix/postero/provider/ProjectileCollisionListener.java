/*
 * Callback for projectile hits, with one typed parameter per kind of object struck, plus impact
 * velocity, position and an outer-radius flag; the default handler is empty.
 */
package fenvetix.postero.provider;

import fenvetix.postero.drawable.AsteroidGroup;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Target;

public class ProjectileCollisionListener {
    public void onCollision(Projectile projectile, PlanetDef planet, PowerUp powerUp, Mine mine, Target target, Ship ship, AsteroidGroup asteroidGroup, Vector3D collisionVelocity, Vector3D collisionPosition, boolean outerRadius) {

    }
}
