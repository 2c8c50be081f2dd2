/*
 * Builds the ship four octahedron once at class load; Ship4UVs takes the normal and uv arrays from
 * the same MESH.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder "dragonfly" ship: a wide winged dart one unit long pointing +x; smoothed normals
 * and glow uvs in Ship4UVs.
 */
public class Ship4Verts {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.3f, 0.1f, 0.5f, 0f, 0.1f);

	public static float[] ship_fourVerts = MESH[0];
	public static float[] ship_fourNormals = MESH[1];
	public static float[] ship_fourTexCoords = MESH[2];
}
