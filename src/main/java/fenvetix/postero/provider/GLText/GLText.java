/*
 * Renders text by sampling glyphs from one texture atlas. load measures each glyph with an Android
 * Paint, draws it into a fixed size cell of an alpha-only bitmap and uploads the bitmap. draw uses
 * the cell size, column count and advances that load recorded to place quads and pick texture
 * coordinates. Calls must come in order: the constructor and load once, then begin, any number of
 * draw calls and end for each batch, since draw relies on the program, colour, texture, matrix and
 * arrays that begin sets.
 */
package fenvetix.postero.provider.GLText;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.provider.UtilsGL;

/**
 * Draws text with a TTF font from the assets. load renders every Latin-1 glyph into one alpha
 * texture; each draw between begin and end then lays out one textured quad per character.
 * Text is placed by its bottom left corner, and sizes are font pixels times the scale.
 * Must be used on the GL thread.
 */
public class GLText {

	/**
	 * Glyphs run from space to the last Latin-1 char, 224 cells in all; any other char is drawn
	 * and measured as '?'.
	 */
	private static final char FIRST_CHAR = ' ';
	private static final char LAST_CHAR = '\u00ff';
	private static final char UNKNOWN_CHAR = '?';
	private static final int FLOATS_PER_CHAR = 6 * 5; // two triangles, xyz + uv per vertex

	private static final String VERTEX_SHADER =
			"uniform mat4 u_MVPMatrix;" +
			"attribute vec4 a_Position;" +
			"attribute vec2 a_TexCoordinate;" +
			"varying vec2 v_TexCoordinate;" +
			"void main() {" +
			"v_TexCoordinate = a_TexCoordinate;" +
			"gl_Position = u_MVPMatrix * a_Position;" +
			"}";

	/**
	 * The colour comes from the uniform and the texture supplies only coverage, which is
	 * multiplied into the alpha, so one atlas serves every colour.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;" +
			"uniform sampler2D u_Texture;" +
			"uniform vec4 u_Color;" +
			"varying vec2 v_TexCoordinate;" +
			"void main() {" +
			"gl_FragColor = vec4(u_Color.rgb, u_Color.a * texture2D(u_Texture, v_TexCoordinate).a);" +
			"}";

	private AssetManager _assets;
	private int _program, _mvpHandle, _colorHandle, _textureHandle, _positionHandle, _texCoordHandle;
	private int _textureId;

	/**
	 * Advance widths in font pixels, indexed by char − FIRST_CHAR; every entry is zero until load
	 * runs.
	 */
	private float[] _charWidths = new float[LAST_CHAR - FIRST_CHAR + 1];
	private float _fontHeight, _padX, _padY;
	/**
	 * The cell size in atlas pixels, including padding on both sides, and the number of cells that
	 * fit in one atlas row.
	 */
	private int _cellWidth, _cellHeight, _columns, _textureSize;
	private float _scale = 1f;

	private float[] _vpMatrix;
	private final float[] _modelMatrix = new float[16];
	private final float[] _mvpMatrix = new float[16];
	/**
	 * Grown to fit the longest text drawn so far and then reused; it never shrinks.
	 */
	private FloatBuffer _vertices;

	public GLText(AssetManager assets) {
		_assets = assets;
		_program = UtilsGL.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		_mvpHandle = GLES20.glGetUniformLocation(_program, "u_MVPMatrix");
		_colorHandle = GLES20.glGetUniformLocation(_program, "u_Color");
		_textureHandle = GLES20.glGetUniformLocation(_program, "u_Texture");
		_positionHandle = GLES20.glGetAttribLocation(_program, "a_Position");
		_texCoordHandle = GLES20.glGetAttribLocation(_program, "a_TexCoordinate");
	}

	/**
	 * Builds the glyph texture for the font asset at the given pixel size; padX and padY are
	 * the empty pixels kept around each glyph so neighbours do not bleed into it.
	 */
	public void load(String fontAsset, int size, int padX, int padY) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setColor(0xffffffff);
		paint.setTypeface(Typeface.createFromAsset(_assets, fontAsset));

		Paint.FontMetrics metrics = paint.getFontMetrics();
		// metrics.top is negative because it lies above the baseline, so this sums ascent and
		// descent: top −30 and bottom 8 give 38.
		_fontHeight = (float) Math.ceil(Math.abs(metrics.bottom) + Math.abs(metrics.top));
		_padX = padX;
		_padY = padY;

		float maxWidth = 0;
		char[] c = new char[1];
		float[] width = new float[1];
		for (int i = 0; i < _charWidths.length; i++) {
			c[0] = (char) (FIRST_CHAR + i);
			paint.getTextWidths(c, 0, 1, width);
			_charWidths[i] = width[0];
			maxWidth = Math.max(maxWidth, width[0]);
		}
		// Every cell is as wide as the widest glyph: maxWidth 20.3 with padX 2 gives 25, and a
		// font height of 38 with padY 2 gives a cell height of 42.
		_cellWidth = (int) Math.ceil(maxWidth) + 2 * padX;
		_cellHeight = (int) _fontHeight + 2 * padY;

		// the smallest power of two square that holds every cell
		_textureSize = 64;
		// With 25 × 42 cells, 64 holds 2 × 1, 128 holds 5 × 3, 256 holds 10 × 6 and 512 holds 20 ×
		// 12 = 240 ≥ 224, so the atlas is 512 wide with 20 columns.
		while ((_textureSize / _cellWidth) * (_textureSize / _cellHeight) < _charWidths.length)
			_textureSize *= 2;
		_columns = _textureSize / _cellWidth;

