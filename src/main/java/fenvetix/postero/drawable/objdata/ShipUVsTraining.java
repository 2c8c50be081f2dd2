/*
 * Exposes ShipVertsTraining's uv array itself, not a copy.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Texture coordinates of the ShipVertsTraining placeholder.
 */
public class ShipUVsTraining {

	public static float[] training_vesselTexCoords = ShipVertsTraining.MESH[2];
}
