/*
 * Builds a ring from radius 0.44 to 0.5 with RingVerts.ring; the texture and glow uvs are the same
 * array.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder ship ring: a thin two sided annulus at the edge of the one unit ship size.
 */
public class ShipRingVerts {

	static final float[][] MESH = RingVerts.ring(0.44f, 0.5f);

	public static float[] ship_ring_lowVerts = MESH[0];
	public static float[] ship_ring_lowNormals = MESH[1];
	public static float[] ship_ring_lowTexCoords = MESH[2];
	public static float[] ship_ring_glow_lowTexCoords = MESH[2];
}
