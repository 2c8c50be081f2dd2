package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.R;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;

/**
 * Draws a textured quad of the given width and height centred on the origin in the z = 0 plane,
 * tinted by a constant colour through the shaders below.
 */
public class Bounds {
	
	// Shader Code
	String vertexShaderCode =
	        // This matrix member variable provides a hook to manipulate
	        // the coordinates of the objects that use this vertex shader
	        "uniform mat4 uMVPMatrix;"
	        + "attribute vec4 vPosition;"
	        + "uniform vec4 av_col;"
	        + "varying vec4 vv_col;"
	        + "attribute vec2 a_TexCoordinate;"
            + "varying vec2 v_TexCoordinate;"
	        + "void main() {"
		    + "  vv_col = av_col;"
		    + "  v_TexCoordinate = a_TexCoordinate;"
	        + "  gl_Position = uMVPMatrix * vPosition;"
	        + "}";
    
	/**
	 * Each fragment's colour is the uniform tint times the texture sample, so a fully opaque white
	 * texel shows the tint unchanged.
	 */
	String fragmentShaderCode =
	        "precision mediump float;"
	        + "uniform sampler2D u_Texture;"
	        + "varying vec2 v_TexCoordinate;"
	        + "varying vec4 vv_col;"
	        + "void main() {"
	        + "  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);"
	        + "}";
    
    // Program
	int program;

	// uniform handles
	int mPositionHandle;
	int mColorHandle;
	int mMVPMatrixHandle;
	 
	// Mesh
	float vertices[];
	FloatBuffer vertexBuffer;
	
	// Set color with red, green, blue and alpha (opacity) values
	private final float color[] = { 1.0f, 0.1f, 0.1f, 1.0f };
	
    // Set the alpha value for the path
    private final float _alpha = 1.0f;

    // Texture
    int vertexShader, fragmentShader;
    int mTextureUniformHandle;
    int mTextureCoordinateHandle;
    FloatBuffer textureBuffer;
    int mTextureDataHandle;
	FloatBuffer colorBuffer;
    /**
     * Four u,v pairs, one per vertex, in the same order as the corners built in the constructor;
     * changing the corner order without changing this flips or rotates the image.
     */
    private float texture[] = {1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

	/**
	 * Needs a current GL context, because it compiles the shader program and loads the texture.
	 */
	public Bounds(Context theContext, float width, float height, OptionsDef op) {
		// initialize vertex Buffer for the quad
		float Verts[] =
		{
		-width / 2, -height / 2, 0.0f, // bottom left
		width / 2, -height / 2, 0.0f, // bottom right
		width / 2, height / 2, 0.0f, // top right
		-width / 2, height / 2, 0.0f // top left
		};

		// Twelve floats, three per corner; draw() derives the vertex count from this length,
		// giving 12 / 3 = 4.
		vertices = Verts;
		ByteBuffer bb = ByteBuffer.allocateDirect(
	            // (number of coordinate values * 4 bytes per float)
				vertices.length * 4);
		// The buffer is handed straight to GL, so it must be direct and in native byte order.
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(vertices);
		// GL reads from the buffer's current position, so it must be rewound after the put.
		vertexBuffer.position(0);
		
		// Texture
    	textureBuffer = TextureUtils.getTextureBuffer(texture);
    	
        program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
        mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

    	// The texture is loaded once here and bound again on every draw.
    	mTextureDataHandle = TextureUtils.loadTexture(theContext, R.drawable.bounds, op.textureDetail);

        // get shader variable handles
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mColorHandle = GLES20.glGetUniformLocation(program, "av_col");        
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
	}

	/**
	 * Encapsulates the OpenGL ES instructions for drawing this shape.
	 * 
	 * @param mvpMatrix - The Model View Projection matrix in which to draw this shape.
	 */
	public void draw(float[] mvpMatrix) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(program);
        
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mTextureUniformHandle, 0);
        // The sampler uniform holds the texture unit index, 0, not the texture handle.
        UtilsGL.checkGlError("glUniform1i");

        //Enable texture
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // Stride 2 * 4 = 8 bytes, which is two tightly packed floats per vertex.
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");
        
        // Positions are three floats per vertex, so the stride is 3 * 4 = 12 bytes.
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(
        		mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                3 * 4, vertexBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");
             
        // Set color for drawing the shape
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);
        UtilsGL.checkGlError("glUniform4fv");
         
        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");
        
        // Draw shape
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length / 3);
        
        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(mPositionHandle);
   	    // Both arrays are disabled after the draw so that other programs using the same attribute
   	    // indices do not read these buffers.
   	    GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}

}
