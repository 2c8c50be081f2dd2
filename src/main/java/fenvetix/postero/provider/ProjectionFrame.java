/*
 * Holds one sampled step of a projected path: its frame time, 2D position and velocity, data on
 * the nearest planet, and optional details of what the path hit. toString writes position and
 * velocity as comma-separated text, followed by the collision point, collision velocity,
 * outer-radius flag and planet ID when a collision point exists. fromString reads that same layout
 * back into the existing vectors and finds the hit planet by ID in a supplied list. Only x and y
 * travel through the text, so z values, the closest-planet fields and any non-planet collision
 * objects are not restored.
 */
package fenvetix.postero.provider;

import java.util.ArrayList;
import java.util.Iterator;

import fenvetix.postero.drawable.AsteroidGroup;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Target;

/** Recorded projection position and velocity at a point in time */
public class ProjectionFrame {
    public long frameTime;
    public Vector3D position = new Vector3D();
    public Vector3D velocity = new Vector3D();
    public float closestPlanetDistance;
    public Vector3D closestPlanet = new Vector3D();
    public CollisionResult collision;
    public PlanetDef collisionBody;
    public AsteroidGroup collisionGroup;
    public PowerUp collisionPowerUp;
    public Mine collisionMine;
    public Target collisionTarget;
    public Ship collisionShip;
    public Vector3D collisionVelocity;
    public boolean blnOuterRadius;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(position.x);
        sb.append(",");
        sb.append(position.y);
        sb.append(",");
        sb.append(velocity.x);
        sb.append(",");
        sb.append(velocity.y);
        // add collision frame info if present
        if (collision != null && collision.collisionPosition != null) {
            sb.append(",");
            sb.append(collision.collisionPosition.x);
            sb.append(",");
            sb.append(collision.collisionPosition.y);
            sb.append(",");
            sb.append(collisionVelocity.x);
            sb.append(",");
            sb.append(collisionVelocity.y);
            sb.append(",");
            sb.append(blnOuterRadius);
            // The planet ID is written last and only when a planet was hit, so it becomes the
            // optional tenth field.
            if (collisionBody != null) {
                sb.append(",");
                sb.append(collisionBody.getID());
            }
        }
        return sb.toString();
    }
    public void fromString(String txt, long frameTime, ArrayList<PlanetDef> bodies) {
        //position.x, position.y, velocity.x, velocity.y[, collision.collisionPosition.x, collision.collisionPosition.y, collisionVelocity.x, collisionVelocity.y, blnOuterradius[, collisionbodyID]]
        this.frameTime = frameTime;

        // The fields are read by position, so at least four are needed or indexing throws. Text
        // that is not a number makes Float.parseFloat throw. For example, "1.5,2,0.1,-0.3" sets
        // position (1.5, 2) and velocity (0.1, -0.3) and clears collision.
        String[] vars = txt.split(",");
        // Existing vectors are reused so that parsing does not allocate per frame; one is created
        // only if the field was nulled.
        if (position == null) {
            position = new Vector3D();
        }
        position.x = Float.parseFloat(vars[0]);
        position.y = Float.parseFloat(vars[1]);
        if (velocity == null) {
            velocity = new Vector3D();
        }
        velocity.x = Float.parseFloat(vars[2]);
        velocity.y = Float.parseFloat(vars[3]);
        // More than four fields means a collision block follows, and that block needs at least
        // nine fields in total.
        if (vars.length > 4) {
            if (collision == null) {
                collision = new CollisionResult();
            }
            if (collision.collisionPosition == null) {
                collision.collisionPosition = new Vector3D();
            }
            collision.collisionPosition.x = Float.parseFloat(vars[4]);
            collision.collisionPosition.y = Float.parseFloat(vars[5]);
            if (collisionVelocity == null) {
                collisionVelocity = new Vector3D();
            }
            collisionVelocity.x = Float.parseFloat(vars[6]);
            collisionVelocity.y = Float.parseFloat(vars[7]);
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text
            // reads as false.
            blnOuterRadius = Boolean.parseBoolean(vars[8]);

            // find the body with matching ID
            if (vars.length > 9) {
                // The linear scan stops at the first planet whose getID equals the parsed ID.
                int bodyID = Integer.parseInt(vars[9]);
                for (PlanetDef body: bodies) {
                    if (bodyID == body.getID()) {
                        collisionBody = body;
                        break;
                    }
                }
            }
            else
                collisionBody = null;
        }
        else
            collision = null;
    }
}