		Bitmap bitmap = Bitmap.createBitmap(_textureSize, _textureSize, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < _charWidths.length; i++) {
			c[0] = (char) (FIRST_CHAR + i);
			// Glyph i goes to column i % columns and row i / columns; the baseline sits padY − top
			// below the cell's top edge, so the glyph's top lands padY inside the cell.
			canvas.drawText(c, 0, 1, (i % _columns) * _cellWidth + padX,
					(i / _columns) * _cellHeight + padY - metrics.top, paint);
		}

		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		_textureId = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL has its own copy of the pixels by now, so the bitmap's memory can be freed.
		bitmap.recycle();
		UtilsGL.checkGlError("GLText.load");
	}

	public void setScale(float scale) {
		_scale = scale;
	}

	public float getCharWidth(char c) {
		return _charWidths[index(c)] * _scale;
	}

	public float getCharHeight() {
		return _fontHeight * _scale;
	}

	/**
	 * The width the text takes when drawn at the current scale.
	 */
	public float getLength(String text) {
		float length = 0;
		for (int i = 0; i < text.length(); i++)
			length += _charWidths[index(text.charAt(i))];
		// Sums advances only, the same amount draw moves its cursor by, so padding is not counted.
		return length * _scale;
	}

	/**
	 * Starts a batch of draws in one colour with the given view-projection matrix.
	 */
	public void begin(float red, float green, float blue, float alpha, float[] vpMatrix) {
		// Kept by reference, so draw uses whatever the array holds at the time it is called.
		_vpMatrix = vpMatrix;
		GLES20.glUseProgram(_program);
		GLES20.glUniform4f(_colorHandle, red, green, blue, alpha);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureId);
		// The sampler reads texture unit 0, where the atlas was just bound.
		GLES20.glUniform1i(_textureHandle, 0);
		GLES20.glEnableVertexAttribArray(_positionHandle);
		GLES20.glEnableVertexAttribArray(_texCoordHandle);
	}

	public void draw(String text, float x, float y) {
		draw(text, x, y, 0, 0, 0, 0);
	}

	/**
	 * Draws the text from (x, y, z), turned about its start point by the angles (z, then x,
	 * then y).
	 */
	public void draw(String text, float x, float y, float z, float angleDegX, float angleDegY, float angleDegZ) {
		int n = text.length();
		if (n == 0)
			return;
		// Four bytes per float; the buffer only grows when a longer text arrives.
		if (_vertices == null || _vertices.capacity() < n * FLOATS_PER_CHAR)
			_vertices = ByteBuffer.allocateDirect(n * FLOATS_PER_CHAR * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		((Buffer) _vertices).clear();

		float cellW = _cellWidth * _scale;
		float cellH = _cellHeight * _scale;
		float cellU = (float) _cellWidth / _textureSize;
		float cellV = (float) _cellHeight / _textureSize;
		// Quads span from −padY to fontHeight + padY (scaled), so the padding falls outside and
		// the glyph's line box starts at y = 0; each quad's left edge likewise starts padX before
		// the cursor.
		float bottom = -_padY * _scale;
		float top = bottom + cellH;
		float cursor = 0;
		for (int i = 0; i < n; i++) {
			int index = index(text.charAt(i));
			float left = cursor - _padX * _scale;
			float right = left + cellW;
			// For example, 'A' is index 33; with 20 columns its cell is in column 13, row 1.
			float u0 = (index % _columns) * cellU;
			float u1 = u0 + cellU;
			float v0 = (index / _columns) * cellV; // bitmap rows run top down
			float v1 = v0 + cellV;
			// Two triangles, bottom-left, bottom-right, top-right and bottom-left, top-right,
			// top-left, with five floats per vertex.
			putVertex(left, bottom, u0, v1);
			putVertex(right, bottom, u1, v1);
			putVertex(right, top, u1, v0);
			putVertex(left, bottom, u0, v1);
			putVertex(right, top, u1, v0);
			putVertex(left, top, u0, v0);
			// Advancing by the glyph's width rather than the cell's lets neighbouring cells
			// overlap in their empty padding.
			cursor += _charWidths[index] * _scale;
		}

		// The model matrix is translate · rotZ · rotX · rotY, so the text turns about its start
		// point and then moves to (x, y, z).
		Matrix.setIdentityM(_modelMatrix, 0);
		Matrix.translateM(_modelMatrix, 0, x, y, z);
		Matrix.rotateM(_modelMatrix, 0, angleDegZ, 0, 0, 1);
		Matrix.rotateM(_modelMatrix, 0, angleDegX, 1, 0, 0);
		Matrix.rotateM(_modelMatrix, 0, angleDegY, 0, 1, 0);
		Matrix.multiplyMM(_mvpMatrix, 0, _vpMatrix, 0, _modelMatrix, 0);
		GLES20.glUniformMatrix4fv(_mvpHandle, 1, false, _mvpMatrix, 0);

		((Buffer) _vertices).position(0);
		GLES20.glVertexAttribPointer(_positionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, _vertices);
		((Buffer) _vertices).position(3);
		GLES20.glVertexAttribPointer(_texCoordHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, _vertices);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, n * 6);
		UtilsGL.checkGlError("GLText.draw");
	}

	public void end() {
		// Undoes the enables from begin so later drawers do not read these arrays.
		GLES20.glDisableVertexAttribArray(_positionHandle);
		GLES20.glDisableVertexAttribArray(_texCoordHandle);
	}

	private void putVertex(float x, float y, float u, float v) {
		_vertices.put(x).put(y).put(0f).put(u).put(v);
	}

	private int index(char c) {
		// For example, 'A' gives 33, and any char past the Latin-1 range gives '?' − ' ' = 31.
		if (c < FIRST_CHAR || c > LAST_CHAR)
			c = UNKNOWN_CHAR;
		return c - FIRST_CHAR;
	}
}
