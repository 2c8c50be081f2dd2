package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import fenvetix.postero.provider.Camera2;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.StarFieldDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

/**
 * A depth-scrolling field of textured quads ("stars"), each picking one quadrant of a 2x2 texture.
 * Stars that pass a z bound are respawned at the opposite bound.
 */
public class WarpField 
{
	/// Constructor
	public WarpField(StarFieldDef def, Context context, int textureResource2by2,
			float minWidth, float maxWidth, boolean randomColour, float density, boolean reverse)
	{
		_def = def;
		_minWidth = minWidth;
		_maxWidth = maxWidth;
		_reverse = reverse;
		_randomColour = randomColour;
		_alpha = 1.0f;
		_textureResource2by2 = textureResource2by2;
		
		color = new float[] {1.0f,1.0f,1.0f,1.0f};
		
		// The density scales the count defined for the field and truncates it; for example, 100
		// stars at 0.35 gives 35 stars. A density of zero yields empty arrays and nothing is
		// drawn.
		int numStars = (int)(def.numStars * density);		
		
		// create our array lists for vertex data
		// will get turned into float arrays afterwards
		ArrayList<Float> vertices = new ArrayList<Float>();
		ArrayList<Short> indexList = new ArrayList<Short>();
		ArrayList<Float> textures = new ArrayList<Float>();
		ArrayList<Float> colours = new ArrayList<Float>();
		
		myTest = new float[numStars];

    	Vector3D starPos = new Vector3D();
    	for(int i = 0; i < numStars; i++)
    	{
    		// pick the size of the star randomly between minWidth
    		// and maxWidth
    		double thisSize =  minWidth + (Math.random() * (maxWidth - minWidth));

			starPos.change(
					(float)Math.random() * (_def.boundMaxX - _def.boundMinX) + _def.boundMinX,
	    			(float)Math.random() * (_def.boundMaxY - _def.boundMinY) + _def.boundMinY,
	    			(float)Math.random() * (_def.boundMaxZ - _def.boundMinZ) + _def.boundMinZ);
			    		
	    	// generate a star from this position
	    	// actually this is a particle that is made up of two triangles
	    	// and is textured with the star texture
	    	vertices.add(starPos.x - ((float)thisSize / 2));
	    	vertices.add(starPos.y - ((float)thisSize / 2));
	    	vertices.add(starPos.z);
	    	
	    	vertices.add(starPos.x + ((float)thisSize / 2));
	    	vertices.add(starPos.y - ((float)thisSize / 2));
	    	vertices.add(starPos.z);
	    	
	    	vertices.add(starPos.x + ((float)thisSize / 2));
	    	vertices.add(starPos.y + ((float)thisSize / 2));
	    	vertices.add(starPos.z);
	    	
	    	vertices.add(starPos.x - ((float)thisSize / 2));
	    	vertices.add(starPos.y + ((float)thisSize / 2));
	    	vertices.add(starPos.z);
	    	
	    	// give each corner of the star a reddish or bluish colour
	    	if(randomColour)
	    	{
		    	for(int c = 0; c < 4; c++)
		    	{
			    	// The value is 0 or 1, so each corner becomes either red with random green and
			    	// blue in 0.4–0.9, or blue with random red and green in 0.4–0.9. Corners of
			    	// one star can differ, which blends across the quad.
			    	int colour = (int)(Math.random() * 2);
			    	if(colour == 0)
			    	{
			    		colours.add(1.0f);
			    		colours.add((float)(0.4f + (Math.random() * 0.5f)));
			    		colours.add((float)(0.4f + (Math.random() * 0.5f)));
			    	}
			    	else if(colour == 1)
			    	{
			    		colours.add((float)(0.4f + (Math.random() * 0.5f)));
			    		colours.add((float)(0.4f + (Math.random() * 0.5f)));
			    		colours.add(1.0f);
			    	}		    	
			    	else
			    	{
			    		colours.add(1.0f);
			    		colours.add(1.0f);
			    		colours.add(1.0f);
			    	}
		    		// Alpha per corner is fixed at 1. The shader replaces it with the alpha
		    		// uniform.
		    		colours.add(1.0f);
		    	}
	    	}
	    	
	    	// randomly determine which part of the texture to use
	    	float texXOffset = 0.0f;
	    	float texYOffset = 0.0f;
	    	// The 2x2 texture is split into quadrants of 0.5 each; the selector picks one with
	    	// equal chance, and the offsets below add 0.5 to reach the far edge of that quadrant.
	    	double textureSelector = ((float)Math.random());
	    	if(textureSelector < 0.25f)
	    	{
	    		// top left
	    		texXOffset = 0.0f;
	    		texYOffset = 0.0f;
	    	}
	    	else if(textureSelector < 0.5f)
	    	{
	    		// top right
	    		texXOffset = 0.5f;
	    		texYOffset = 0.0f;
	    	}
	    	else if(textureSelector < 0.75f)
	    	{
	    		// btm left
	    		texXOffset = 0.0f;
	    		texYOffset = 0.5f;
	    	}
	    	else
	    	{
	    		// btm right
	    		texXOffset = 0.5f;
	    		texYOffset = 0.5f;
	    	}
	    	
	    	// generate texture coordinates
    		// upper left of texture
			textures.add(texXOffset + 0.0f);
			textures.add(texYOffset + 0.0f);
    		
	    	// upper right of texture
			textures.add(texXOffset + 0.5f);
			textures.add(texYOffset + 0.0f);
    		
	    	// btm right of texture
			textures.add(texXOffset + 0.5f);
			textures.add(texYOffset + 0.5f);
    		
	    	// btm left of texture
			textures.add(texXOffset + 0.0f);
			textures.add(texYOffset + 0.5f);						
	    				
			// store indexes that represent the quad above
	    	indexList.add((short)((i * 4) + 0));
	    	indexList.add((short)((i * 4) + 1));
	    	indexList.add((short)((i * 4) + 2));
	    	
	    	indexList.add((short)((i * 4) + 0));
	    	indexList.add((short)((i * 4) + 2));
	    	indexList.add((short)((i * 4) + 3));		    	
	    	
	    	myTest[i] = (float)(Math.random());	    	
    	}		
    			
    	// convert this data into float and short arrays
		this.vertices = new float[vertices.size()];
		for(int i = 0; i < vertices.size(); i++)
		{
			this.vertices[i] = (float)vertices.get(i);
		}
		
		// One entry per vertex (xyz triple), which matches the 4-per-star layout written in
		// updateAsFlares.
		flaresHidden = new float[this.vertices.length / 3];
		
  		// initialise the buffer for hidden / visible stars
  		flaresHiddenBytes = ByteBuffer.allocateDirect(flaresHidden.length * 4); 
  		flaresHiddenBytes.order(ByteOrder.nativeOrder()); 
  		flaresHiddenBuffer = flaresHiddenBytes.asFloatBuffer();		

	
		indices = new short[indexList.size()];
		for(int i = 0; i < indexList.size(); i++)
		{
			indices[i] = indexList.get(i);
		}	
		
		this.texture = new float[textures.size()];
		for(int i = 0; i < textures.size(); i++)
		{
			this.texture[i] = (float)textures.get(i);
		}			
		
		this.colours = new float[colours.size()];
		for(int i = 0; i < colours.size(); i++)
		{
			this.colours[i] = (float)colours.get(i);
		}
		
		// vertex buffer
		ByteBuffer bb = ByteBuffer.allocateDirect(this.vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(this.vertices);
		((Buffer) vertexBuffer).position(0);
		
		// myattribBuffer
		ByteBuffer bb3 = ByteBuffer.allocateDirect(this.myTest.length * 4);
		bb3.order(ByteOrder.nativeOrder());
		myAttribBuffer = bb3.asFloatBuffer();
		myAttribBuffer.put(this.myTest);
		((Buffer) myAttribBuffer).position(0);		
		
		// initialize byte buffer for texture coordinates
		textureBuffer = TextureUtils.getTextureBuffer(texture);
		
		//initialize byte buffer for colours
		ByteBuffer bb4 = ByteBuffer.allocateDirect(this.colours.length * 4);
		bb4.order(ByteOrder.nativeOrder());
		colourBuffer = bb4.asFloatBuffer();
		colourBuffer.put(this.colours);
		((Buffer) colourBuffer).position(0);				
		
		// index data
		ByteBuffer bb2 = ByteBuffer.allocateDirect(indices.length * 2);
		bb2.order(ByteOrder.nativeOrder());
		indexBuffer = bb2.asShortBuffer();
		indexBuffer.put(indices);
		((Buffer) indexBuffer).position(0);
		
		// Create the shaders, images
		if(randomColour)			
			program = UtilsGL.createProgram(vertexShaderCodeWithColours, fragmentShaderCodeWithColours);
		else
			program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
		mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
		UtilsGL.checkGlError("glGetAttribLocation");
		
		if(_randomColour)
			mColorHandle = GLES20.glGetAttribLocation(program, "vColor");
		else
			mColorHandle = GLES20.glGetUniformLocation(program, "vColor");
		mTextureDataHandle = TextureUtils.loadTexture(context, _textureResource2by2, 
				Provider.getOptions(context).textureDetail);
		mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		mAlphaHandle = GLES20.glGetUniformLocation(program, "alpha");
		mHiddenHandle = GLES20.glGetAttribLocation(program, "vHidden");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");

		UtilsGL.checkGlError("glGetUniformLocation");
	}
	
	/// Update based on camera position and planets positions
	/// whether these stars are behind a planet or not
	/// @param	camera
	/// @param	planets
	public void updateAsFlares(Camera2 camera, ArrayList<PlanetDef> planets)
	{
		// X and y of the eye are negated while z is kept, so the line test from eye to star centre
		// runs in the same space as the planet positions.
		eyePos.change(-camera.getEyeX(), -camera.getEyeY(), camera.getEyeZ());
		
		int start = 0;
		int count = 0;
		// Each star owns 12 floats (4 corners × xyz), so start steps by 12 and count is the star
		// index; flaresHidden holds 4 entries per star, one per corner.
		while(start < vertices.length)
		{
			// Centre x is the midpoint of corner 0 x and corner 1 x (start+3); centre y uses
			// corner 0 y and corner 3 y (start+10). For example, a star of size 2 at (5, 7) has
			// corners x 4..6 and y 6..8, giving a centre of (5, 7).
			centrePos.x = vertices[start + 0] + ((vertices[start + 3] 
					- vertices[start + 0]) / 2.0f);
			centrePos.y = vertices[start + 1] + ((vertices[start + 10] 
					- vertices[start + 1]) / 2.0f);		
			centrePos.z = vertices[start + 2];
			
			boolean hidden = false;
			for(int i = 0; i < planets.size(); i++)
			{				
				if(MathUtils.collisionLineCircleOptimised(eyePos, centrePos, 
						planets.get(i).getPosition(), 
						planets.get(i).getRadius()))
				{
					hidden = true;
					break;
				}
				
			}
			
			// with no planets the previous values are kept
			if(hidden == false && !planets.isEmpty())
			{
				flaresHidden[(count * 4) + 0] = 0.0f;
				flaresHidden[(count * 4) + 1] = 0.0f;
				flaresHidden[(count * 4) + 2] = 0.0f;
				flaresHidden[(count * 4) + 3] = 0.0f;				
			}
			else if(hidden)
			{
				flaresHidden[(count * 4) + 0] = 1.0f;
				flaresHidden[(count * 4) + 1] = 1.0f;
				flaresHidden[(count * 4) + 2] = 1.0f;
				flaresHidden[(count * 4) + 3] = 1.0f;				
			}
			
			start += 12;
			count++;
		}
		
		((Buffer) flaresHiddenBuffer).position(0);
		flaresHiddenBuffer.put(flaresHidden);
		((Buffer) flaresHiddenBuffer).position(0);
	}
	
	/// Update this entity based on the amount of time that has passed and acceleration
	/// @param	delta			Time passed
	public void update(double delta)
	{
		// Every vertex moves along z by warpFactor*delta; a negative warpFactor moves stars the
		// other way.
		for(int i = 0; i < vertices.length; i+=3)
		{
			vertices[i+2] += _def.warpFactor * delta;
		}
		
		// Check to see if the stars got far enough past the ship to teleport them back
		for(int i = 0; i < vertices.length; i += 12)
		{
			// A quad is tested by its corner 0 z only, since all four corners share the same z.
			if(vertices[i+2] > _def.boundMaxZ || vertices[i+2] < _def.boundMinZ)
			{
				float offsetZ;
				// The star is respawned at the bound it moves away from, so it travels the full
				// depth again: min z for positive warp, max z otherwise.
				if(_def.warpFactor > 0)
					offsetZ = _def.boundMinZ;
				else
					offsetZ = _def.boundMaxZ;
				
				// pick the size of the star randomly between minWidth
				// and maxWidth
				float thisSize =  (float)(_minWidth + (Math.random() * (_maxWidth - _minWidth)));				
				
		    	Vector3D starPos = new Vector3D(
		    			(float)Math.random() * (_def.boundMaxX - _def.boundMinX) + _def.boundMinX,
		    			(float)Math.random() * (_def.boundMaxY - _def.boundMinY) + _def.boundMinY,
		    			offsetZ);			    		
		    	
		    	// generate a star from this position
		    	// actually this is a particle that is made up of two triangles
		    	// and is textured with the star texture
		    	vertices[i] 		= starPos.x - (thisSize / 2);
		    	vertices[i + 1] 	= starPos.y - (thisSize / 2);
		    	vertices[i + 2] 	= starPos.z;
		    	
		    	vertices[i + 3] 	= starPos.x + (thisSize / 2);
		    	vertices[i + 4] 	= starPos.y - (thisSize / 2);
		    	vertices[i + 5] 	= starPos.z;
		    	
		    	vertices[i + 6] 	= starPos.x + (thisSize / 2);
		    	vertices[i + 7] 	= starPos.y + (thisSize / 2);
		    	vertices[i + 8] 	= starPos.z;
		    	
		    	vertices[i + 9] 	= starPos.x - (thisSize / 2);
		    	vertices[i + 10]	= starPos.y + (thisSize / 2);
		    	vertices[i + 11] 	= starPos.z;	
			}
		}
		
		((Buffer) vertexBuffer).position(0);
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
	}
	
	public void setAlpha(float alpha)
	{
		_alpha = alpha;
	}
	
	/// Render internal data to end up on the screen
	/// @param	mvpMatrix		ModelViewProjectionMatrix for rendering scene
	public void draw(float[] mvpMatrix)
	{
		GLES20.glUseProgram(program);
		GLES20.glEnableVertexAttribArray(this.mPositionHandle);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
	    GLES20.glUniform1i(mTextureUniformHandle, 0);
		UtilsGL.checkGlError("glUniform1i");
		GLES20.glUniform1f(mAlphaHandle, _alpha);
		UtilsGL.checkGlError("glUniform1f");
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		// Strides are in bytes: 8 = 2 floats for texture coordinates, 12 = 3 floats for position,
		// and 16 = 4 floats for colour.
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,
    				8, textureBuffer);
		UtilsGL.checkGlError("glVertexAttribPointer");
		GLES20.glVertexAttribPointer(this.mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, this.vertexBuffer);	
		
		if(_randomColour)
		{
			GLES20.glEnableVertexAttribArray(mColorHandle);
			UtilsGL.checkGlError("glEnableVertexAttribArray");			
			GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false, 
					16, colourBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
		}
		else
		{
			// Without per-vertex colours, the single colour array (white by default) is sent as a
			// uniform.
			GLES20.glUniform4fv(mColorHandle, 1, color, 0);
		}
		
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		UtilsGL.checkGlError("glUniformMatrix4fv");
		
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, 
				GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		
		// Attribute arrays are disabled after drawing so later draws with other programs do not
		// read these buffers.
		GLES20.glDisableVertexAttribArray(mPositionHandle);  
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		
		if(_randomColour)
			GLES20.glDisableVertexAttribArray(mColorHandle);		
	}	

