/*
 * Exposes ShipVertsTraining's uv array, the same one held in ShipUVsTraining.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Glow map coordinates of the ShipVertsTraining placeholder.
 */
public class ShipUVsGlowTraining {

	public static float[] training_vessel_glowTexCoords = ShipVertsTraining.MESH[2];
}
