package fenvetix.postero.drawable;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

/**
 * Textured quad projectile. The shader program and its handles are static, so precompileShader
 * must run on the GL thread before any instance draws.
 */
public class ProjectileSprite extends Projectile
{
	private int intTextureName;
	private float[] vertices;
	private FloatBuffer vertexBuffer;
	private ShortBuffer  indexBuffer;
	private FloatBuffer textureBuffer;
	
	/**
	 * RGBA multiplied into every texel by the fragment shader; index 3 is overwritten by setAlpha.
	 */
	float color[] = { 1.0f, 1.0f, 1.0f, 1.0f };

	private float maxVel = 0.3f;
	private float angle = 0;
	private float _alpha = 1.0f;
		
	// texture coordinates per vertex
	//							A: x, y
	//							B: x, y
	//							C: x, y
	//							D: x, y
	private float texture[] = {	1.0f, 1.0f,  
           						0.0f, 1.0f, 
           						0.0f, 0.0f, 
           						1.0f, 0.0f };
	/**
	 * Two triangles (0,1,2) and (0,2,3) covering the quad; only drawElements uses them, the GLES20
	 * paths draw a triangle fan instead.
	 */
	private short indices[] = {0, 1, 2, 0, 2, 3};	

	int vertexShader;
	int fragmentShader;
	static int program;
	
	//Transformations
	private boolean c_customRot = false;
	private float c_customRotAngle,  c_customRotX, c_customRotY, c_customRotZ;

	private boolean c_customTrans = false;
	private float c_customTransX, c_customTransY, c_customTransZ;

	private static int mPositionHandle;  
	private static int mColorHandle;
	private static int mMVPMatrixHandle;
	private static int mTextureUniformHandle;
	private static int mTextureCoordinateHandle;
	
	private boolean _blnHidden = false;
	
	
	/**
	 * initialVel is kept by reference, not copied, and is not clamped to MAXVEL here, unlike
	 * setVelocity. A textureName of 0 means untextured: no texture buffer is built and every draw
	 * path skips the texture attribute.
	 */
	public ProjectileSprite(int id, Vector3D startPos, Vector3D initialVel, ArrayList<PlanetDef> planets, AsteroidField asteroids, ProjectileCollisionListener collisionListener,int textureName, float MAXVEL, float size)
	{
		super(id,startPos,initialVel,planets,null,null,null,asteroids,collisionListener,null);
		
		this.intTextureName = textureName;
		velocity = initialVel;
		
		maxVel = MAXVEL;
		
		// Replaced with a zero vector so setVelocity(x,y,z), which mutates velocity in place,
		// cannot dereference null.
		if ( velocity == null )
		{
			velocity = new Vector3D(0,0,0);
		}
		
			
		
		// Square centred on the origin in the z=0 plane, corners in fan order. For size 0.1 the
		// corners sit at plus or minus 0.05.
		float vertexShared[] = {	-size/2, -size/2, 0.0f,   // 0. left-bottom-back
									size/2, -size/2, 0.0f,   // 1. right-bottom-back
									size/2, size/2, 0.0f,   // 2. right-top-back
									-size/2, size/2, 0.0f  };  // 3. left-top-back
			          										
								
        vertices = vertexShared;
		
		// Four bytes per float. Direct buffers in native order are needed because GL reads them
		// outside the Java heap.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
        vbb.order(ByteOrder.nativeOrder());// use the device hardware's native byte order
        vertexBuffer = vbb.asFloatBuffer();   // create a floating point buffer from the ByteBuffer
		vertexBuffer.put(vertices);     // add the coordinates to the FloatBuffer
        vertexBuffer.position(0); 
        
        // Two bytes per short index.
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());// use the device hardware's native byte order
        indexBuffer = ibb.asShortBuffer();   // create a short buffer from the ByteBuffer
		indexBuffer.put(indices);     // add the indices to the ShortBuffer
        indexBuffer.position(0);
        
