/*
 * Plain data for a rectangular movement target, with gate and on-planet flags.
 */
package fenvetix.postero.provider;

public class MoveTargetDef {
	public Vector3D position;
	public float width;
	public float height;
	public boolean isGate;
	public boolean onPlanet;
}
