/*
 * Plain data placing a textured nebula rectangle at a 3D point.
 */
package fenvetix.postero.provider;

public class NebulaDef {
	public int textureResource;
	public float width;
	public float height;
	public float x;
	public float y;
	public float z;
}
