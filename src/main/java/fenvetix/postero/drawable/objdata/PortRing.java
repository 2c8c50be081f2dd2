/*
 * Builds the ring with RingVerts.ring from radius 0.55 to 0.7; PortRingGlow reads the same uv
 * array.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder space port ring: a two sided annulus around the port base; glow uvs in PortRingGlow.
 */
public class PortRing {

	static final float[][] MESH = RingVerts.ring(0.55f, 0.7f);

	public static float[] port_ringVerts = MESH[0];
	public static float[] port_ringNormals = MESH[1];
	public static float[] port_ringTexCoords = MESH[2];
}
