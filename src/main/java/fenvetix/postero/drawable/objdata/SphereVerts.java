/*
 * Builds one sphere at class load: build walks every stack and slice, and put writes one vertex
 * into all three arrays at once and returns the next free index.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder sphere of radius 0.5 (one unit across), poles on the y axis, built from
 * STACKS x SLICES quads as counter-clockwise outward triangles (one triangle per quad at the
 * poles). Its unit normals and uvs are in SphereNormals and SphereUVs.
 */
public class SphereVerts {

	static final int STACKS = 12;
	static final int SLICES = 24;

	/** {vertices, unit normals, uvs}; the normals double as the vertices of a radius 1 sphere. */
	static final float[][] MESH = build();

	public static float[] sphere_hqVerts = MESH[0];

	private static float[][] build() {
		// Each stack has two triangles per slice except the two polar stacks, which have one: 24 ×
		// (24 − 2) = 528 triangles, or 1584 vertices.
		int triangles = SLICES * (2 * STACKS - 2);
		float[][] mesh = { new float[triangles * 9], new float[triangles * 9], new float[triangles * 6] };
		int v = 0;
		for (int st = 0; st < STACKS; st++) {
			for (int sl = 0; sl < SLICES; sl++) {
				// At stack 0 this triangle would have two corners on the north pole; at the last
				// stack the second triangle is skipped for the same reason at the south pole.
				if (st != 0) {
					v = put(mesh, v, st, sl);
					v = put(mesh, v, st + 1, sl);
					v = put(mesh, v, st, sl + 1);
				}
				if (st != STACKS - 1) {
					v = put(mesh, v, st + 1, sl);
					v = put(mesh, v, st + 1, sl + 1);
					v = put(mesh, v, st, sl + 1);
				}
			}
		}
		return mesh;
	}

	private static int put(float[][] mesh, int v, int stack, int slice) {
		double theta = Math.PI * stack / STACKS;
		// theta runs from the +y pole (0) to −y (π), and phi runs around y starting at +z. Stack
		// 6, slice 0 gives normal (0,0,1), vertex (0,0,0.5) and uv (0,0.5); slice 24 gives u = 1
		// at the seam.
		double phi = 2 * Math.PI * slice / SLICES;
		float x = (float) (Math.sin(theta) * Math.sin(phi));
		float y = (float) Math.cos(theta);
		float z = (float) (Math.sin(theta) * Math.cos(phi));
		mesh[0][v * 3] = x * 0.5f;
		mesh[0][v * 3 + 1] = y * 0.5f;
		mesh[0][v * 3 + 2] = z * 0.5f;
		mesh[1][v * 3] = x;
		mesh[1][v * 3 + 1] = y;
		mesh[1][v * 3 + 2] = z;
		mesh[2][v * 2] = (float) slice / SLICES;
		mesh[2][v * 2 + 1] = (float) stack / STACKS;
		return v + 1;
	}
}
