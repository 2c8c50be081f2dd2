/*
 * Builds one octahedron when the class loads and exposes its vertex, normal and uv arrays as the
 * asteroid mesh fields.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder asteroid: a lopsided octahedron about one unit across.
 */
public class AsteroidVerts {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.4f, 0.1f, 0.45f, -0.1f, 0.4f);

	public static float[] asteroid1bVerts = MESH[0];
	public static float[] asteroid1bNormals = MESH[1];
	public static float[] asteroid1bTexCoords = MESH[2];
}
