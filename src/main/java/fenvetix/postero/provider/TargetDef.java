/*
 * A plain holder: position starts null and radius starts at 0 until set.
 */
package fenvetix.postero.provider;

public class TargetDef {
    public Vector3D position;
    public float radius;
}
