/*
 * Builds the target octahedron once at class load, 0.4 thick, and exposes its vertex, normal and
 * uv arrays.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder practice target: a flattened octahedron one unit across.
 */
public class TargetVerts {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.5f, 0f, 0.5f, 0f, 0.2f);

	public static float[] targetVerts = MESH[0];
	public static float[] targetNormals = MESH[1];
	public static float[] targetTexCoords = MESH[2];
}
