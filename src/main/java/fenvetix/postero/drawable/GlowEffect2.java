package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;

// Separable blur: the vertical pass renders into an offscreen texture, the horizontal pass draws it to the screen.
public class GlowEffect2 {
	/**
	 * Two framebuffers and two render textures, so each pass samples one texture while writing the
	 * other; a texture must not be sampled while it is attached as the target being drawn into.
	 */
	int[] fb, depthRb, renderTex;
    /**
     * Offscreen target size in texels. Texture-space blur offsets scale with it: an offset of
     * 0.005 is 3 texels across 600 and 2 texels across 400.
     */
    int texW = 600, texH = 400;
	IntBuffer texBuffer;
    private TouchUI _touchUI;
    private final float _alpha = 1.0f;
    int program, program_vertical,
	 mTextureDataHandle, mTextureDataHandle_vertical,
	 mPositionHandle, mPositionHandle_vertical,
	 mColorHandle, mColorHandle_vertical,
	 mMVPMatrixHandle, mMVPMatrixHandle_vertical,
	 mTextureUniformHandle, mTextureUniformHandle_vertical,
	 mTextureCoordinateHandle, mTextureCoordinateHandle_vertical;
    private final float[] color =  { 1f, 1f, 1f, _alpha };
    /**
     * Half-extents of the quad, matching the orthographic bounds in renderToTexture, so the quad
     * exactly fills the view. The width-to-height ratio is 6.375 / 3.71875 ≈ 1.714.
     */
    final float x = 6.375f;
	final float y = 3.71875f;
	final float z = 0.0f;
    FloatBuffer vertexBuffer, textureBuffer,
    	colorBuffer;
    float[] vertices;
	/**
	 * One (s,t) pair per quad corner, in the same counter-clockwise order as vertices.
	 */
	private float[] texture= { 0,0, 1,0, 1,1, 0,1 };
    int vertexShader,
    	fragmentShader;
    String vertexShaderCode = 
 	            // This matrix member variable provides a hook to manipulate
 	            // the coordinates of the objects that use this vertex shader
 	            "uniform mat4 uMVPMatrix;" +
 	            "attribute vec4 vPosition;" +
 	            "uniform vec4 av_col;" +
 	            "varying vec4 vv_col;" +
 	            "attribute vec2 a_TexCoordinate;" + // Per-vertex texture coordinate information we will pass in.
 	             "varying vec2 v_TexCoordinate;" +   
 	            "void main() {" +
 	            // the matrix must be included as a modifier of gl_Position
 	            // Note that the uMVPMatrix factor *must be first* in order
 	            // for the matrix multiplication product to be correct.
 	            "  vv_col = av_col;" +  
 	            "  v_TexCoordinate = a_TexCoordinate;" +
 	            "  gl_Position = uMVPMatrix * vPosition;" +
 	            "}",
 	            
 	            fragmentShaderCode =
 	 	            "precision mediump float;" +
 	 	            "uniform sampler2D u_Texture;" +
	 	            "varying vec2 v_TexCoordinate;" +   
	 	            "varying vec4 vv_col;" +     
	 	            "void main() {" +
	 	            "  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);" +
	 	            "}",
	 	            
	 	      
                   
	    HBlurVertexShader =
	            "uniform mat4 uMVPMatrix;"+
	            "attribute vec4 vPosition;"+
	            // Per-vertex texture coordinate information we will pass in.
	            "attribute vec2 a_TexCoordinate;"+
	            "varying vec2 v_TexCoordinate;"+ 
	            // This will be used to pass in the blurred texture coordinates at each pixel.
	           "varying vec2 v_blurTexCoords[14];"+
            
	           "void main(){"+
	             // The matrix must be included as a modifier of gl_Position.
	           "  gl_Position = uMVPMatrix * vPosition;"+
	                     
	           // Pass through the texture coordinate information.
	           "v_TexCoordinate = a_TexCoordinate;"+
                        
