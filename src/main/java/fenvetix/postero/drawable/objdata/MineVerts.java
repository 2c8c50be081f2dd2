/*
 * Generates flat shaded octahedra from six axis tips; the mine and every other octahedron
 * placeholder call octahedron once at class load and keep the three arrays it returns.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder mine model: a regular octahedron one unit across. The octahedron builder here also
 * makes the other solid placeholders (ships, drone, target, debris, asteroid, port parts).
 */
public class MineVerts {

	static final float[][] MESH = octahedron(0.5f, 0.5f, 0f, 0.5f, 0f, 0.5f);

	public static float[] mineVerts = MESH[0];
	public static float[] mineNormals = MESH[1];
	public static float[] mineTexCoords = MESH[2];
	public static float[] mine_glowTexCoords = MESH[2];

	/**
	 * A flat shaded octahedron around the origin, tips at (front,0,0), (-back,0,0),
	 * (wingX,±halfWidth,0) and (topX,0,±halfHeight); front is +x, where ships point.
	 *
	 * @return {vertices (x,y,z per vertex, 8 outward facing counter-clockwise triangles),
	 *         normals (per vertex), uvs (x + 0.5, 0.5 - y per vertex)}
	 */
	static float[][] octahedron(float front, float back, float wingX, float halfWidth, float topX, float halfHeight) {
		float[][] tips = { { front, 0, 0 }, { -back, 0, 0 }, { wingX, halfWidth, 0 }, { wingX, -halfWidth, 0 },
				{ topX, 0, halfHeight }, { topX, 0, -halfHeight } };
		float[] verts = new float[8 * 9];
		float[] normals = new float[8 * 9];
		float[] uvs = new float[8 * 6];
		int t = 0;
		// Each of the 8 faces joins one x tip (a), one y tip (b) and one z tip (c); t counts the
		// faces from 0 to 7.
		for (int a = 0; a < 2; a++) {
			for (int b = 2; b < 4; b++) {
				for (int c = 4; c < 6; c++, t++) {
					float[] p = tips[a], q = tips[b], r = tips[c];
					float ux = q[0] - p[0], uy = q[1] - p[1], uz = q[2] - p[2];
					float vx = r[0] - p[0], vy = r[1] - p[1], vz = r[2] - p[2];
					// The face normal is (q − p) × (r − p). For the mine's first face, p =
					// (0.5,0,0), q = (0,0.5,0) and r = (0,0,0.5) give (0.25,0.25,0.25). Its dot
					// with p is 0.125 > 0, so there is no swap, and it normalises to about
					// (0.577,0.577,0.577).
					float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
					// A positive dot with the tip means the face points away from the origin; this
					// test holds only while the origin lies inside the solid.
					if (nx * p[0] + ny * p[1] + nz * p[2] < 0) {
						// wound clockwise from outside: swap two corners and flip the normal
						float[] swap = q;
						q = r;
						r = swap;
						nx = -nx;
						ny = -ny;
						nz = -nz;
					}
					float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
					float[][] corners = { p, q, r };
					for (int k = 0; k < 3; k++) {
						int i = t * 9 + k * 3;
						System.arraycopy(corners[k], 0, verts, i, 3);
						normals[i] = nx / length;
						normals[i + 1] = ny / length;
						normals[i + 2] = nz / length;
						uvs[t * 6 + k * 2] = corners[k][0] + 0.5f;
						uvs[t * 6 + k * 2 + 1] = 0.5f - corners[k][1];
					}
				}
			}
		}
		return new float[][] { verts, normals, uvs };
	}
}
