/*
 * Builds a field of randomly placed, randomly sized, textured square sprites and draws them all
 * with one indexed OpenGL ES 2.0 call. The constructor generates all geometry once into direct
 * native-order buffers. It then compiles one of two shader programs, depending on whether
 * per-vertex random colours are wanted, and looks up the attribute and uniform handles that draw
 * later feeds. updateAsFlares recomputes, for each sprite, whether the line from the eye to its
 * centre crosses any planet or ship, and writes per-vertex hidden flags that the colour shader
 * uses to push the sprite off screen. setAlpha sets the alpha uniform used at the next draw.
 */
package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import fenvetix.postero.provider.Camera2;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.StarFieldDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class SpriteField {

	/**
	 * Twelve floats per sprite: four corners of x, y, z in the order bottom-left, bottom-right,
	 * top-right, top-left, read by draw with a 12-byte stride.
	 */
	private FloatBuffer vertexBuffer;
	/**
	 * Two texture coordinates per corner, in the same corner order as vertexBuffer.
	 */
	private FloatBuffer textureBuffer;
	
	/**
	 * Four RGBA floats per corner, filled only when random colour is on and empty otherwise.
	 */
	private FloatBuffer colourBuffer;
	
	/**
	 * Six indices per sprite, forming two triangles over that sprite's four corners.
	 */
	private ShortBuffer indexBuffer;
	
	float[] vertices;
	float[] colours;
	/**
	 * Fixed white RGBA, sent as the vColor uniform when random colour is off.
	 */
	float[] color;
	
	float[] texture;
	
	float[] myTest;
	private FloatBuffer myAttribBuffer;
	
	short[] indices;
	private ArrayList<Sprite> stars;
	
	
	/**
	 * Set once in the constructor; it picks the shader pair and decides whether vColor is used as
	 * an attribute or as a uniform.
	 */
	private boolean _randomColour;
	
	private int _textureResource2by2;
	
	int program;
	
	
	/**
	 * Four entries per sprite so that they line up one to one with the corners; they start at
	 * zero, so every sprite is shown until updateAsFlares runs.
	 */
	private float[] flaresHidden;
	/**
	 * Direct native-order copy of flaresHidden that GL reads as the vHidden attribute.
	 */
	private FloatBuffer flaresHiddenBuffer;
	ByteBuffer flaresHiddenBytes;
    
	
    /**
     * Plain shader pair: positions are transformed by uMVPMatrix, and the fragment shader
     * multiplies the texture sample by the vColor uniform with its alpha replaced by the alpha
     * uniform.
     */
    String vertexShaderCode = 
    		"uniform mat4 uMVPMatrix;" +  
    		"attribute vec4 vPosition;" +  
    		"attribute float vMyAttrib;" +
    		
    		
    		"attribute vec2 a_TexCoordinate;" + // get values for each VERTEX from vertex array
    		"varying vec2 v_TexCoordinate;"   + // pass it onto fragment shader. Output variable

    		"uniform float alpha;" +
    		"varying float v_alpha;" +
            "void main() {" +
            "  v_alpha = alpha;" + 
            "  v_TexCoordinate = a_TexCoordinate;" +
            "  gl_Position = uMVPMatrix * vPosition;" +  
            "}";  
  
    String fragmentShaderCode =
    		    "precision mediump float;" +
    		    "uniform vec4 vColor;"+
    		    "varying float v_alpha;" +
    		    
    		    "uniform sampler2D u_Texture;" +     // The input texture.
    		    "varying vec2 v_TexCoordinate;" +    // Interpolated texture coordinate per fragment.
    		    
    		    "void main() {" +  
    		    "  gl_FragColor = vec4(vColor.x, vColor.y, vColor.z, v_alpha) * texture2D(u_Texture, v_TexCoordinate);" +  
    		    "}";  
    
    /**
     * Colour shader pair: colour comes per vertex with its alpha replaced by the alpha uniform,
     * and any vertex whose vHidden is not 0.0 is placed at (2, 2, 2, 1), outside the clip volume,
     * so a fully hidden sprite collapses to one point there and draws nothing.
     */
    String vertexShaderCodeWithColours = 
    		"uniform mat4 uMVPMatrix;" +  
    		"attribute vec4 vPosition;" +  
    		"attribute float vHidden;" +
    		"attribute float vMyAttrib;" +
    		
    		"attribute vec4 vColor;" +
    		"uniform float alpha;" +
    		
    		"varying vec4 vv_col;" +
    		
    		"attribute vec2 a_TexCoordinate;" + // get values for each VERTEX from vertex array
    		"varying vec2 v_TexCoordinate;"   + // pass it onto fragment shader. Output variable

            "void main() {" +
            "  vv_col = vec4(vColor.x, vColor.y, vColor.z, alpha);" + 
            "  v_TexCoordinate = a_TexCoordinate;" +
            
            "if (vHidden == 0.0) {" +
             "gl_Position = uMVPMatrix * vPosition;" +  
            "} else {" +
             "gl_Position = vec4(2.0, 2.0, 2.0, 1.0);" +
            "}" +
            "}";  
  
    String fragmentShaderCodeWithColours =
    		    "precision mediump float;" +
    		    
    		    "varying vec4 vv_col;" +

    		    "uniform sampler2D u_Texture;" +     // The input texture.
    		    "varying vec2 v_TexCoordinate;" +    // Interpolated texture coordinate per fragment.
    		    
    		    "void main() {" +  
    		    "  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);" +  
    		    "}";   

    int vertexShader;  
    int fragmentShader;  
  
    private int mPositionHandle;
    /**
     * Holds an attribute location in colour mode and a uniform location otherwise, so draw must
     * use it the same way the constructor looked it up.
     */
    private int mColorHandle;
    /**
     * Is -1 in plain mode, because that shader has no vHidden attribute.
     */
    private int mHiddenHandle;
    private int mMVPMatrixHandle;
    
    private int mAlphaHandle;
   
	private int mTextureUniformHandle;
	private int mTextureCoordinateHandle;
	private int mTextureDataHandle;
	
    /**
     * Scratch vectors reused on every updateAsFlares call instead of being allocated per sprite.
     */
    Vector3D centrePos = new Vector3D();
    Vector3D eyePos = new Vector3D();
    
    
    /**
     * Sent as the alpha uniform at each draw; starts at 1.0 and changes only through setAlpha.
     */
    float _alpha;
    
	/**
	 * Generates every sprite and all GL state up front, so it has to run where a GL context is
	 * current, because it compiles shaders and loads a texture.
	 */
	public SpriteField(StarFieldDef starInfo, Context context, int textureResource2by2, float minSize, float maxSize, boolean randomColour, float density, OptionsDef options) {			
		
		_randomColour = randomColour;
		
		_alpha = 1.0f;
		_textureResource2by2 = textureResource2by2;
		color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
		
		// The scaled count is truncated: 1000 stars at density 0.35 gives 350 sprites, and a count
		// of zero leaves every buffer empty so draw draws nothing.
		int numStars = (int) (starInfo.numStars * density);
		
		ArrayList<Float> _vertices = new ArrayList<Float>();
    	ArrayList<Short> _indices = new ArrayList<Short>();
    	ArrayList<Float> _texture = new ArrayList<Float>();
    	ArrayList<Float> _colours = new ArrayList<Float>();
    	
		myTest = new float[numStars];
		
		for (int i = 0; i < numStars; i++) {
			// Size is uniform in [minSize, maxSize); each sprite is a square of that side, centred
			// on its position and lying flat at that position's z.
			float size = (float) (minSize + ((maxSize - minSize) * Math.random()));
			
			// Each coordinate is uniform within its bounds; for example, boundMinX -50 and
			// boundMaxX 50 give x in [-50, 50).
			Vector3D starPos = new Vector3D((float) Math.random() * (starInfo.boundMaxX - starInfo.boundMinX) + starInfo.boundMinX,
					(float) Math.random() * (starInfo.boundMaxY - starInfo.boundMinY) + starInfo.boundMinY,
					(float) Math.random() * (starInfo.boundMaxZ - starInfo.boundMinZ) + starInfo.boundMinZ);
			
			
	        float x = starPos.x;
	        float y = starPos.y;
	        float z = starPos.z;
	        // Half the side: size 2 at x 10 puts the corners at x 9 and x 11.
	        float sizePerc = size / 2;
	        _vertices.add(x - sizePerc);  
	        _vertices.add(y - sizePerc);
	        _vertices.add(z);  
	        _vertices.add(x + sizePerc);   
	        _vertices.add(y - sizePerc);
	        _vertices.add(z);  
	        _vertices.add(x + sizePerc); 
	        _vertices.add(y + sizePerc);
	        _vertices.add(z);  
	        _vertices.add(x - sizePerc);  
	        _vertices.add(y + sizePerc);
	        _vertices.add(z);  
	        
	        if (_randomColour) {
    			// random colour per vertex
		        for (int j = 0; j < 4; j++)
		        {
		        	// Math.random() stays below 1, so this is 0 or 1 with equal odds. 0 gives full
		        	// red with green and blue each in [0.4, 0.9), and 1 gives full blue with red
		        	// and green in that range.
		        	int randomCol = (int) (Math.random() * 2.0f);
		        	if (randomCol == 0) {
		        		_colours.add(1.0f);
		        		_colours.add((float) ((Math.random() * 0.5f) + 0.4f));
		        		_colours.add((float) ((Math.random() * 0.5f) + 0.4f));
		        	}
		        	else if (randomCol == 1) {
		        		_colours.add((float) ((Math.random() * 0.5f) + 0.4f));
		        		_colours.add((float) ((Math.random() * 0.5f) + 0.4f));
		        		_colours.add(1.0f);
		        	}
		        	else {
		        		_colours.add(1.0f);
		        		_colours.add(1.0f);
		        		_colours.add(1.0f);
		        	}
		        	// Each vertex colour gets alpha 1.0 here, but the shader replaces it with the
		        	// alpha uniform.
		        	_colours.add(1.0f);
		        }
    		
	        }
	        
	        float txtGap = 0.5f;
	        // pick one quarter of the 2x2 texture
	        
	        float txtX = 0.0f;
	        float txtY = 0.0f;
	        
	        // Each texture quarter is equally likely; for example, 0.6 lands in the third branch
	        // and gives the corners (0, 0.5), (0.5, 0.5), (0.5, 1.0) and (0, 1.0).
	        float randomTxt = (float) Math.random();
	        if (randomTxt < 0.25f) {
	        	txtX += 0.0f;
	        	txtY += 0.0f;
	        }
	        else if (randomTxt < 0.5f) {
	        	txtX += 0.5f;
	        	txtY += 0.0f;
	        }
	        else if (randomTxt < 0.75f) {
	        	txtX += 0.0f;
	        	txtY += 0.5f;
	        }
	        else {
	        	txtX += 0.5f;
	        	txtY += 0.5f;
	        }
	        
	        // 0
	        _texture.add(0.0f + txtX);
	        _texture.add(0.0f + txtY);
	        
	        // 1
	        _texture.add(0.0f + txtX + txtGap);
	        _texture.add(0.0f + txtY);
	        
	        // 2
	        _texture.add(0.0f + txtX + txtGap);
	        _texture.add(0.0f + txtY + txtGap);
	        
	        // 3
	        _texture.add(0.0f + txtX);
	        _texture.add(0.0f + txtY + txtGap);
	        
	        

	        // two triangles per sprite, four vertices each
	        int indexRef = ((i * 4));
	        
	        // Indices are stored as shorts and drawn as unsigned shorts, so the highest index, 4 *
	        // numStars - 1, fits only while numStars is at most 16384.
	        _indices.add((short) (indexRef + 0));
	        _indices.add((short) (indexRef + 1));
	        _indices.add((short) (indexRef + 2)); 
	        
	        _indices.add((short) (indexRef + 0));
	        _indices.add((short) (indexRef + 2)); 
	        _indices.add((short) (indexRef + 3));  
			
	        myTest[i] = (float) Math.random();
		}
		
    	// Copies the boxed lists into primitive arrays for the direct buffers; vertices is kept as
    	// a field because updateAsFlares reads corner positions from it.
    	vertices = new float[_vertices.size()];
    	for (int i = 0; i < _vertices.size(); i++) {
    		vertices[i] = _vertices.get(i);
    	}
    	
    	// IS/IS NOT hidden data: 1.0 = hidden, 0.0 = shown
    	flaresHidden = new float[vertices.length / 3];
    	
    	// Left unfilled here; a new direct buffer is zero filled, which the shader reads as shown.
    	flaresHiddenBytes = ByteBuffer.allocateDirect(flaresHidden.length * 4);
    	flaresHiddenBytes.order(ByteOrder.nativeOrder());
    	flaresHiddenBuffer = flaresHiddenBytes.asFloatBuffer();
    	
    	
    	
    	indices = new short[_indices.size()];
    	for (int i = 0; i < _indices.size(); i++) {
    		indices[i] = _indices.get(i);
    	}
    	
    	texture = new float[_texture.size()];
    	for (int i = 0; i < _texture.size(); i++) {
    		texture[i] = _texture.get(i);
    	}
    	
    	// Empty when random colour is off, because draw reads colourBuffer only in colour mode.
    	colours = new float[_colours.size()];
    	for (int i = 0; i < _colours.size(); i++) {
    		colours[i] = _colours.get(i);
    	}
    	
    	
    	// initialize vertex byte buffer for shape coordinates  
		ByteBuffer bb = ByteBuffer.allocateDirect(  
				// (number of coordinate values * 4 bytes per float)  
				vertices.length * 4);  
		// use the device hardware's native byte order  
		bb.order(ByteOrder.nativeOrder());  
	
		// create a floating point buffer from the ByteBuffer  
		vertexBuffer = bb.asFloatBuffer();  
		// add the coordinates to the FloatBuffer  
		vertexBuffer.put(vertices);  
		// set the buffer to read the first coordinate  
		vertexBuffer.position(0); 
		
	 	ByteBuffer bbMyAttrib = ByteBuffer.allocateDirect(  
  				// (number of values * 4 bytes per float)  
  				myTest.length * 4);  
  		// use the device hardware's native byte order  
  		bbMyAttrib.order(ByteOrder.nativeOrder());  
  	
  		// create a floating point buffer from the ByteBuffer  
  		myAttribBuffer = bbMyAttrib.asFloatBuffer();  
  		// add the values to the FloatBuffer  
  		myAttribBuffer.put(myTest);  
  		// set the buffer to read the first value  
  		myAttribBuffer.position(0); 
  		
  		
  		// Two floats per corner, read by draw with an 8-byte stride.
  		textureBuffer = TextureUtils.getTextureBuffer(texture);
  		
  		
	    ByteBuffer cc = ByteBuffer.allocateDirect(colours.length * 4);
	    cc.order(ByteOrder.nativeOrder());
	    colourBuffer = cc.asFloatBuffer();
	    colourBuffer.put(colours);
        colourBuffer.position(0);
    	 
	    
	    // Two bytes per short index.
	    ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);  
		dlb.order(ByteOrder.nativeOrder());  
		indexBuffer = dlb.asShortBuffer();  
		indexBuffer.put(indices);  
		indexBuffer.position(0); 	
  		
  		if (_randomColour)  {
  		      // prepare shaders and OpenGL program  
	        program = UtilsGL.createProgram(vertexShaderCodeWithColours, fragmentShaderCodeWithColours);
  		}
  		else {
  		      // prepare shaders and OpenGL program  
	        program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
  		}
  		 
         // get handle to the vertex shader's vPosition member  
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");  
            
        UtilsGL.checkGlError("glGetAttribLocation");
        
        if (_randomColour) {
	        // get handle to the vertex shader's vColor member  
        	mColorHandle = GLES20.glGetAttribLocation(program, "vColor");
        }
        else {
        	// get handle to the vColor uniform  
        	mColorHandle = GLES20.glGetUniformLocation(program, "vColor");
        }

        
        
        
        // Loads the texture at the detail level taken from options; draw binds the returned
        // texture name to unit 0.
        mTextureDataHandle  = TextureUtils.loadTexture(context, _textureResource2by2, options.textureDetail);
        
        // get handles to the texture sampler and texture coordinates
		mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
	    mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		
	    // get handle to the alpha uniform  
	    mAlphaHandle = GLES20.glGetUniformLocation(program, "alpha");
        
        // Looked up in both modes; in plain mode it is -1, which draw checks before feeding the
        // flags.
        mHiddenHandle = GLES20.glGetAttribLocation(program, "vHidden");
        
        // get handle to shape's transformation matrix  
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
           
        UtilsGL.checkGlError("glGetUniformLocation");
	}

	// which ones are blocked
	public void updateAsFlares(Camera2 camera, ArrayList<PlanetDef> allPlanets, ArrayList<Ship> allShips) {
    	// The eye position, with x and y negated and z kept, is the start of every occlusion line
    	// in this call.
    	eyePos.change(-camera.getEyeX(), -camera.getEyeY(), camera.getEyeZ());

    	int index = 0;
    	// Steps one sprite, twelve floats, at a time; index counts sprites and selects that
    	// sprite's four flags.
    	for (int i = 0; i < vertices.length; i += 12) {
    		// The centre lies halfway between corners 0 and 1 in x, and between corners 0 and 3 in
    		// y (offset 10 is corner 3's y); corners at x 9 and 11 give 10.
    		centrePos.x = vertices[i] + ((vertices[i + 3] - vertices[i]) / 2);
    		centrePos.y = vertices[i + 1] + ((vertices[i + 10] - vertices[i + 1]) / 2);
    		centrePos.z = vertices[i  + 2];
    		
    		boolean isHidden = false;
    		// Stops at the first planet whose circle the eye-to-centre line crosses.
    		for (int i2 = 0; i2 < allPlanets.size(); i2++) {
    			if (MathUtils.collisionLineCircleOptimised(eyePos, centrePos, allPlanets.get(i2).getPosition(), allPlanets.get(i2).getRadius())) {
    				isHidden = true;
    				break;
    			}
    		}
    		
    		// All four corners are written together, so a sprite is hidden or shown as a whole,
    		// replacing the flags from the previous call.
    		if (isHidden) {
    			flaresHidden[index * 4] = 1.0f;
    			flaresHidden[index * 4 + 1] = 1.0f;
    			flaresHidden[index * 4 + 2] = 1.0f;
    			flaresHidden[index * 4 + 3] = 1.0f;

    		}
    		else {
       			flaresHidden[index * 4] = 0.0f;
    			flaresHidden[index * 4 + 1] = 0.0f;
    			flaresHidden[index * 4 + 2] = 0.0f;
    			flaresHidden[index * 4 + 3] = 0.0f;
    		}
    		
    		
    		// ships
    		for (int i2 = 0; i2 < allShips.size(); i2++) {
        		// Ships can only add hiding: isHidden is already true if a planet blocked the
        		// line, and the write below never clears a flag.
        		if (MathUtils.collisionLineCircleOptimised(eyePos, centrePos, allShips.get(i2).getPosition(), allShips.get(i2).getHitRadius())) {
        			isHidden = true;
        			break;
        		}
        	}
    		
    		if (isHidden) {
    			flaresHidden[index * 4] = 1.0f;
    			flaresHidden[index * 4 + 1] = 1.0f;
    			flaresHidden[index * 4 + 2] = 1.0f;
    			flaresHidden[index * 4 + 3] = 1.0f;

    		}

    		
    		index++;
		}
    	
		// Rewinds before put so the array is copied from the start, then rewinds again so GL reads
		// from the first flag at the next draw.
		flaresHiddenBuffer.position(0);
		flaresHiddenBuffer.put(flaresHidden);		
		flaresHiddenBuffer.position(0);
	}
	
	/**
	 * Applied at the next draw and not clamped here.
	 */
	public void setAlpha(float newAlpha) {
		_alpha = newAlpha;
	}
	
	 /**
	  * Binds the program, texture unit 0, uniforms and vertex arrays, then draws every sprite with
	  * one call over all indices, using the GL objects the constructor created.
	  */
	 public void draw(float[] mvpMatrix) {  
		 
         // Add program to OpenGL environment  
         GLES20.glUseProgram(program);  	
		
         // Enable a handle to the sprite vertices  
         GLES20.glEnableVertexAttribArray(mPositionHandle);  
 
         
         
         
         //////////////
         // Set the active texture unit to texture unit 0.
		 GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		 
		 // Bind the texture to this unit.
		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
		 
		 // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		 GLES20.glUniform1i(mTextureUniformHandle, 0);
		 
		 UtilsGL.checkGlError("glUniform1i");
		 /////////////////
         
		GLES20.glUniform1f(mAlphaHandle, _alpha);
		 
	        UtilsGL.checkGlError("glUniform1f");
	 	
	 	 ///////////// TEXTURES
	 	 GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);  
	 	 
	     // Reads two floats per corner with an 8-byte stride from position 0, where the
	     // constructor left the buffer.
	     GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,  
	                     8, textureBuffer);  
            
            UtilsGL.checkGlError("glVertexAttribPointer");       

         
         // Prepare the triangle coordinate data  
         GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,  
                         12, vertexBuffer);  
         
         // Colour mode feeds four floats per corner, while plain mode sets one white colour for
         // all sprites.
         if (_randomColour){
	         GLES20.glEnableVertexAttribArray(mColorHandle);
	         UtilsGL.checkGlError("glEnableVertexAttribArray");
	         GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,
	                 16, colourBuffer);
	         UtilsGL.checkGlError("glVertexAttribPointer");
         }
         else {
        	 GLES20.glUniform4fv(mColorHandle, 1, color, 0);
         }
         
	     // The hidden attribute is fed only where the program has a vHidden location.
	     if (flaresHidden != null && flaresHiddenBuffer != null && mHiddenHandle != -1) {
		     GLES20.glEnableVertexAttribArray(mHiddenHandle);   
		     UtilsGL.checkGlError("glEnableVertexAttribArray");
		     GLES20.glVertexAttribPointer(mHiddenHandle, 1, GLES20.GL_FLOAT, false,  
		             0, flaresHiddenBuffer);  
		     UtilsGL.checkGlError("glVertexAttribPointer");
         }
	     
	     
         
         // Apply a ModelView Projection transformation
         GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);  
         UtilsGL.checkGlError("glUniformMatrix4fv");
         
  	      // Draws two triangles per sprite; the hidden flags only take effect in colour mode.
  	      GLES20.glDrawElements(
		  		GLES20.GL_TRIANGLES, indices.length,
		  		GLES20.GL_UNSIGNED_SHORT, indexBuffer);   
         

        
         // Disable vertex array  
         GLES20.glDisableVertexAttribArray(mPositionHandle);  
         GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
         
         if (_randomColour) {
        	 GLES20.glDisableVertexAttribArray(mColorHandle);
         }
     }
}
