/*
 * Exposes Ship5Verts' flat normal array itself, not a copy.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Normals of the Ship5Verts placeholder.
 */
public class Ship5Normals {

	public static float[] ship_fiveNormals = Ship5Verts.MESH[1];
}
