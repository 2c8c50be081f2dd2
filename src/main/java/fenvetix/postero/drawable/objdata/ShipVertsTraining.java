/*
 * Builds the training octahedron once, 0.8 long; three other classes read the rest of its MESH.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Placeholder training vessel: a short stubby dart pointing +x; its other arrays are in
 * ShipNormalsTraining, ShipUVsTraining and ShipUVsGlowTraining.
 */
public class ShipVertsTraining {

	static final float[][] MESH = MineVerts.octahedron(0.4f, 0.4f, -0.1f, 0.3f, 0f, 0.15f);

	public static float[] training_vesselVerts = MESH[0];
}
