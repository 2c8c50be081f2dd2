/*
 * Plain holder for a collision test's flags and hit position.
 */
package fenvetix.postero.provider;

public class CollisionResult {
	public boolean outerRadius;
	public boolean isSolidCollision;
	public Vector3D collisionPosition;
}