	/// Private members
	/// Handle for vertexshader
	int vertexShader;
	/// Handle for fragmentshader
	int fragmentShader;
	/// Vertex shader code
	String vertexShaderCode =
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute float vMyAttrib;" +
			
		    "attribute vec2 a_TexCoordinate;" +	// Per-vertex texture coordinates
		    "varying vec2 v_TexCoordinate;" +		// This will be passed into the fragment shader.
		    
			"uniform float alpha;" +
			"varying float v_alpha;" +
			
		    "void main() {" +
		    "  v_alpha = alpha;" +
		    
		    // Pass through the texture coordinate.
		    "  v_TexCoordinate = a_TexCoordinate;" +	    
		    
		    "  gl_Position = uMVPMatrix * vPosition;" +
		    "}";
	/// Fragment shader code
	String fragmentShaderCode =
			"precision mediump float;" +
			
			"uniform vec4 vColor;" +
			"varying float v_alpha;" +
			"uniform sampler2D u_Texture;" +
			"varying vec2 v_TexCoordinate;" +

		    "void main() {" +
		    "  gl_FragColor = vec4(vColor.x, vColor.y, vColor.z, v_alpha) * texture2D(u_Texture, v_TexCoordinate);" +
		    "}";
	/// Vertex shader code when we have colours
	String vertexShaderCodeWithColours =
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute float vHidden;" +
			"attribute float vMyAttrib;" + 
			"attribute vec4 vColor;" +
			
