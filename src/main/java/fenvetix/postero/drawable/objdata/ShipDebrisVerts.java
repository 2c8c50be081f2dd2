/*
 * Builds three different octahedra at class load, one per debris piece, and exposes each one's
 * vertices, normals and uvs; each piece's texture and glow uv fields are the same array.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder wreck debris: three small irregular octahedra.
 */
public class ShipDebrisVerts {

	/**
	 * The pieces differ only in tip positions: MESH1 is long toward +x, MESH2 toward −x, and MESH3
	 * has its wing tips forward and its top tips back.
	 */
	static final float[][] MESH1 = MineVerts.octahedron(0.5f, 0.2f, -0.1f, 0.3f, 0f, 0.1f);
	static final float[][] MESH2 = MineVerts.octahedron(0.3f, 0.5f, 0.1f, 0.2f, 0f, 0.2f);
	static final float[][] MESH3 = MineVerts.octahedron(0.4f, 0.4f, 0.2f, 0.4f, -0.2f, 0.1f);

	public static float[] debris1Verts = MESH1[0];
	public static float[] debris1Normals = MESH1[1];
	public static float[] debris1TexCoords = MESH1[2];
	public static float[] debris1_glowTexCoords = MESH1[2];
	public static float[] debris2Verts = MESH2[0];
	public static float[] debris2Normals = MESH2[1];
	public static float[] debris2TexCoords = MESH2[2];
	public static float[] debris2_glowTexCoords = MESH2[2];
	public static float[] debris3Verts = MESH3[0];
	public static float[] debris3Normals = MESH3[1];
	public static float[] debris3TexCoords = MESH3[2];
	public static float[] debris3_glowTexCoords = MESH3[2];
}
