/*
 * Shares PortBaseData2's arrays without copying; the glow uvs are the same array as portTexCoords.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Normals and glow map coordinates of the PortBaseData2 placeholder.
 */
public class PortBaseData2Normals {

	public static float[] portNormals = PortBaseData2.MESH[1];
	public static float[] port_glowTexCoords = PortBaseData2.MESH[2];
}