	           // In this shader we will be using the horizontal separable convolution method in order to create a blur effect.
	           // Here we are attempting to do a 15 point convolution, by sampling neighbouring pixels along the horizontal axis
	           // and then multiplying those by a calculated weight, which will then be added to the final texture color.
	           "v_blurTexCoords[ 0] = v_TexCoordinate + vec2(-0.028, 0.0);"+
	           "v_blurTexCoords[ 1] = v_TexCoordinate + vec2(-0.024, 0.0);"+
	           "v_blurTexCoords[ 2] = v_TexCoordinate + vec2(-0.020, 0.0);"+
	           "v_blurTexCoords[ 3] = v_TexCoordinate + vec2(-0.016, 0.0);"+
	           "v_blurTexCoords[ 4] = v_TexCoordinate + vec2(-0.012, 0.0);"+
	           "v_blurTexCoords[ 5] = v_TexCoordinate + vec2(-0.008, 0.0);"+
	           "v_blurTexCoords[ 6] = v_TexCoordinate + vec2(-0.004, 0.0);"+
	           "v_blurTexCoords[ 7] = v_TexCoordinate + vec2( 0.004, 0.0);"+
	           "v_blurTexCoords[ 8] = v_TexCoordinate + vec2( 0.008, 0.0);"+
	           "v_blurTexCoords[ 9] = v_TexCoordinate + vec2( 0.012, 0.0);"+
	           "v_blurTexCoords[10] = v_TexCoordinate + vec2( 0.016, 0.0);"+
	           "v_blurTexCoords[11] = v_TexCoordinate + vec2( 0.020, 0.0);"+
	           "v_blurTexCoords[12] = v_TexCoordinate + vec2( 0.024, 0.0);"+
	           "v_blurTexCoords[13] = v_TexCoordinate + vec2( 0.028, 0.0);"+           
	           "}",
     
	           BlurFragmentShader = 
	            "precision mediump float;"+
	            // This is the texture which contains our object.
	            "uniform sampler2D u_Texture;"+
	            // This is the texture coordinate information passed to us from the vertex shader.
	            "varying vec2 v_TexCoordinate;"+
	            // The blur texture coordinate information passed to us from the vertex shader.
	            "varying vec2 v_blurTexCoords[14];"+
	
