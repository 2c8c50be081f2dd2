/*
 * Exposes ShipVertsTraining's flat normal array itself.
 */
package fenvetix.postero.drawable.objdata;

/**
 * Normals of the ShipVertsTraining placeholder.
 */
public class ShipNormalsTraining {

	public static float[] training_vesselNormals = ShipVertsTraining.MESH[1];
}
