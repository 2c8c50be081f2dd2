/*
 * Builds a flat mesh of coloured ring sectors in the z = 0 plane, one per player, and keeps it in
 * direct buffers. The same object holds a small program that colours each vertex. The constructor
 * does both the geometry and the GL setup, so the object can be drawn as soon as it exists. draw
 * then renders every sector in one call with the caller's view-projection matrix.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.MyRenderer;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.UtilsGL;

/**
 * The start zones of a level's players, one translucent ring sector per player in its team colour.
 * The sectors follow the layout the ships are placed in: a gap of 1.05/n radians before each of
 * the n arcs, angles measured from +y (x = r sin a, y = r cos a), from the minimum spawn distance
 * out to the arena corner. Must be built on the GL thread.
 */
public class TeamZones {

	/**
	 * Each sector is cut into this many quads along its arc; more segments give smoother curved
	 * edges and raise the vertex count linearly.
	 */
	private static final int SEGMENTS = 24;
	private static final float ALPHA = 0.3f;

	private final String vertexShaderCode =
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute vec4 aColor;" +
			"varying vec4 vColor;" +
			"void main() {" +
			"  vColor = aColor;" +
			"  gl_Position = uMVPMatrix * vPosition;" +
			"}";

	private final String fragmentShaderCode =
			"precision mediump float;" +
			"varying vec4 vColor;" +
			"void main() {" +
			"  gl_FragColor = vColor;" +
			"}";

	private int program;
	private int mPositionHandle;
	private int mColorHandle;
	private int mMVPMatrixHandle;

	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	private int vertexCount;

	public TeamZones(Level level, float startAngle) {
		int players = level.players.size();
		// With two players, arcBuffer = 0.525 and arc = (2π − 1.05) / 2 ≈ 2.617, so player 0
		// covers startAngle + 0.525 to + π and player 1 covers + 3.667 to + 2π, each arc after its
		// own 0.525 gap.
		float arcBuffer = 1.05f / players;
		float arc = (float) ((Math.PI * 2 - arcBuffer * players) / players);
		// Without a level spawn distance the inner radius is two thirds of the smaller of maxX and
		// maxY: maxX 30 and maxY 20 give 13.33. The outer radius 36.06 is the corner distance, so
		// the sectors reach every point of the arena.
		float inner = level.zoneMinSpawnFromCentreDist != null ? level.zoneMinSpawnFromCentreDist : Math.min(level.maxX, level.maxY) / 1.5f;
		float outer = (float) Math.hypot(level.maxX, level.maxY);

		// Six vertices, two triangles, per segment; with no players every array is empty and draw
		// renders nothing.
		vertexCount = players * SEGMENTS * 6;
		float[] vertices = new float[vertexCount * 2];
		float[] colors = new float[vertexCount * 4];
		int v = 0, c = 0;
		for (int i = 0; i < players; i++) {
			// Colours wrap around when there are more players than team colours; only the first
			// three components are read, and alpha is always ALPHA.
			float[] colour = MyRenderer.teamColours[i % MyRenderer.teamColours.length];
			float arcStart = startAngle + i * arc + (i + 1) * arcBuffer;
			for (int s = 0; s < SEGMENTS; s++) {
				double a0 = arcStart + arc * s / SEGMENTS;
				double a1 = arcStart + arc * (s + 1) / SEGMENTS;
				// The two triangles are inner a0, outer a0, outer a1 and inner a0, outer a1, inner
				// a1, each vertex an (x, y) pair.
				float[] quad = {
						(float) (inner * Math.sin(a0)), (float) (inner * Math.cos(a0)),
						(float) (outer * Math.sin(a0)), (float) (outer * Math.cos(a0)),
						(float) (outer * Math.sin(a1)), (float) (outer * Math.cos(a1)),
						(float) (inner * Math.sin(a0)), (float) (inner * Math.cos(a0)),
						(float) (outer * Math.sin(a1)), (float) (outer * Math.cos(a1)),
						(float) (inner * Math.sin(a1)), (float) (inner * Math.cos(a1)) };
				System.arraycopy(quad, 0, vertices, v, quad.length);
				v += quad.length;
				for (int k = 0; k < 6; k++) {
					colors[c++] = colour[0];
					colors[c++] = colour[1];
					colors[c++] = colour[2];
					colors[c++] = ALPHA;
				}
			}
		}
		vertexBuffer = toBuffer(vertices);
		colorBuffer = toBuffer(colors);

		program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
		mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
		mColorHandle = GLES20.glGetAttribLocation(program, "aColor");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		UtilsGL.checkGlError("glGetUniformLocation");
	}

	public void draw(float[] vpMatrix) {
		GLES20.glUseProgram(program);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, vpMatrix, 0);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(mColorHandle);
		GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);
		// Positions carry only x and y; GL fills the missing z and w of vPosition with 0 and 1, so
		// the zones lie in the z = 0 plane.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		// Disabled again so later draws with other programs do not pick up these arrays.
		GLES20.glDisableVertexAttribArray(mColorHandle);
		UtilsGL.checkGlError("TeamZones.draw");
	}

	private static FloatBuffer toBuffer(float[] values) {
		// Direct, native-ordered memory so GL can read it; the position is reset so
		// glVertexAttribPointer starts at the first float.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}
}
