/*
 * Shares Ship4Verts' flat normal and uv arrays; the smoothed normals are the flat normal array
 * itself.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Smoothed normals (the flat ones) and glow map coordinates of the Ship4Verts placeholder.
 */
public class Ship4UVs {

	public static float[] ship_four_smoothedNormals = Ship4Verts.MESH[1];
	public static float[] ship_four_glowTexCoords = Ship4Verts.MESH[2];
}
