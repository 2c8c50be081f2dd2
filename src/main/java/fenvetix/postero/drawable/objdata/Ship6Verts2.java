/*
 * The texture and light map fields are one array, the uvs of Ship6Verts' mesh.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Texture and light map coordinates of the Ship6Verts placeholder.
 */
public class Ship6Verts2 {

	public static float[] ship_sixTexCoords = Ship6Verts.MESH[2];
	public static float[] ship_six_lightmapTexCoords = Ship6Verts.MESH[2];
}
