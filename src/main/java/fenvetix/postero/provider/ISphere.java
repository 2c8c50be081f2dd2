package fenvetix.postero.provider;

import java.util.Comparator;

import fenvetix.postero.drawable.Lighting;

/**<P>objects that stand alone, without the domain of another planet's atmosphere...</P>
 * <pre>
 *	can receive light like nebulae and planets 
 *	defining this interface makes it possible to model these objects on the background to be 
 *		sorted according to their distance from the view camera</pre>
 */
public interface ISphere {
	void draw(float[] vpMatrix, float[] viewMatrix,Lighting lighting);
	Vector3D getPosition();
	float[] getColor();
	
	/**
	 *	pass more complicated objects like multi-planet nebulae around to be ordered along with lone Sun
	 */
	public static class CompareByCameraDistance implements Comparator<ISphere> {

		private Camera2 _theCamera;
		public CompareByCameraDistance(Camera2 theCamera) {
			_theCamera = theCamera;
		}
		@Override
		public int compare(ISphere o1, ISphere o2) {
			// -ve if o1 higher, 0 if same, +ve if lower
			//Objects could be planets or nebula clouds, but here we are passing objects with a "getPosition()" method
			Vector3D pos1 = o1.getPosition();
			Vector3D eye = _theCamera.getPosition();
			Vector3D pos2 = o2.getPosition();

			// The x and y terms add the eye position while z subtracts it, so the camera x and y
			// are treated as negated.
			float dist1Sqd = (pos1.x + eye.x) * (pos1.x + eye.x) + (pos1.y + eye.y)
					* (pos1.y + eye.y) + (pos1.z - eye.z) * (pos1.z - eye.z);
			float dist2Sqd = (pos2.x + eye.x) * (pos2.x + eye.x) + (pos2.y + eye.y)
					* (pos2.y + eye.y) + (pos2.z - eye.z) * (pos2.z - eye.z);
			
			// The farther sphere sorts first, so a sort draws spheres from back to front.
			if (dist2Sqd > dist1Sqd)
				return 1;
			else if (dist2Sqd < dist1Sqd)
				return -1;
			else 
				return 0;
		}
	}
}
