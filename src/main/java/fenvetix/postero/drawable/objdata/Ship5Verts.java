/*
 * Builds the ship five octahedron once; only its vertices are exposed here, and other classes read
 * the remaining arrays from MESH.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder "crown" ship: a broad dart one unit long pointing +x; its other arrays are in
 * Ship5Normals, Ship5SmoothedNormals and Ship5UVs.
 */
public class Ship5Verts {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.4f, -0.1f, 0.45f, 0f, 0.15f);

	public static float[] ship_fiveVerts = MESH[0];
}
