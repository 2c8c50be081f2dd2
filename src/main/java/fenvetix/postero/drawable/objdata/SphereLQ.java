/*
 * The vertex and normal fields are both SphereVerts' unit normal array, and the uvs are the same
 * array as in SphereUVs.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder shield sphere: the SphereVerts sphere at radius 1, so a scale by the shield radius
 * sizes it.
 */
public class SphereLQ {

	public static float[] sphereLQVerts = SphereVerts.MESH[1];
	public static float[] sphereLQNormals = SphereVerts.MESH[1];
	public static float[] sphereLQTexCoords = SphereVerts.MESH[2];
}
