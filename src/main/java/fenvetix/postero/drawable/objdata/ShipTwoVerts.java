/*
 * Builds the ship two octahedron once at class load; the texture and glow uv fields hold the same
 * array, and ShipTwoSmoothedVerts reads its normals.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder "raptor" ship (the default ship): a dart one unit long pointing +x.
 */
public class ShipTwoVerts {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.5f, -0.25f, 0.35f, -0.1f, 0.12f);

	public static float[] ship_twoVerts = MESH[0];
	public static float[] ship_twoNormals = MESH[1];
	public static float[] ship_twoTexCoords = MESH[2];
	public static float[] ship_twoGlowTexCoords = MESH[2];
}
