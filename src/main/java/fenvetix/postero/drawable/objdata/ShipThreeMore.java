/*
 * Reads ShipThreeVerts' mesh: the smoothed normals are the same array as ship_threeNormals, and
 * the texture and glow uvs are one array.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Smoothed normals (the flat ones), texture and glow map coordinates of the ShipThreeVerts
 * placeholder.
 */
public class ShipThreeMore {

	public static float[] ship_three_smoothedNormals = ShipThreeVerts.MESH[1];
	public static float[] ship_threeTexCoords = ShipThreeVerts.MESH[2];
	public static float[] ship_three_GLOWTexCoords = ShipThreeVerts.MESH[2];
}
