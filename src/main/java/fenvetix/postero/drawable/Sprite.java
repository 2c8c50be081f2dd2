/*
 * Draws one textured, tinted quad with OpenGL ES 2.0. The constructor builds the quad's vertex,
 * index and texture-coordinate buffers centred on the origin, compiles the shader pair and caches
 * its attribute and uniform locations, so it must run where a GL context is current. The setters
 * only store state (position, colour, scale, custom rotation and translation, texture rotation).
 * draw() reads that state each frame to build a model matrix and a texture-coordinate matrix,
 * combines them with the caller's matrix and issues a triangle-fan draw. drawElements instead
 * issues an indexed draw through the GL10 interface.
 */
package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class Sprite {

	/**
	 * _scale starts at 1, so draw skips scaling until setScale stores another value.
	 */
	private float _width, _height, _scale=1;

	/**
	 * setPosition mutates this same Vector3D through change, so the object passed to the
	 * constructor sees every later move.
	 */
	Vector3D _position;
	private Vector3D _velocity;
	/**
	 * RGBA tint uploaded as vColor and multiplied with the sampled texel; alpha comes from the
	 * constructor or setAlpha.
	 */
	protected float[] color = {1.0f, 1.0f, 1.0f, 1.0f};

	/**
	 * Once setRotation or setTranslation sets these flags, nothing in this class clears them, so
	 * the custom transform applies on every later draw.
	 */
	private boolean c_customRot=false;
	protected float c_customRotAngle;
	private float c_customRotX, c_customRotY, c_customRotZ;

	private boolean c_customTrans=false;
	private float c_customTransX, c_customTransY, c_customTransZ;

    private float _textureRotate = 0.0f;

    private float[] vertices;
    /**
     * Two triangles, 0-1-2 and 0-2-3, cover the quad; only drawElements uses them, while draw uses
     * a fan over the same four vertices.
     */
    private short[] indices = new short[]{0, 1, 2, 0, 2, 3};

    private final float[] mMVPMatrix = new float[16];
    private final float[] mTranslationMatrix = new float[16];
    private final float[] mTexTransformMatrix = new float[16];

	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private FloatBuffer textureBuffer;

    String vertexShaderCode =
        "uniform mat4 uMVPMatrix;" +
        "attribute vec4 vPosition;" +
        "attribute vec2 a_TexCoordinate;" +
        "varying vec2 v_TexCoordinate;" +
        "void main() {" +
        "  v_TexCoordinate = a_TexCoordinate;" +
        "  gl_Position = uMVPMatrix * vPosition;" +
        "}";

    int mTextureDataHandle;
    int mTextureUniformHandle;
    int mTextureCoordinateHandle;
    int mTextureTransform;
    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;

    int vertexShader;
    int fragmentShader;
    int program;

    String fragmentShaderCode =
        "precision mediump float;" +
        "uniform vec4 vColor;" +
        "uniform sampler2D u_Texture;" +
        "varying vec2 v_TexCoordinate;" +
        "uniform mat4 texTransform;" +
        "void main() {" +
        "  vec2 uv = (texTransform * vec4(v_TexCoordinate, 0.0, 1.0)).xy; " +
        "  gl_FragColor = vColor * texture2D(u_Texture, uv);" +
        "}";

    /**
     * One uv pair per vertex, in vertex order: bottom-left gets (1,1), bottom-right (0,1),
     * top-right (0,0) and top-left (1,0).
     */
    private float[] texture = {
            1.0F, 1.0F,
            0.0F, 1.0F,
            0.0F, 0.0F,
            1.0F, 0.0F};

    private float _rotationAngle = 0;

   	/**
   	 * The array needs eight floats, because draw reads two floats for each of the four vertices.
   	 */
   	public void setTextureCoords(float[] texture) {
        this.texture = texture;
        textureBuffer = TextureUtils.getTextureBuffer(texture);
   	}

	public Sprite(Vector3D position, Vector3D velocity, float width, float height, float alpha, int textureId){
		this._position = position;
		this._velocity = velocity;
        this.color[3] = alpha;
		this._width = width;
		this._height = height;

        // The quad is centred on the origin at z 0; for example, width 2 and height 1 give x from
        // -1 to 1 and y from -0.5 to 0.5.
        vertices = new float[] { -width/2, -height/2, 0.0f,
						width/2, -height/2, 0.0f,
						width/2, height/2, 0.0f,
						-width/2, height/2, 0.0f };

		// Four bytes per float in a direct buffer with native byte order, the form
		// glVertexAttribPointer reads from client memory.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
	   	vertexBuffer = byteBuffer.asFloatBuffer();
	   	vertexBuffer.put(vertices);
	   	vertexBuffer.position(0);

		// Two bytes per short index.
		ByteBuffer byteBufferIndicies = ByteBuffer.allocateDirect(indices.length * 2);
		byteBufferIndicies.order(ByteOrder.nativeOrder());
	   	indexBuffer = byteBufferIndicies.asShortBuffer();
	   	indexBuffer.put(indices);
	   	indexBuffer.position(0);

        textureBuffer = TextureUtils.getTextureBuffer(texture);

        mTextureDataHandle = textureId;

        // Building the program here is why the constructor needs a current GL context.
        program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);

        mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        mTextureTransform = GLES20.glGetUniformLocation(program, "texTransform");

        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mColorHandle = GLES20.glGetUniformLocation(program, "vColor");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

        UtilsGL.checkGlError("glGetUniformLocation");
	}

    public Sprite(Context context, Vector3D position, Vector3D velocity, float width, float height, float alpha, int resourceId,
                  OptionsDef options) {
        // Loads the resource as a texture at the detail level in options, then delegates to the
        // main constructor with the resulting id.
        this(position, velocity, width, height, alpha, TextureUtils.loadTexture(context, resourceId, options.textureDetail));
    }

	public float getAngle(){
		return _rotationAngle;
	}
	
	public void setAngle(float angle){
		this._rotationAngle = angle;
	}
	
	public Vector3D getPosition() {
		return _position;
	}
	
	public void setPosition(float x, float y, float z) {
		this._position.change(x, y, z);
	}
	
	public Vector3D getVelocity(){
		return _velocity;
	}
	
	public void setVelocity(float x, float y, float z) {
		this._velocity.change(x, y, z);
	}
	
	public void setAlpha(float alpha) {
		this.color[3] = alpha;			
	}
	
	public void setColor(float r, float g, float b) {
		this.color[0] = r;
		this.color[1] = g;
		this.color[2] = b;
	}

	public float[] getColor() {
		return color;
	}

	public void setScale(float scale) {
		this._scale = scale;
	}

	public void setRotation(float angle, float x, float y, float z) {
		c_customRot = true;
		c_customRotAngle = angle;
		c_customRotX = x;
		c_customRotY = y;
		c_customRotZ = z;
	}

	public void setTranslation(float x, float y, float z) {
		c_customTrans = true;
		c_customTransX = x;
		c_customTransY = y;
		c_customTransZ = z;
	}

    public void setTextureRotation(float degrees){
        _textureRotate = degrees;
    }

	public float getWidth() {
		return this._width;
	}
	
	public float getHeight() {
		return this._height;
	}
	
	public void draw(float[] mVMatrix) {

        // Set up the model matrix
        Matrix.setIdentityM(mTranslationMatrix, 0);
        // Each Matrix call multiplies on the right, so a vertex is scaled first, then rotated,
        // then shifted by the custom translation, then by _position; rotation and scale therefore
        // act about the quad's centre.
        Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, _position.z);
        if (c_customTrans) {
            Matrix.translateM(mTranslationMatrix, 0, c_customTransX, c_customTransY, c_customTransZ);
        }
        if (c_customRot) {
            Matrix.rotateM(mTranslationMatrix, 0, c_customRotAngle, c_customRotX, c_customRotY, c_customRotZ);
        }
        if (_scale != 1) {
            Matrix.scaleM(mTranslationMatrix, 0, _scale, _scale, _scale);
        }

        // Rotate the texture coordinates around their center
        Matrix.setIdentityM(mTexTransformMatrix, 0);
        // Rotates uv about the texture centre (0.5, 0.5); with 180 degrees, (1,1) moves to
        // (0.5,0.5), rotates to (-0.5,-0.5), and shifts back to (0,0).
        if (_textureRotate != 0) {
            Matrix.translateM(mTexTransformMatrix, 0, .5f, .5f, 0);
            Matrix.rotateM(mTexTransformMatrix, 0, _textureRotate,
                    0, 0, 1);
            Matrix.translateM(mTexTransformMatrix, 0, -.5f, -.5f, 0);
        }

        // This multiplies the view matrix by the model matrix, and
        // stores the result in the MVP matrix.
        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mTranslationMatrix, 0);

        // Add program to OpenGL ES environment
        GLES20.glUseProgram(program);
        UtilsGL.checkGlError("glUseProgram");

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        UtilsGL.checkGlError("glActiveTexture");

        // Bind the texture to this unit.
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTextureDataHandle);
        UtilsGL.checkGlError("glBindTexture");

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mTextureUniformHandle, 0);
        UtilsGL.checkGlError("glUniform1i");

        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // The stride of 8 bytes is two floats per vertex, matching the packed uv array.
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 4 * 2, textureBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 4 * 3, vertexBuffer);

        // Set color for drawing the triangle
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");

        // Pass in texture transformation.
        GLES20.glUniformMatrix4fv(mTextureTransform, 1, false, mTexTransformMatrix, 0);
        UtilsGL.checkGlError("glUniformMatrix3fv");

        // Draw the square
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length / 3);
        UtilsGL.checkGlError("glDrawArrays");

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
    }

    /**
     * Issues only the indexed draw; vertex and texture pointers must already be set by the caller,
     * for which getVertexBuffer and getTextureBuffer expose the buffers.
     */
    public void drawElements(GL10 gl) {
        // Draw the triangles
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}

	/**
	 * Returns the live buffer whose position the constructor reset to 0.
	 */
	public FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}
	
	public FloatBuffer getTextureBuffer() {
		return textureBuffer;
	}
	
}
