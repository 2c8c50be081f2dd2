/*
 * Exposes Ship7Verts' uv array itself as the glow coordinates.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Glow map coordinates of the Ship7Verts placeholder.
 */
public class Ship7Verts2 {

	public static float[] ship_sevenGlowTexCoords = Ship7Verts.MESH[2];
}
