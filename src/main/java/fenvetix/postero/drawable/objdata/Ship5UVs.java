/*
 * Both fields are Ship5Verts' single uv array, so the texture and glow maps share coordinates.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Texture and glow map coordinates of the Ship5Verts placeholder.
 */
public class Ship5UVs {

	public static float[] ship_fiveTexCoords = Ship5Verts.MESH[2];
	public static float[] ship_five_glowTexCoords = Ship5Verts.MESH[2];
}
