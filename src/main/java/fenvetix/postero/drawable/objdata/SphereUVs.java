/*
 * Exposes SphereVerts' uv array, the same one SphereLQ hands out.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Texture coordinates of the SphereVerts placeholder sphere: u once around the y axis, v from
 * pole to pole.
 */
public class SphereUVs {

	public static float[] sphere_hqTexCoords = SphereVerts.MESH[2];
}
