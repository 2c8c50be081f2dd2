/*
 * The glow uvs are PortRing's texture uv array itself.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Glow map coordinates of the PortRing placeholder.
 */
public class PortRingGlow {

	public static float[] port_ringGlowTexCoords = PortRing.MESH[2];
}
