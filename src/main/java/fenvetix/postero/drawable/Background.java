package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.R;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;

public class Background {

	/**
	 * White with full alpha, so the shader shows the texture colour unchanged.
	 */
	private final float[] color = new float[] {
		1.0f,					// r
		1.0f,					// g
		1.0f,					// b
		1.0f					// a
	};

	private final float _alpha = 1.0f;
	
	float[] vertices;
	private float[] texture;

	FloatBuffer vertexBuffer;
	FloatBuffer textureBuffer;
	FloatBuffer colorBuffer;

	int program;
	int vertexShader;
	int fragmentShader;

	int mPositionHandle;
	int mColorHandle;
	int mTextureUniformHandle;
	int mTextureCoordinateHandle;
	int mTextureDataHandle;
	int mMVPMatrixHandle;

	String vertexShaderCode;
	String fragmentShaderCode;

	private float[] mvpMatrix = new float[16];
	private float[] mProjMatrix = new float[16];
	private float[] arena_VMatrix = new float[16];

	public Background (Context context, float width, float height, int bg, OptionsDef def) {
		
		vertexShaderCode =
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"uniform vec4 av_col;" +
			"varying vec4 vv_col;" +				// This will be passed into the fragment shader.
			"attribute vec2 a_TexCoordinate;" + // Per-vertex texture coordinate information we will pass in.
			"varying vec2 v_TexCoordinate;" + 	// This will be passed into the fragment shader.
		    
		    "void main() {" +

			"  vv_col = av_col;" +
		    "  v_TexCoordinate = a_TexCoordinate;" +
	    	"  gl_Position = uMVPMatrix * vPosition;" +
		    "}";
		    
		// Colour comes from a uniform passed through the vertex shader, so it is the same for the
		// whole quad.
		fragmentShaderCode =
		    "precision mediump float;" +       									// Set the default precision to medium.
	        "uniform sampler2D u_Texture;" +    									// The input texture.
	        "varying vec2 v_TexCoordinate;" +   									// Interpolated texture coordinate per fragment.
			"varying vec4 vv_col;"	+												// Color
	        "void main() {" +                                             			// The entry point for our fragment shader.
	        "  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);" + 	// Modulate the texture by the color.
	        "}";
		
		program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
		mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

		// additional padding for the background in the x direction
		float wPad = 1.0f;

		if (bg == R.drawable.background1) {
			// Float.parseFloat throws if the resource string is not a number.
			wPad = Float.parseFloat(context.getString(R.string.background1_width_padding));
		} else if (bg == R.drawable.background2) {
			wPad = Float.parseFloat(context.getString(R.string.background2_width_padding));
		} else if (bg == R.drawable.background3) {
			wPad = Float.parseFloat(context.getString(R.string.background3_width_padding));
		} else if (bg == R.drawable.background4) {
			wPad = Float.parseFloat(context.getString(R.string.background4_width_padding));
		} else if (bg == R.drawable.background5) {
			wPad = Float.parseFloat(context.getString(R.string.background5_width_padding));
		}

		// Four corners, three floats each, counter-clockwise from bottom left, drawn as a triangle
		// fan.
		vertices = new float[12];

		vertices[0] = -width/2*wPad;
		vertices[1] = -height/2;
		vertices[2] = 0.0f;
		vertices[3] = +width/2*wPad;
		vertices[4] = -height/2;
		vertices[5] = 0.0f;
		vertices[6] = +width/2*wPad;
		vertices[7] = +height/2;
		vertices[8] = 0.0f;
		vertices[9] = -width/2*wPad;
		vertices[10]= +height/2;
		vertices[11]= 0.0f;

	    // initialize vertex byte buffer for shape coordinates
	    ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
	    bb.order(ByteOrder.nativeOrder());

	    vertexBuffer = bb.asFloatBuffer();
	    vertexBuffer.put(vertices);
	    vertexBuffer.position(0);

	    // Texture coordinates line up with the vertex order, so U is mirrored: the bottom-left
	    // vertex samples U=1.
	    texture = new float[] {
			1.0f, 1.0f,
			0.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f
		};

	    textureBuffer = TextureUtils.getTextureBuffer(texture);
	    mTextureDataHandle = TextureUtils.loadTexture(context, bg, def.textureDetail);

	    mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
	    mColorHandle = GLES20.glGetUniformLocation(program, "av_col");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

	    UtilsGL.checkGlError("glGetUniformLocation");
	}

	/**
	 * @param smoothedPosX smoothed ship x position in arena coordinates
	 * @param smoothedPosY smoothed ship y position in arena coordinates
	 */
	public void draw(float width, float height, float smoothedPosX, float smoothedPosY, float scale) {
		// Set the projection and camera position (View matrix)
		Matrix.orthoM(mProjMatrix, 0, -width*scale/2, width*scale/2, -height*scale/2, height*scale/2, 16.0f-1.0f, 16.0f+5.0f);
		Matrix.setLookAtM(arena_VMatrix, 0, 0, 0, 16.0f+4.6f, 0, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

		// offset background by the scaled ship position
		Matrix.translateM(arena_VMatrix, 0, (1.0f-scale)*smoothedPosX, (1.0f-scale)*smoothedPosY, 0.0f);

		// Calculate the projection and view transformation
		Matrix.multiplyMM(mvpMatrix, 0, mProjMatrix, 0, arena_VMatrix, 0);

		GLES20.glUseProgram(program);
		UtilsGL.checkGlError("glUseProgram");

		GLES20.glEnableVertexAttribArray(mPositionHandle);

		UtilsGL.checkGlError("glEnableVertexAttribArray");

		// Set the active texture unit to texture unit 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		UtilsGL.checkGlError("glActiveTexture");

		// Bind the texture to this unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
		UtilsGL.checkGlError("glBindTexture");

		// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		GLES20.glUniform1i(mTextureUniformHandle, 0);
		UtilsGL.checkGlError("glUniform1i");

		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		// Stride 8 means two floats per vertex; the position stride 12 below means three.
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
		UtilsGL.checkGlError("glVertexAttribPointer");

		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

		UtilsGL.checkGlError("glVertexAttribPointer");

		GLES20.glUniform4fv(mColorHandle, 1, color, 0);
		UtilsGL.checkGlError("glUniform4fv");

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		UtilsGL.checkGlError("glUniformMatrix4fv");

		// The vertex count is 12 / 3 = 4.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length / 3);
		UtilsGL.checkGlError("glDrawArrays");

		GLES20.glDisableVertexAttribArray(mPositionHandle);
		UtilsGL.checkGlError("glDisableVertexAttribArray");

		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		UtilsGL.checkGlError("glDisableVertexAttribArray");
	}

	/**
	 * Draws with a matrix from the caller, without any parallax offset.
	 */
	public void draw(float[] mvp) {
		GLES20.glUseProgram(program);

		GLES20.glEnableVertexAttribArray(mPositionHandle);

		// Set the active texture unit to texture unit 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Bind the texture to this unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);

		// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		GLES20.glUniform1i(mTextureUniformHandle, 0);

		UtilsGL.checkGlError("glUniform1i");

		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);

		UtilsGL.checkGlError("glVertexAttribPointer");

		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

		UtilsGL.checkGlError("glVertexAttribPointer");

		GLES20.glUniform4fv(mColorHandle, 1, color, 0);
		UtilsGL.checkGlError("glUniform4fv");

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvp, 0);
		UtilsGL.checkGlError("glUniformMatrix4fv");

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length / 3);
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}
}
