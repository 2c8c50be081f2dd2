package fenvetix.postero.provider;

import java.util.ArrayList;

import fenvetix.postero.drawable.Asteroid;
import fenvetix.postero.drawable.AsteroidGroup;

/**
 * Collision callback with an empty default; override it to apply damage.
 */
public class AsteroidGroupCollision {
    /**
     * called when one or more asteroids in the group are in collision
     * damage can be applied in this method
     *
     * @param asteroids the colliding asteroids
     */
    public void onCollision(AsteroidGroup group, ArrayList<Asteroid> asteroids) {

    }
}
