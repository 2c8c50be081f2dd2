/*
 * Hands out PortDockModuleData's uv array itself, so both uv fields are one array.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Glow map coordinates of the PortDockModuleData placeholder.
 */
public class PortDockModuleGlowData {

	public static float[] port_module_glowTexCoords = PortDockModuleData.MESH[2];
}
