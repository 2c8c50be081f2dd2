/*
 * Builds one octahedron at class load; both uv fields hold the same array, so writing through one
 * changes the other.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder drone: a small flat dart pointing +x.
 */
public class DroneVerts {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.3f, 0f, 0.4f, 0f, 0.15f);

	public static float[] droneVerts = MESH[0];
	public static float[] droneNormals = MESH[1];
	public static float[] droneTexCoords = MESH[2];
	public static float[] drone_glowTexCoords = MESH[2];
}
