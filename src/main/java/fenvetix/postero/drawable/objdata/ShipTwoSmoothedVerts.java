/*
 * Exposes ShipTwoVerts' flat normal array, the same one as ship_twoNormals.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Smoothed normals of the ShipTwoVerts placeholder (the flat normals: it has no curved faces).
 */
public class ShipTwoSmoothedVerts {

	public static float[] ship_two_smoothedNormals = ShipTwoVerts.MESH[1];
}
