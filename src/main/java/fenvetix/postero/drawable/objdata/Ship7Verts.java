/*
 * Builds the ship seven octahedron once; its wing tips sit at x = −0.4, behind the centre, which
 * sweeps the wings back.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder "abdiel" ship: a dart with swept back wings, one unit long pointing +x; glow uvs in
 * Ship7Verts2.
 */
public class Ship7Verts {

	static final float[][] MESH = MineVerts.octahedron(0.5f, 0.5f, -0.4f, 0.4f, -0.2f, 0.12f);

	public static float[] ship_seven_texVerts = MESH[0];
	public static float[] ship_seven_texNormals = MESH[1];
	public static float[] ship_seven_texTexCoords = MESH[2];
}
