/*
 * Exposes SphereVerts' normal array, which SphereLQ also uses.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Unit normals of the SphereVerts placeholder sphere, one per vertex.
 */
public class SphereNormals {

	public static float[] sphere_hqNormals = SphereVerts.MESH[1];
}
