/*
 * Wraps GLES20 calls that build shader programs and drain the GL error queue, plus the divide-by-w
 * step after unprojecting a point. createProgram compiles each shader through loadShader, links
 * them and then calls checkGlError. Texture loading also calls checkGlError after its own work.
 */
package fenvetix.postero.provider;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Shader program building and GL error logging for the drawables. Must be called on the GL thread.
 */
public class UtilsGL {

	private static final String TAG = "UtilsGL";

	/**
	 * Logs every pending GL error, naming the operation that preceded it.
	 */
	public static void checkGlError(String op) {
		int error;
		// glGetError returns one error flag per call, so it is polled until GL_NO_ERROR to clear
		// every queued error.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
		}
	}

	/**
	 * Compiles both shaders, attaches them to a new program and links it. Compile and link
	 * failures are logged; the program handle is returned either way.
	 */
	public static int createProgram(String vertexSource, String fragmentSource) {
		int program = GLES20.glCreateProgram();
		// Shader handles are attached even if compilation failed. The link then fails too, and
		// that is logged as well.
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
		}
		checkGlError("createProgram");
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	/**
	 * Turns the homogeneous point gluUnProject wrote into a 3d point by dividing x, y and z by w.
	 * The division is done in place and the same 4 element array is returned, so callers can hand
	 * it to gluUnProject again.
	 */
	public static float[] convertTo3d(float[] v) {
		// For example, (2, 4, 6, 2) becomes (1, 2, 3, 1). A w of 0 would produce infinity or NaN.
		v[0] /= v[3];
		v[1] /= v[3];
		v[2] /= v[3];
		v[3] = 1f;
		return v;
	}
}
