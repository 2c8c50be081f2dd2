/*
 * Builds the module octahedron once, 0.6 units long on each axis; PortDockModuleGlowData reads the
 * same MESH for its glow uvs.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder dock module: an octahedron about two thirds of a unit across, so modules spaced
 * along x do not touch.
 */
public class PortDockModuleData {

	static final float[][] MESH = MineVerts.octahedron(0.3f, 0.3f, 0f, 0.3f, 0f, 0.3f);

	public static float[] port_moduleVerts = MESH[0];
	public static float[] port_moduleNormals = MESH[1];
	public static float[] port_moduleTexCoords = MESH[2];
}
