/*
 * Mutable result of a collision query: whether it is valid, whether it hit, which side, the point
 * and the distance.
 */
package fenvetix.postero.provider;

public class CollisionWrapper {
	public CollisionWrapper() {
		blnValidResult=true;
		blnHasCollision=false;
		// A new vector is created so that collision is not null.
		collision=new Vector3D();
	}
	public CollisionWrapper(boolean LeftSide, Vector3D CollisionPoint, DistanceResult distance) {
		blnValidResult=true;
		// Even when a collision point is given, the hit flag starts false and callers must set it.
		blnHasCollision=false;
		blnLeftSide=LeftSide;
		collision=CollisionPoint;
		this.distance=distance;
	}
	public boolean blnValidResult = true;
	public boolean blnHasCollision = false;
	public boolean blnLeftSide;
	
	public Vector3D collision;
	public float originalCollisionDistance;
	public DistanceResult distance;
}
