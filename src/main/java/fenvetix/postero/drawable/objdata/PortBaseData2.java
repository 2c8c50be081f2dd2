/*
 * Builds the port base octahedron once; PortBaseData2Normals reads its normals and second uv set
 * from MESH.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder space port base: a wide flat octahedron; normals and glow uvs in PortBaseData2Normals.
 */
public class PortBaseData2 {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.5f, 0f, 0.5f, 0f, 0.25f);

	public static float[] portVerts = MESH[0];
	public static float[] portTexCoords = MESH[2];
}
