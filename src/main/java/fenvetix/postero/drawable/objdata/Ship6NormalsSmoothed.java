/*
 * Exposes Ship6Verts' normal array, the same one as ship_sixNormals.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Smoothed normals of the Ship6Verts placeholder (the flat normals: it has no curved faces).
 */
public class Ship6NormalsSmoothed {

	public static float[] ship_six_smoothedNormals = Ship6Verts.MESH[1];
}
