/*
 * Hands out the same normal array as Ship5Normals.ship_fiveNormals.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Smoothed normals of the Ship5Verts placeholder (the flat normals: it has no curved faces).
 */
public class Ship5SmoothedNormals {

	public static float[] ship5_smoothedNormals = Ship5Verts.MESH[1];
}
