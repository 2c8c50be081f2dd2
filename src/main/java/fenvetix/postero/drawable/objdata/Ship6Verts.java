/*
 * Builds the ship six octahedron once at class load: 0.9 long, 0.6 wide and 0.4 high; other
 * classes read its MESH.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder "electron" ship: a thick diamond just under one unit long pointing +x; its other
 * arrays are in Ship6NormalsSmoothed and Ship6Verts2.
 */
public class Ship6Verts {

	static final float[][] MESH = MineVerts.octahedron(0.45f, 0.45f, 0f, 0.3f, 0f, 0.2f);

	public static float[] ship_sixVerts = MESH[0];
	public static float[] ship_sixNormals = MESH[1];
}
