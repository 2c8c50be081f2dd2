/*
 * Declares a collision test along the segment from origin to destination with a clearance.
 */
package fenvetix.postero.provider;

public interface IObstacle
{
    CollisionResult detectCollision(Vector3D origin,
                                           Vector3D destination,
                                           Float clearance);
}
