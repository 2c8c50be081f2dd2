/*
 * Builds the ship three octahedron once, 0.44 wide and 0.2 high, and leaves its uvs to
 * ShipThreeMore.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder "carver" ship: a slim dart one unit long pointing +x; its uvs and smoothed normals
 * are in ShipThreeMore.
 */
public class ShipThreeVerts {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.5f, -0.3f, 0.22f, -0.2f, 0.1f);

	public static float[] ship_threeVerts = MESH[0];
	public static float[] ship_threeNormals = MESH[1];
}