        if ( textureName != 0 ) //Only create buffer if we have to...
        	textureBuffer = TextureUtils.getTextureBuffer(texture);
	}
	
	/**
	 * Sets the static program and handles shared by all instances; calling it again replaces them
	 * for every sprite.
	 */
	public static void precompileShader()
	{
		// create the OpenGL ES Program		
		program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
		mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        // get handle to vertex shader's vPosition member
        mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        // get handle to fragment shader's vColor member
        mColorHandle = GLES20.glGetUniformLocation(program, "vColor");
        // get handle to transformation matrix  
        mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix"); 	            
        
 	   UtilsGL.checkGlError("glGetUniformLocation");
	}
	
	static String vertexShaderCode ="uniform mat4 uMVPMatrix;" + "attribute vec4 vPosition;" + "attribute vec2 a_TexCoordinate;" +	"varying vec2 v_TexCoordinate;" + "void main() {" + "  v_TexCoordinate = a_TexCoordinate;" + "  gl_Position = uMVPMatrix * vPosition;"+ "}";
	
     static String fragmentShaderCode = "precision mediump float;"+ "uniform vec4 vColor;" + "uniform sampler2D u_Texture;"  + "varying vec2 v_TexCoordinate;" + "void main() {" + "  gl_FragColor = vColor * texture2D(u_Texture, v_TexCoordinate);}";


	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}
	
	public Vector3D getPosition() {
		return position;
	}


	public void setPosition(Vector3D position) {
		this.position = position;
	}
	
	public Vector3D getVelocity() {
		return velocity;
	}

	/**
	 * The passed vector is scaled in place before being stored, so the caller's object is changed
	 * too. Example: maxVel 0.3 and length 0.6 gives factor 0.5.
	 */
	public void setVelocity(Vector3D velocity)
	{
		float len = velocity.modulus();
		
		if ( len > maxVel )
		{
			velocity.multiply( maxVel/len);
		}
		
		this.velocity = velocity;
	}
	
	/**
	 * Same clamp as above, but writes into the existing velocity vector instead of replacing it.
	 */
	public void setVelocity(float x, float y, float z)
	{
		float len = (float) Math.sqrt(x*x + y*y + z*z);
		if ( len > maxVel )
		{
			x = x*maxVel/len;
			y = y*maxVel/len;
			z = z*maxVel/len;
		}
		
		velocity.change(x, y, z);
	}
	
	/**
	 * Stored in the colour so the next draw uses it as the shader alpha.
	 */
	public void setAlpha(float alpha)
	{
		_alpha = alpha;
		
		color[3] = alpha;
	}
	
	public void setColor(float red, float green, float blue)
	{
		color[0] = red;
		color[1] = green;
		color[2] = blue;
	}
	
	public void setHidden(boolean blnHidden)
	{
		_blnHidden = blnHidden;
	}
	
	/**
	 * Set custom model rotation.
	 */
	public void setRotation(float rotAngle, float rotX, float rotY, float rotZ)
	{
		c_customRot = true;
		c_customRotAngle = rotAngle;
		c_customRotX = rotX;
		c_customRotY = rotY;
		c_customRotZ = rotZ;		
	}

	public void setTranslation(float transX, float transY, float transZ)
	{
		c_customTrans = true;
		c_customTransX = transX;
		c_customTransY = transY;
		c_customTransZ = transZ;		
	}
	
	/**
	 * First of the startDraw/draw/endDraw sequence, which lets several draw calls share one setup.
	 * A hidden sprite skips setup, and draw then issues no draw call.
	 */
	public void startDraw()
	{
		if ( !_blnHidden )
		{
        // Add program to OpenGL environment
        GLES20.glUseProgram(program);
 	   UtilsGL.checkGlError("glUseProgram");
        
        if ( intTextureName != 0 )
        {
        	
	     // Set the active texture unit to texture unit 0.
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	         
	        // Bind the texture to this unit.
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, intTextureName);
	         
	        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
	        GLES20.glUniform1i(mTextureUniformHandle, 0);
	 	   UtilsGL.checkGlError("glUniform1i");         
    	   
          GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

       	// Stride 8 bytes, two floats per vertex.
       	GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,2*4, textureBuffer);
        
	 	   UtilsGL.checkGlError("glVertexAttribPointer");
        }
        GLES20.glEnableVertexAttribArray(mPositionHandle);
 		   UtilsGL.checkGlError("glEnableVertexAttribArray");
 		   
        // Pass in the position information
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);
	         
 	   UtilsGL.checkGlError("glVertexAttribPointer");

	        GLES20.glUniform4fv(mColorHandle, 1, color, 0);
	               
	        UtilsGL.checkGlError("glUniform4fv");
	           
		}
			
		
	}
	
	/**
	 * Do not call if not first calling startDraw
	 * @param mvpMatrix
	 */
	public void draw(float[] mvpMatrix)
	{
		if ( _blnHidden )
			return;
		     // Apply the projection and view transformation
		     GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0); 		    	       
		     
			 UtilsGL.checkGlError("glUniformMatrix4fv");
		
		     // Draw the square
		     GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length/3);
	}
	
	/**
	 * Attributes stay enabled between calls, so this must follow the last draw.
	 */
	public void endDraw()
	{
		GLES20.glDisableVertexAttribArray(mPositionHandle);
	      
	
	    if ( intTextureName != 0 )
	    {
	        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	    }
	        
	}
	
	/**
	 * Changes the colour uniform for later draws without touching color; valid only after
	 * startDraw made the program current.
	 */
	public void changeColor(float[] newColor)
	{		
		GLES20.glUniform4fv(mColorHandle, 1, newColor, 0);
		UtilsGL.checkGlError("glUniform4fv");
	}
	
	/**
	 * Does setup, draw and teardown in a single call for a lone sprite; when hidden it does
	 * nothing.
	 */
	public void draw2(float[] mvpMatrix)
	{
		if ( !_blnHidden )
		{
      		
	       // Add program to OpenGL environment
		   GLES20.glUseProgram(program);
	 	   UtilsGL.checkGlError("glUseProgram");
	        
	        if ( intTextureName != 0 )
	        {
	        	
		     // Set the active texture unit to texture unit 0.
		        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		         
		        // Bind the texture to this unit.
		        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, intTextureName);
		         
		        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		        GLES20.glUniform1i(mTextureUniformHandle, 0);
		 	   UtilsGL.checkGlError("glUniform1i");         
	    	   
	          GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	
	       	  GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,2*4, textureBuffer);
	        
		 	   UtilsGL.checkGlError("glVertexAttribPointer");
	        }
	        GLES20.glEnableVertexAttribArray(mPositionHandle);
	 		   UtilsGL.checkGlError("glEnableVertexAttribArray");
	 		   
	        // Pass in the position information
	        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, vertexBuffer);
		         
	 	   UtilsGL.checkGlError("glVertexAttribPointer");

		        GLES20.glUniform4fv(mColorHandle, 1, color, 0);
		        
		        
		        UtilsGL.checkGlError("glUniform4fv");
		        
			     // Apply the projection and view transformation
			     GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0); 		    	       
			     
				 UtilsGL.checkGlError("glUniformMatrix4fv");
			
			     // Draw the square
			     GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertices.length/3);
		
		        // Disable vertex array
		        GLES20.glDisableVertexAttribArray(mPositionHandle);
		      
	
		        if ( intTextureName != 0 )
		        {
		        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		        }
		        
	       
		}
	}
	
	/**
	 * Fixed-function GL10 path using the index buffer.
	 */
	public void drawElements(GL10 gl)
	{
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);  
	}
	
	public FloatBuffer getVertexBuffer()
	{
		return vertexBuffer;
	}
	
	public FloatBuffer getTextureBuffer()
	{
		return textureBuffer;
	}
	
	
	
	

}