	            "void main(){"+
	            "gl_FragColor = vec4(0.0);"+
	            // Here we will use all the calculated texture coordinate information around the current pixel offset to create the blur.
	            // We multiply these values by the gaussian blur weights as we add them to the final texture color.
			
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 0])*0.0044299121055113265;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 1])*0.00895781211794;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 2])*0.0215963866053;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 3])*0.0443683338718;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 4])*0.0776744219933;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 5])*0.115876621105;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 6])*0.147308056121;"+
			 "gl_FragColor += texture2D(u_Texture, v_TexCoordinate         )*0.159576912161;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 7])*0.147308056121;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 8])*0.115876621105;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[ 8])*0.0776744219933;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[10])*0.0443683338718;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[11])*0.0215963866053;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[12])*0.00895781211794;"+
			 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[13])*0.0044299121055113265;"+
		
	            "}";
	 /**
	  * Six horizontal sample coordinates at ±0.005, ±0.008 and ±0.011. Across 600 texels that is
	  * about ±3, ±4.8 and ±6.6 texels.
	  */
	 String HBlurVertexShaderLess =
		     "uniform mat4 uMVPMatrix;"+
		     "attribute vec4 vPosition;"+
		     // Per-vertex texture coordinate information we will pass in.
		     "attribute vec2 a_TexCoordinate;"+
		     "varying vec2 v_TexCoordinate;"+ 
		     // This will be used to pass in the blurred texture coordinates at each pixel.
		    "varying vec2 v_blurTexCoords[6];"+
		 
		    "void main(){"+
		      // The matrix must be included as a modifier of gl_Position.
		    "  gl_Position = uMVPMatrix * vPosition;"+
		          	          
		    // Pass through the texture coordinate information.
		    "v_TexCoordinate = a_TexCoordinate;"+
		             
		    // Horizontal neighbour sample coordinates.
		    "v_blurTexCoords[0] = v_TexCoordinate + vec2(-0.011, 0.0);"+
		      "v_blurTexCoords[1] = v_TexCoordinate + vec2(-0.008, 0.0);"+
		    "v_blurTexCoords[2] = v_TexCoordinate + vec2(-0.005, 0.0);"+
		    "v_blurTexCoords[3] = v_TexCoordinate + vec2( 0.005, 0.0);"+
		    "v_blurTexCoords[4] = v_TexCoordinate + vec2( 0.008, 0.0);"+
		    "v_blurTexCoords[5] = v_TexCoordinate + vec2( 0.011, 0.0);"+
		  
		    "}",
		 
		 BlurFragmentShaderLess = 
		     "precision mediump float;"+
		     // This is the texture which contains our object.
		     "uniform sampler2D u_Texture;"+
		     // This is the texture coordinate information passed to us from the vertex shader.
		     "varying vec2 v_TexCoordinate;"+
		     // The blur texture coordinate information passed to us from the vertex shader.
		     "varying vec2 v_blurTexCoords[6];"+
		
		     "void main(){"+
		     "gl_FragColor = vec4(0.0);"+
		     // Only the four inner sample coordinates are used, weighted 0.1 / 0.4 / 0.4 / 0.1.
		 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[1])*0.1;"+
		 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[2])*0.4;"+
		 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[3])*0.4;"+
		 "gl_FragColor += texture2D(u_Texture, v_blurTexCoords[4])*0.1;"+
		     
		     "}";
		 /**
		  * Vertical counterpart of HBlurVertexShaderLess. Across 400 texels the offsets are about
		  * ±2, ±3.2 and ±4.4 texels. It feeds BlurFragmentShaderLess, so the varying array must
		  * stay at length 6 to match.
		  */
		 String VBlurVertexShaderLess =
		 	     "uniform mat4 uMVPMatrix;"+
		 	     "attribute vec4 vPosition;"+
		 	     // Per-vertex texture coordinate information we will pass in.
		 	     "attribute vec2 a_TexCoordinate;"+
		 	     "varying vec2 v_TexCoordinate;"+ 
		 	     // This will be used to pass in the blurred texture coordinates at each pixel.
		 	     "varying vec2 v_blurTexCoords[6];"+
		 	    "void main(){"+
		 	    "gl_Position = uMVPMatrix * vPosition;"+
		 	    "v_TexCoordinate = a_TexCoordinate;"+
		 	    "v_blurTexCoords[0] = v_TexCoordinate + vec2(0.0, -0.011);"+
		 	    "v_blurTexCoords[1] = v_TexCoordinate + vec2(0.0, -0.008);"+
		 	    "v_blurTexCoords[2] = v_TexCoordinate + vec2(0.0, -0.005);"+
		 	    "v_blurTexCoords[3] = v_TexCoordinate + vec2(0.0,  0.005);"+
		 	    "v_blurTexCoords[4] = v_TexCoordinate + vec2(0.0,  0.008);"+
		 	    "v_blurTexCoords[5] = v_TexCoordinate + vec2(0.0,  0.011);"+
		 	    "}";
    /**
     * Vertical counterpart of HBlurVertexShader. Its 14-entry varying array must match
     * BlurFragmentShader's declaration.
     */
    String VBlurVertexShader =
            "uniform mat4 uMVPMatrix;"+
            "attribute vec4 vPosition;"+
            // Per-vertex texture coordinate information we will pass in.
            "attribute vec2 a_TexCoordinate;"+
            "varying vec2 v_TexCoordinate;"+ 
            // This will be used to pass in the blurred texture coordinates at each pixel.
           "varying vec2 v_blurTexCoords[14];"+
   		"void main(){"+
			"gl_Position = uMVPMatrix * vPosition;"+
			"v_TexCoordinate = a_TexCoordinate;"+
			"v_blurTexCoords[ 0] = v_TexCoordinate + vec2(0.0, -0.028);"+
			"v_blurTexCoords[ 1] = v_TexCoordinate + vec2(0.0, -0.024);"+
			"v_blurTexCoords[ 2] = v_TexCoordinate + vec2(0.0, -0.020);"+
			"v_blurTexCoords[ 3] = v_TexCoordinate + vec2(0.0, -0.016);"+
			"v_blurTexCoords[ 4] = v_TexCoordinate + vec2(0.0, -0.012);"+
			"v_blurTexCoords[ 5] = v_TexCoordinate + vec2(0.0, -0.008);"+
			"v_blurTexCoords[ 6] = v_TexCoordinate + vec2(0.0, -0.004);"+
			"v_blurTexCoords[ 7] = v_TexCoordinate + vec2(0.0,  0.004);"+
			"v_blurTexCoords[ 8] = v_TexCoordinate + vec2(0.0,  0.008);"+
			"v_blurTexCoords[ 9] = v_TexCoordinate + vec2(0.0,  0.012);"+
			"v_blurTexCoords[10] = v_TexCoordinate + vec2(0.0,  0.016);"+
			"v_blurTexCoords[11] = v_TexCoordinate + vec2(0.0,  0.020);"+
			"v_blurTexCoords[12] = v_TexCoordinate + vec2(0.0,  0.024);"+
			"v_blurTexCoords[13] = v_TexCoordinate + vec2(0.0,  0.028);"+
		"}";

    // 9-tap horizontal blur
    String fragmentShaderBlurHorizontal =
            "precision mediump float;"+
            "uniform sampler2D u_Texture;"+
            "varying vec2 v_TexCoordinate;"+
            "const float blurSize = 1.0/200.0;"+
            "void main(){"+
            "vec4 sum = vec4(0.0);"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x - 4.0*blurSize, v_TexCoordinate.y)) * 0.05;"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x - 3.0*blurSize, v_TexCoordinate.y)) * 0.09;"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x - 2.0*blurSize, v_TexCoordinate.y)) * 0.12;"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x - blurSize, v_TexCoordinate.y)) * 0.15;"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x, v_TexCoordinate.y)) * 0.16;"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x + blurSize, v_TexCoordinate.y)) * 0.15;"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x + 2.0*blurSize, v_TexCoordinate.y)) * 0.12;"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x + 3.0*blurSize, v_TexCoordinate.y)) * 0.09;"+
            "sum += texture2D(u_Texture, vec2(v_TexCoordinate.x + 4.0*blurSize, v_TexCoordinate.y)) * 0.05;"+
            "gl_FragColor = sum;"+
            "}",

            // 9-tap vertical blur
            fragmentShaderBlurVertical =
            "uniform sampler2D RTBlurH;"+
            "varying vec2 vTexCoord;"+
            "const float blurSize = 1.0/200.0;"+
            "void main(){"+
            "vec4 sum = vec4(0.0);"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y - 4.0*blurSize)) * 0.05;"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y - 3.0*blurSize)) * 0.09;"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y - 2.0*blurSize)) * 0.12;"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y - blurSize)) * 0.15;"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y)) * 0.16;"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y + blurSize)) * 0.15;"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y + 2.0*blurSize)) * 0.12;"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y + 3.0*blurSize)) * 0.09;"+
            "sum += texture2D(RTBlurH, vec2(vTexCoord.x, vTexCoord.y + 4.0*blurSize)) * 0.05;"+
            "gl_FragColor = sum;"+
            "}",

            // Gaussian blur along one axis chosen by Orientation (0 = horizontal), up to 10 taps
            framgmentShaderGlow =
            "\tprecision mediump float;"+
            "\t\t\tuniform vec2 TexelSize;"+
            "\t\t\tuniform sampler2D u_Texture;"+
            "\t\t\tuniform int Orientation;"+
            "\t\t\tuniform int BlurAmount;"+
            "\t\t\tuniform float BlurScale;"+
            "\t\t\tuniform float BlurStrength;"+
            "\t\t\tvarying vec2 v_TexCoordinate;"+
            "\t\t\tfloat Gaussian (float x, float deviation)"+
            "\t\t\t{"+
            "\t\t\t\treturn (1.0 / sqrt(2.0 * 3.141592 * deviation)) * exp(-((x * x) / (2.0 * deviation)));"+
            "\t\t\t\t}"+
            "\t\t\tvoid main ()"+
            "\t\t\t{"+
            "\t\t\t\tfloat halfBlur = float(BlurAmount) * 0.5;"+
            "\t\t\t\tvec4 colour = vec4(0.0);"+
            "\t\t\t\tvec4 texColour = vec4(0.0);"+
            "\t\t\t\tfloat deviation = halfBlur * 0.35;"+
            "\t\t\t\tdeviation *= deviation;"+
            "\t\t\t\tfloat strength = 1.0 - BlurStrength;"+
            "\t\t\t\tif ( Orientation == 0 )"+
            "\t\t\t\t{"+
            "\t\t\t\t\tfor (int i = 0; i < 10; ++i)"+
            "\t\t\t\t\t{"+
            "\t\t\t\t\t\tif ( i >= BlurAmount )"+
            "\t\t\t\t\t\t\tbreak;"+
            "\t\t\t\t\t\tfloat offset = float(i) - halfBlur;"+
            "\t\t\t\t\t\ttexColour = texture2D(u_Texture, v_TexCoordinate + vec2(offset * TexelSize.x * BlurScale, 0.0)) * Gaussian(offset * strength, deviation);"+
            "\t\t\t\t\t\tcolour += texColour;"+
            "\t\t\t\t\t}"+
            "\t\t\t\t}"+
            "\t\t\t\telse"+
            "\t\t\t\t{"+
            "\t\t\t\t\tfor (int i = 0; i < 10; ++i)"+
            "\t\t\t\t\t{"+
            "\t\t\t\t\t\tif ( i >= BlurAmount )"+
            "\t\t\t\t\t\t\tbreak;"+
            "\t\t\t\t\t\tfloat offset = float(i) - halfBlur;"+
            "\t\t\t\t\t\ttexColour = texture2D(u_Texture, v_TexCoordinate + vec2(0.0, offset * TexelSize.y * BlurScale)) * Gaussian(offset * strength, deviation);"+
            "\t\t\t\t\t\tcolour += texColour;"+
            "\t\t\t\t\t}"+
            "\t\t\t\t}"+
            "\t\t\t\tgl_FragColor = clamp(colour, 0.0, 1.0);"+
            "\t\t\t\tgl_FragColor.w = 1.0;"+
            "\t\t\t}";

    /**
     * Must run on the thread with a current GLES 2.0 context, since it compiles programs and
     * creates GL objects. Both programs share BlurFragmentShaderLess and differ only in the axis
     * of their vertex-shader offsets.
     */
    public GlowEffect2(TouchUI _touchUI, Context context) {
    	this._touchUI = _touchUI;
    	
        // The horizontal program draws the final result to the screen in draw().
        program = UtilsGL.createProgram(HBlurVertexShaderLess, BlurFragmentShaderLess);
        // The vertical program renders into the second offscreen target in renderToTexture().
        program_vertical = UtilsGL.createProgram(VBlurVertexShaderLess, BlurFragmentShaderLess);
         
        // get handle to the textures in shaders
        mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        // glGetAttribLocation and glGetUniformLocation return -1 for names the linked program does
        // not use. GL ignores uniform calls made with -1.
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
  
        mTextureUniformHandle_vertical= GLES20.glGetUniformLocation(program_vertical, "u_Texture");
        mTextureCoordinateHandle_vertical= GLES20.glGetAttribLocation(program_vertical, "a_TexCoordinate");
        
        // CCW 4 points polygon coordinates
	    vertices = new float[] { -x,-y,z, x,-y,z, x,y,z, -x,y,z };
	    // 4 bytes per float, so 12 floats need 48 bytes. A direct buffer in native order is
	    // required for glVertexAttribPointer to read the data.
	    ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
	    vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		// Built once and shared by both passes, because both draw the same quad.
		textureBuffer = TextureUtils.getTextureBuffer(texture);
     	
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        mPositionHandle_vertical = GLES20.glGetAttribLocation(program_vertical, "vPosition");
      
        mColorHandle= GLES20.glGetUniformLocation(program, "av_col");
        mColorHandle_vertical= GLES20.glGetUniformLocation(program_vertical, "av_col");
       
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        mMVPMatrixHandle_vertical = GLES20.glGetUniformLocation(program_vertical, "uMVPMatrix");

        // Reports only the most recent GL error, which covers all the location lookups above.
        UtilsGL.checkGlError("glGetUniformLocation");
       
		// Generates the names only; storage is allocated for both textures below. The framebuffers
		// get their attachments each frame in renderToTexture.
		fb=new int[2];
		//depth buffer
		depthRb = new int[1];   
		//render texture
		renderTex = new int[2];    
		  
		//create framebuffers, depth render buffer and render textures
		GLES20.glGenFramebuffers(2, fb, 0); 
		// A single depth buffer, attached only to fb[0].
		GLES20.glGenRenderbuffers(1, depthRb, 0); 
		// Both textures use identical parameters and size, so either can be sampled as the source
		// of the next pass.
		GLES20.glGenTextures(2, renderTex, 0); 

		// FIRST TARGET
		//GL_TEXTURE_2D
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTex[0]);   
		// GL_TEXTURE_WRAP_S, GL_TEXTURE_WRAP_T, need to be set to GL_CLAMP_TO_EDGE for non-power-of-two textures
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		// Clamping also stops blur taps that fall outside 0..1 from wrapping in pixels from the
		// opposite edge.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		//GL_TEXTURE_MAG_FILTER, GL_TEXTURE_MIN_FILTER
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Linear filtering is what makes fractional-texel offsets such as 4.8 texels blend between
		// neighbours.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		//Define a texture buffer
		int[] pixels = new int[texW * texH];
		// 600 × 400 = 240000 ints, or 960000 bytes. RGB 5_6_5 reads only 2 bytes per texel, so
		// only the first 480000 bytes are used. The buffer only has to be at least that large.
		texBuffer = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		// Create Empty Texture in memory
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texW, texH, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5 , texBuffer);
		
		// Allocate storage for the 16-bit depth render buffer.
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRb[0]);
		// Must have the same size as the colour texture, or the framebuffer can fail the
		// completeness check in renderToTexture.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, texW , texH );

		// SECOND TARGET
		//GL_TEXTURE_2D
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTex[1]);   
		// GL_TEXTURE_WRAP_S, GL_TEXTURE_WRAP_T, need to be set to GL_CLAMP_TO_EDGE for non-power-of-two textures
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		// Same wrap rule as the first target, for the same non-power-of-two size.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		//GL_TEXTURE_MAG_FILTER, GL_TEXTURE_MIN_FILTER
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Same linear filtering as the first target.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		//Define a texture buffer
		pixels = new int[texW * texH];
		// Same sizing as the first buffer: only the first 480000 bytes are read.
		texBuffer = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
		// Create Empty Texture in memory
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texW, texH, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5 , texBuffer);
		
    }        

      
    /**
     * Must run before draw(), because this method computes _mvpMatrix, which draw() also uses. It
     * leaves the viewport at texW × texH and fb[1] bound, so on-screen drawing needs the caller's
     * viewport restored.
     */
    public void renderToTexture(float[] m) throws Exception{
		// Matches the render-target size so the quad covers every texel of the texture.
		GLES20.glViewport(0, 0, texW, texH);
   	
		// FIRST TARGET: renderTex[0] with depth buffer
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
		// Binding here sets the target for all attachment, clear and status calls that follow,
		// until the next bind.
		UtilsGL.checkGlError("glBindFramebuffer");

		//Attach the texture to the FBO as its color attachment
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderTex[0], 0);
		UtilsGL.checkGlError("glFramebufferTexture2D");

		//Attach the depth render buffer to the FBO as its depth attachment
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthRb[0]);
		UtilsGL.checkGlError("glFramebufferRenderbuffer");

		//Does the GPU support current FBO configuration?
		int result = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// An incomplete framebuffer makes draws and clears fail. The Exception stops this frame
		// before anything is rendered into it.
		if (result != GLES20.GL_FRAMEBUFFER_COMPLETE){    
			throw new Exception("Frame buffer status not complete");
		}

		GLES20.glClearColor(.0f, .0f, .0f, 1.0f);          
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT); 

		// Near and far planes are 15.0 and 21.0. The eye sits at z = 20.6 and the quad at z = 0,
		// so the quad's distance of 20.6 falls inside that range. The ±x and ±y bounds make the
		// quad fill the viewport exactly.
		Matrix.orthoM(_mProjMatrix, 0, -x,x,-y, y, 0.1f + 14.9f, 0.1f + 20.9f);
		Matrix.setLookAtM(_arena_VMatrix, 0, 0.0f, 0.0f, 20.6f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
     
       	// Projection times view, in that order, which matches uMVPMatrix * vPosition in the
       	// shaders.
       	Matrix.multiplyMM(_mvpMatrix, 0, _mProjMatrix , 0,  _arena_VMatrix , 0);
		
		// second pass
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[1]);
		UtilsGL.checkGlError("glBindFramebuffer");

		//Attach the texture to the FBO as its color attachment
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, renderTex[1], 0);
		UtilsGL.checkGlError("glFramebufferTexture2D");
		
   	    // The vertical program writes into renderTex[1] and reads renderTex[0] through texture
   	    // unit 0.
   	    GLES20.glUseProgram(program_vertical);
    	GLES20.glEnableVertexAttribArray(mPositionHandle_vertical);
   	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTex[0]);  // second pass samples the first target
		GLES20.glUniform1i(mTextureUniformHandle_vertical, 0);
		UtilsGL.checkGlError("glUniform1i");
		
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle_vertical);
		// Stride 8 = 2 floats × 4 bytes per texture coordinate.
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle_vertical, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
		UtilsGL.checkGlError("glVertexAttribPointer");

        
    	// Prepare the quad coordinate data
     	GLES20.glEnableVertexAttribArray(mPositionHandle_vertical);
    	// Stride 12 = 3 floats × 4 bytes per vertex position.
    	GLES20.glVertexAttribPointer(mPositionHandle_vertical, 3,GLES20.GL_FLOAT, false,12, vertexBuffer);
    	UtilsGL.checkGlError("glVertexAttribPointer");

    	// Apply the color and the projection and view transformation
    	GLES20.glUniform4fv(mColorHandle_vertical, 1, color, 0);
    	UtilsGL.checkGlError("glUniform4fv");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle_vertical, 1, false, _mvpMatrix, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");
        
		// Clear the render area to opaque black so we won't get any random pixels from wherever else we've been drawing.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// The clear happens after the uniforms are set but before the draw. Clear state is
		// independent of the program, so this order is fine as long as the clear precedes
		// glDrawArrays.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT |  GLES20.GL_DEPTH_BUFFER_BIT);
	
	    // Draw the quad
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length/3);

    	// Disable vertex array
    	GLES20.glDisableVertexAttribArray(mPositionHandle_vertical);
    	// Leaving these arrays enabled would make later draws with other programs read stale
    	// pointers.
    	GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle_vertical);

    }
	
    private float[] _mvpMatrix = new float[16];
    private float[] _mProjMatrix = new float[16];
    private float[] _arena_VMatrix = new float[16];
	/**
	 * Draws renderTex[1] to the default framebuffer with the horizontal program, completing the
	 * separable blur. It relies on _mvpMatrix having been set by renderToTexture.
	 */
	public void draw() {
     	// Framebuffer 0 is the window surface. This also unbinds fb[1], so renderTex[1] can be
     	// sampled without being the target being drawn into.
     	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
   	    GLES20.glUseProgram(program);
    	GLES20.glEnableVertexAttribArray(mPositionHandle);
   	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderTex[1]);  // sample the second target
		GLES20.glUniform1i(mTextureUniformHandle, 0);
		UtilsGL.checkGlError("glUniform1i");
		
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
		UtilsGL.checkGlError("glVertexAttribPointer");

        
    	// Prepare the quad coordinate data
     	GLES20.glEnableVertexAttribArray(mPositionHandle);
    	GLES20.glVertexAttribPointer(mPositionHandle, 3,GLES20.GL_FLOAT, false,12, vertexBuffer);
    	UtilsGL.checkGlError("glVertexAttribPointer");

    	// Apply the color and the projection and view transformation
    	GLES20.glUniform4fv(mColorHandle, 1, color, 0);
    	UtilsGL.checkGlError("glUniform4fv");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, _mvpMatrix, 0);
        UtilsGL.checkGlError("glUniformMatrix4fv");
    	
	    // Draw the quad
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length/3);

    	// Disable vertex array
    	GLES20.glDisableVertexAttribArray(mPositionHandle);
    	// Restores attribute state for whatever draws after this.
    	GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	}
}