			"uniform float alpha;" +
			
			"varying vec4 vv_col;" +
			
		    "attribute vec2 a_TexCoordinate;" +	// Per-vertex texture coordinates
		    "varying vec2 v_TexCoordinate;" +		// This will be passed into the fragment shader.
		    
		    "void main() {" +
		    "  vv_col = vec4(vColor.x, vColor.y, vColor.z, alpha);" +
		    
		    // Pass through the texture coordinate.
		    "  v_TexCoordinate = a_TexCoordinate;" +	    
		    
		    "gl_Position = uMVPMatrix * vPosition;" +
		    "}";
	/// Fragment shader code when we have colours
	String fragmentShaderCodeWithColours =
			"precision mediump float;" +
			
			"varying vec4 vv_col;" +
			"uniform sampler2D u_Texture;" +
			"varying vec2 v_TexCoordinate;" +
			
		    "void main() {" +
		    "  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);" +
		    "}";
	
	/// The final float[] array of vertices
	float[] vertices;
	/// The short[] array of indexes for indexing the vertices
	short[] indices;
	/// The float[] array of texture coordinates
	float[] texture;
	/// The float[] array of colours for the stars
	float[] colours;
	/// The float[] array of hidden / not hidden values
	private float[] flaresHidden;
	
	/// The vertex buffer
	private FloatBuffer vertexBuffer;
	/// The vertex buffer for static attrib
	private FloatBuffer myAttribBuffer;
	/// the texture buffer
	private FloatBuffer textureBuffer;
	/// Buffer holding hidden / not hidden values
	private FloatBuffer flaresHiddenBuffer;	
	/// The bytebuffer holding hidden values
	ByteBuffer flaresHiddenBytes;
	/// The colour buffer
	private FloatBuffer colourBuffer;
	/// The index buffer
	private ShortBuffer indexBuffer;
	
