/*
 * Draws a textured quad that fills an orthographic view, and prepares an offscreen framebuffer as
 * a render target. The constructor compiles a tinted texture shader, uploads the quad corners, and
 * loads a background texture and its coordinates. renderToTexture redirects drawing into
 * renderTex[0], with depthRb[0] as depth at a 400 by 240 viewport, and clears it. draw rebuilds
 * its matrices and draws the quad with the background texture. renderToTexture indexes fb, depthRb
 * and renderTex, so those arrays must hold generated GL object names before it is called.
 */
package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import fenvetix.postero.R;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;

public class GlowEffect {

	// GL
    IntBuffer texBuffer;
    int[] fb, depthRb, renderTex;
    private TouchUI _touchUI;
    private int _program;

    /*** vertex shader ***/
   	private int mColorHandle;

       /**
        * The tint uniform is copied into a varying and multiplied with the texture sample in the
        * fragment shader, so a white tint with alpha 1 leaves texels unchanged.
        */
       String vertexShaderCode = 
       		"uniform mat4 uMVPMatrix;" +
       		"attribute vec4 vPosition;" +
       		"uniform vec4 av_col;" +
       		"varying vec4 vv_col;" +
       		"attribute vec2 a_TexCoordinate;" +
       	    "varying vec2 v_TexCoordinate;" +
           "void main() {" +
           "  vv_col = av_col;" +
           "  v_TexCoordinate = a_TexCoordinate;" +
           "  gl_Position = uMVPMatrix * vPosition;" +
           "}";
           
       /*** fragment shader ***/
       String fragmentShaderCode =
    	"precision mediump float;" +
	    "uniform sampler2D u_Texture;" +
	    "varying vec2 v_TexCoordinate;" +
	    "varying vec4 vv_col;" +
           "void main() {" +
           "  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);" +
           "}";

    // surface size
    final float x = 6.375f;
    /**
     * Half-width and half-height of the quad; the orthographic projection in draw uses the same
     * bounds, so the quad fills the view exactly.
     */
    final float y = 3.71875f;
    final float z = 0.0f;
    private FloatBuffer _quadVertexBuffer;
    final float _quadv[] = { -x, -y, z,
					             x, -y, z,
					             x, y, z,
										-x, y, z };

    FloatBuffer textureBuffer; // buffer holding the texture coordinates
    /**
     * Per-corner u and v in the same order as _quadv: the left edge maps to u = 1 and the right
     * edge to u = 0, while the bottom edge maps to v = 1 and the top edge to v = 0.
     */
    private float texture[] = {
        1.0f, 1.0f,
        0.0f, 1.0f,
        0.0f, 0.0f,
        1.0f, 0.0f
    };

    // texture size
    int texW = 400;
    /**
     * Size of the offscreen viewport that renderToTexture sets.
     */
    int texH = 240;

    private int tempTextureTest;

   	private final float _alpha = 1.0f;

   	private final float color[] = { 1.0f, 1.0f, 1.0f, _alpha };

    private float[] _mvpMatrix = new float[16];

	private float[] _mProjMatrix = new float[16];
	
	private float[] _arena_VMatrix = new float[16];	

    public GlowEffect(TouchUI touchUI, Context context, OptionsDef optionsDef) {
    	_touchUI = touchUI;
        _program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
        mColorHandle = GLES20.glGetUniformLocation(_program, "av_col");

        ByteBuffer vbb = ByteBuffer.allocateDirect(_quadv.length * 4);
   	    vbb.order(ByteOrder.nativeOrder());
   	    _quadVertexBuffer = vbb.asFloatBuffer();
   	    _quadVertexBuffer.put(_quadv);
   	    _quadVertexBuffer.position(0);

        tempTextureTest= TextureUtils.loadTexture(context, R.drawable.background1, optionsDef.textureDetail);
        textureBuffer = TextureUtils.getTextureBuffer(texture);
    }

   /**
    * Leaves the framebuffer bound and the viewport at texW by texH, so later draw calls land in
    * renderTex[0] until another target is bound and the viewport is reset. The mvpMatrix argument
    * is not read. It throws when the attached texture and depth buffer do not form a complete
    * framebuffer.
    */
   public void renderToTexture(float[] mvpMatrix) throws Exception {
       // Set render size again
       GLES20.glViewport(0, 0, texW, texH);
       
       // bind frame buffer
    	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
       UtilsGL.checkGlError("glBindFramebuffer");

    	GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
    			GLES20.GL_TEXTURE_2D, renderTex[0], 0);
       UtilsGL.checkGlError("glFramebufferTexture2D");
    	GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
    			GLES20.GL_RENDERBUFFER, depthRb[0]);
       UtilsGL.checkGlError("glFramebufferRenderbuffer");

       int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
       if(status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
           throw new Exception("Frame buffer status not complete");
       }

       // Clear color and depth
       GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
       // Clears to opaque black and resets depth, so each pass starts from an empty target.
       GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
   }

    public void draw() throws Exception {
        // Handling orthographic projection
		Matrix.orthoM(_mProjMatrix, 0, -x, x, -y, y, 15.0f, 21.0f);

	    // Set view matrix
	    Matrix.setLookAtM(_arena_VMatrix, 0, 0.0f, 0.0f, 20.6f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

	    // Projection times view. The quad has no model transform, so its corners map straight to
	    // the view edges.
	    Matrix.multiplyMM(_mvpMatrix, 0, _mProjMatrix, 0, _arena_VMatrix, 0);

    	GLES20.glUseProgram(_program);

    	int ph = GLES20.glGetAttribLocation(_program, "vPosition");
        GLES20.glEnableVertexAttribArray(ph);
        UtilsGL.checkGlError("glEnableVertexAttribArray");

	    // activate texture 0
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    UtilsGL.checkGlError("glActiveTexture");

	    // bind the background texture
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempTextureTest);
	    UtilsGL.checkGlError("glBindTexture");

	    int textureUniformHandle = GLES20.glGetUniformLocation(_program, "u_Texture");
	    // The sampler reads texture unit 0, which was activated before the background texture was
	    // bound.
	    GLES20.glUniform1i(textureUniformHandle, 0);
	    UtilsGL.checkGlError("glUniform1i");

	    // enable texture coordinates
	    int mTextureCoordinateHandle = GLES20.glGetAttribLocation(_program, "a_TexCoordinate");
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

	    // A stride of 8 is two floats of 4 bytes per vertex.
	    GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
				    GLES20.GL_FLOAT, false, 8, textureBuffer);

        // provide the quad vertices to GL
		GLES20.glVertexAttribPointer(ph, 3, GLES20.GL_FLOAT, false, (3) * 4, _quadVertexBuffer);
        UtilsGL.checkGlError("glVertexAttribPointer");

        UtilsGL.checkGlError("glBindFramebuffer");

       	// Set the tint color
       	GLES20.glUniform4fv(mColorHandle, 1, color, 0);
   	   	UtilsGL.checkGlError("glUniform4fv");

   	   	// pass transform params to the vertex shader (uses the matrix)
   	   	int mvpMatrixHandle = GLES20.glGetUniformLocation(_program, "uMVPMatrix");
   	   	GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, _mvpMatrix, 0);
       	UtilsGL.checkGlError("glUniformMatrix4fv");

       	// Draw the quad
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, _quadv.length / 3);
        
        // cleanup but do not free/delete (we reuse these elements)
        GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(_program, "vPosition"));
	    GLES20.glDisableVertexAttribArray(GLES20.glGetAttribLocation(_program, "a_TexCoordinate"));
    }
}
