/*
 * Turns drawable resources into GL textures and packs texture coordinates into buffers for the
 * drawables' shaders. loadTexture decodes the image at a sample size chosen by the detail enum and
 * rounds both sides down to powers of two. It then uploads the bitmap with mipmaps and returns the
 * texture handle. getTextureBuffer prepares the matching coordinate array so it can be bound as a
 * vertex attribute.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Texture loading for the drawables. Must be called on the GL thread.
 */
public class TextureUtils {

	/**
	 * Each step down from ultra halves the texture's width and height.
	 */
	public enum TextureDetail { ultra, high, medium, low }

	/**
	 * Decodes a drawable resource, downsampled for the detail level and brought to power of two
	 * sides, into a new mipmapped GL texture that repeats in both directions.
	 *
	 * @return the GL texture name
	 */
	public static int loadTexture(Context context, int resourceId, TextureDetail detail) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// Ordinals 0 to 3 give sample sizes 1, 2, 4 and 8, so medium decodes a 1024 by 1024 image
		// to 256 by 256.
		options.inSampleSize = 1 << detail.ordinal();
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		// Repeat wrapping and mipmaps need power of two sides in GLES 2.
		int width = Integer.highestOneBit(bitmap.getWidth());
		int height = Integer.highestOneBit(bitmap.getHeight());
		// highestOneBit rounds down, so a 600 by 300 decode is rescaled with filtering to 512 by
		// 256, while a 512 by 256 decode skips the copy.
		if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			bitmap.recycle();
			bitmap = scaled;
		}

		int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		// Level 0 is uploaded first and glGenerateMipmap builds the smaller levels from it. The
		// LINEAR_MIPMAP_LINEAR min filter needs those levels, or the texture is incomplete.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		// The pixels now live in GL, so the bitmap is no longer needed and its memory is freed.
		bitmap.recycle();
		UtilsGL.checkGlError("loadTexture");
		return handle[0];
	}

	/**
	 * Copies texture coordinates into a direct, native order buffer positioned at 0, ready for
	 * glVertexAttribPointer.
	 */
	public static FloatBuffer getTextureBuffer(float[] uvs) {
		// Four bytes per float. Direct memory in native byte order is what GL can read straight
		// from the buffer.
		FloatBuffer buffer = ByteBuffer.allocateDirect(uvs.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(uvs);
		((Buffer) buffer).position(0);
		return buffer;
	}
}