	/// Float array of static test values
	float[] myTest;
	
	/// How opaque
	float _alpha;
	
	/// Holding the colour of the texture
	float[] color;
	
	/// The Handle to the vertex program
	int program;
	/// The position attribute handle
	private int mPositionHandle;
	/// Any colour values passed to the shader
	private int mColorHandle;
	/// Texture for this field
	private int mTextureDataHandle;
	/// Texture sampler for reading from
	private int mTextureUniformHandle;
	/// Texture data for assigning to the model
	private int mTextureCoordinateHandle;
	private int mAlphaHandle;
	private int mHiddenHandle;
	
	/// Handle for the MVP matrix uniform
	private int mMVPMatrixHandle;
	
	/// the resource of the 2by2 texture for this field
	private int _textureResource2by2;
	/// Stores local StarfieldDef
	private StarFieldDef _def;
	/// Minimum star width when generating stars
	private float _minWidth;
	/// Maximum star width when generating stars
	private float _maxWidth;
	/// True if we are to reverse this entity
	private boolean _reverse;
	/// True if stars have different colours
	private boolean _randomColour;	
	
	/// Centre of the line formed by two vertices when testing collisions
	Vector3D centrePos = new Vector3D();
	/// The camera eye position with x and y inverted
	Vector3D eyePos = new Vector3D();
	
	/// list of stars
	private ArrayList<Sprite> stars;	
}
