/*
 * Generates flat annulus meshes for the placeholder rings; RingVerts, PortRing and ShipRingVerts
 * each call ring once at class load with their own radii.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder planet ring: a flat two sided annulus in the z = 0 plane, radius 0.3 to 0.5 in
 * model units. u runs from the inner to the outer edge, v once around.
 */
public class RingVerts {

	static final float[][] MESH = ring(0.3f, 0.5f);

	public static float[] ringsVerts = MESH[0];
	public static float[] ringsNormals = MESH[1];
	public static float[] ringsTexCoords = MESH[2];

	/**
	 * A compile time constant, so ring already sees 32 while MESH above is being built during
	 * class initialisation.
	 */
	private static final int SEGMENTS = 32;

	/**
	 * @return {vertices, normals, uvs}: per segment two counter-clockwise triangles facing +z and
	 *         the same two facing -z
	 */
	static float[][] ring(float inner, float outer) {
		// With 32 segments this gives 128 triangles and 384 vertices; the x and y of each normal
		// stay at the array's zero default and only z is written.
		float[][] mesh = { new float[SEGMENTS * 4 * 9], new float[SEGMENTS * 4 * 9], new float[SEGMENTS * 4 * 6] };
		float[] radius = { inner, outer };
		// corners of each face as (radius index, segment step), top then bottom
		int[][] faces = { { 0, 0, 1, 0, 1, 1 }, { 0, 0, 1, 1, 0, 1 }, { 0, 0, 1, 1, 1, 0 }, { 0, 0, 0, 1, 1, 1 } };
		int v = 0;
		for (int s = 0; s < SEGMENTS; s++) {
			for (int f = 0; f < faces.length; f++) {
				for (int k = 0; k < 3; k++) {
					int r = faces[f][k * 2];
					int step = s + faces[f][k * 2 + 1];
					double angle = 2 * Math.PI * step / SEGMENTS;
					mesh[0][v * 3] = (float) (radius[r] * Math.cos(angle));
					mesh[0][v * 3 + 1] = (float) (radius[r] * Math.sin(angle));
					mesh[1][v * 3 + 2] = f < 2 ? 1f : -1f;
					// u is the radius index, 0 for inner and 1 for outer; in the last segment step
					// reaches 32, so v ends at 1 and the seam does not jump back to 0.
					mesh[2][v * 2] = r;
					mesh[2][v * 2 + 1] = (float) step / SEGMENTS;
					v++;
				}
			}
		}
		return mesh;
	}
}
