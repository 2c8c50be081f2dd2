/*
 * Pairs an integer handle with a Bitmap in public fields.
 */
package fenvetix.postero.provider;

import android.graphics.Bitmap;

public class HandleAndBitmap {
	public int handle;
	public Bitmap bitmap;
}
