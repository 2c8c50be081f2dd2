/*
 * Draws a planet as one flat square turned to face the camera, and lets a generated fragment
 * shader cast a ray per pixel against a sphere of the planet's radius. Per pixel, that shader
 * works out the disc, its lighting, texture, bumps, clouds and an optional atmosphere halo. The
 * constructor may give the shared PlanetDef a default atmosphere, builds the square, splices the
 * shader text from the string pieces below, and looks up only the uniforms those pieces declare.
 * update moves the texture and cloud offsets each frame, and draw uploads them with the camera,
 * lights and matrices. One set of feature tests picks the shader pieces, the uniform lookups and
 * the uploads in draw, so all three must change together.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.R;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class PlanetPerPixel implements ISphere {

	/**
	 * Grey fallback with alpha 1, kept when a colour texture handle is given; without one the
	 * constructor replaces it with a copy of the planet's colour, which the untextured shader
	 * multiplies by the light.
	 */
	private float[] _color = {
        0.5f, 0.5f, 0.5f, 1.0f
    };
	/**
	 * Holds the square's four corners, three floats each, which draw sends as a triangle fan,
	 * giving two triangles.
	 */
	private final FloatBuffer vertexBuffer;
    private final int mProgram;
    private int mPositionHandle;
    private int mColorHandle;
    static final int COORDS_PER_VERTEX = 3;

    private int mCameraPosHandle;
    /**
     * Camera position as sent to the shader, rewritten at the start of every draw.
     */
    float[] _arrCameraPos = new float[4];
    
    private int mBumpUniformHandle;
    private Integer _bumpTextureHandle;
    private int mTexTransXHandle;
    private int mTexTransYHandle;
    /**
     * Horizontal texture offset, kept in [-0.5, 0.5] by update and added to the longitude
     * coordinate u in the shader.
     */
    private float _textureTranslationX = 0;
    /**
     * Nothing in this class changes it, so the vertical texture offset stays 0.
     */
    private float _textureTranslationY = 0;
    private float _textureTranslationRate = 0.005f;
    private Integer _textureDataHandle;
    private int mTextureUniformHandle;
    
    private int mCloudUniformHandle;
    private Integer _cloudTextureHandle;
    private float _cloudTranslation = 0f;
    /**
     * Replaced in the constructor by the surface rate plus a small random offset, so the clouds
     * drift against the ground.
     */
    private float _cloudTranslationRate = 0.008f;
    private int mCloudTransXHandle;
    
    private int mPlanetPosHandle;
    
    private int mAtmosColorHandle;
    private int mAtmosHeightHandle;
    private int mAtmosThicknessHandle;
    
    private int mNorthPoleHandle;
    /**
     * Point one radius from the centre, fixed at construction; the bump shader builds its tangent
     * frame from it.
     */
    private float[] _northPole;
    
    /**
     * Scratch space for the unit vector from the planet centre to the camera, recomputed in each
     * draw.
     */
    float[] desNormal = new float[3];

    /**
     * Model matrix, rebuilt from identity in every draw; it turns the square about the planet
     * centre to face the camera.
     */
    protected float[] mTranslationMatrix;
    /**
     * Three floats of 4 bytes each, so 12 bytes from one vertex to the next.
     */
    private final int vertexStride = COORDS_PER_VERTEX * 4;
    private float[] MVPMatrix;
    	
    private Vector3D _position;
    private PlanetDef _planetDef;
    private OptionsDef _options;
    private int mMVPMatrixHandle;
    private int mMMatrixHandle;
    private Integer _glowTextureHandle;
    private float _planetRadius;
    private int mPlanetRadiusHandle;

    /**
     * Needs a current GL context, as it compiles the program and queries its uniforms. The planet
     * object is stored, and its atmosphere may be set or cleared here, so any later reader of that
     * PlanetDef sees the change.
     */
    public PlanetPerPixel(PlanetDef planet, Integer textureDataHandle, Integer bumpTextureHandle, Integer cloudTextureHandle, OptionsDef options) {
    	if (textureDataHandle == null) {
    		_color = planet.getColor().clone();
    	}
    	_textureDataHandle = textureDataHandle;
    	_bumpTextureHandle = bumpTextureHandle;
    	_cloudTextureHandle = cloudTextureHandle;
    	_planetRadius = planet.getRadius();
    	_position = planet.getPosition().clone();
    	_planetDef = planet;
    	_options = options;
    	
    	_textureTranslationRate = planet.getRotationRate();
    	// Math.random() - 0.5 lies in [-0.5, 0.5), so the cloud rate differs from the surface rate
    	// by less than 0.0015 either way; a rate of 0.005 gives a cloud rate in [0.0035, 0.0065).
    	_cloudTranslationRate = (float) (_textureTranslationRate + (Math.random() - 0.5) * 0.003f);
    	// Lies 28 degrees from +X in the XY plane, at the planet's z; centre (0,0,0) and radius 10
    	// give about (8.83, 4.69, 0).
    	_northPole = new float[] { (float)(_position.x + _planetRadius * Math.cos(Math.toRadians(28))), (float)(_position.y + _planetRadius * Math.sin(Math.toRadians(28))), _position.z };
    	
    	mTranslationMatrix = new float[16];
    	this.MVPMatrix = new float[16];
    	
    	// A default atmosphere is made only at detail 0, for a planet with no atmosphere and a
    	// texture resource; its thickness depends on which texture it is, and any texture not
    	// listed gets none.
    	if (options.detail == 0 && planet.getAtmosphere() == null && planet.getTextureResourceID() != null) {
    		PlanetDef.AtmosphereDef atmos = null;
            switch(planet.getTextureResourceID())
    		{
    			case R.drawable.mars_colour:
    				atmos = planet.new AtmosphereDef();
    				atmos.thickness = 1f;
    			break;
    			case R.drawable.venus_colour:
    				atmos = planet.new AtmosphereDef();
    				atmos.thickness = 2.5f;
    			break;
    			case R.drawable.dagobah_colour:
    			case R.drawable.dante_colour:
    			case R.drawable.earth_combi_colour:
    			case R.drawable.earth_large_colour:
    			case R.drawable.dank_colour:
    			case R.drawable.serendip_colour:
    			case R.drawable.jinx_colour:
    				
    				atmos = planet.new AtmosphereDef();
    				atmos.thickness = 1.5f;
    			break;
    		}
            
            if (atmos != null && _options.EnableAtmospheres) {
        		// A height that is not positive defaults to a tenth of the radius, so radius 10
        		// gives 1.
        		if (atmos.height <= 0) {
            		atmos.height = planet.getRadius() * 0.1f;        			
            	}
        		if (atmos.colour == null) {
        			atmos.colour = planet.getColor().clone();
        		}
        		planet.setAtmosphere(atmos);
        	}
    	}
        // With atmospheres off, any atmosphere on the PlanetDef is removed, one given by the
        // caller included, so hasAtmosphere then returns false.
        if (!_options.EnableAtmospheres) {
        	planet.setAtmosphere(null);
        }
        
        float radius = _planetRadius;
        // The square grows by the atmosphere height only when the halo will be drawn, so halo
        // pixels outside the disc are still covered; radius 10 with height 1 puts the corners 11
        // from the centre in x and y, at z = 11.
        if (planet.getAtmosphere() != null && options.detail == 0) {
        	radius += planet.getAtmosphere().height;
        }
        //TODO: angle the bounds quad with the camera so it aligns
        final float[] coords = new float[] {
        		_position.x - radius, _position.y - radius, radius,
        		_position.x + radius, _position.y - radius, radius,
        		_position.x + radius, _position.y + radius, radius,
        		_position.x - radius, _position.y + radius, radius,
        	};

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                coords.length * 4);
        // GL reads vertex data in the device's native byte order, so the buffer must use it.
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        // After the put, the position sits at the end; it is reset to 0 below so
        // glVertexAttribPointer reads from the first vertex.
        vertexBuffer.put(coords);
        ((Buffer) vertexBuffer).position(0);
        
        // must build up source items before anything that needs it
        String saVertexShader = buildVertexShader();
        // Each flag chooses shader pieces; the lookups below and the uploads in draw test the same
        // conditions, as a uniform the shader doesn't declare has no location.
        String saFragmentShader = buildFragmentShader(_textureDataHandle != null, _bumpTextureHandle != null, _cloudTextureHandle != null, _glowTextureHandle != null, options.detail == 0 && planet.getAtmosphere() != null);

        // prepare shaders and OpenGL program
        mProgram = UtilsGL.createProgram(
                saVertexShader,
                saFragmentShader);

        // vPosition is the only attribute; the vertex shader passes its world position on as
        // vVPosition.
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        UtilsGL.checkGlError("glGetAttribLocation");
        
        // These uniforms are declared in every shader built, whatever the flags.
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
        mMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
        UtilsGL.checkGlError("glGetUniformLocation");
        mPlanetPosHandle =  GLES20.glGetUniformLocation(mProgram, "planetPos");
        UtilsGL.checkGlError("glGetUniformLocation");
        mCameraPosHandle =  GLES20.glGetUniformLocation(mProgram, "cameraPos");
        UtilsGL.checkGlError("glGetUniformLocation");
        mNorthPoleHandle =  GLES20.glGetUniformLocation(mProgram, "northPole");
        UtilsGL.checkGlError("glGetUniformLocation");
        mPlanetRadiusHandle =  GLES20.glGetUniformLocation(mProgram, "planetRadius");
        UtilsGL.checkGlError("glGetUniformLocation");
        
        // Handles in these blocks stay 0 when their feature is off; draw uses them only under the
        // same tests.
        if (_textureDataHandle != null) {
        	mTexTransXHandle = GLES20.glGetUniformLocation(mProgram, "texTransX");
            UtilsGL.checkGlError("glGetUniformLocation");
            
            mTexTransYHandle = GLES20.glGetUniformLocation(mProgram, "texTransY");
            UtilsGL.checkGlError("glGetUniformLocation");
            
            mTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_Texture");
            UtilsGL.checkGlError("glGetUniformLocation");
        }
        
        if (_bumpTextureHandle != null) {
        	mBumpUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_Bump");
            UtilsGL.checkGlError("glGetUniformLocation");
        }
        
        if (_cloudTextureHandle != null) {
        	mCloudTransXHandle = GLES20.glGetUniformLocation(mProgram, "cloudTransX");
            UtilsGL.checkGlError("glGetUniformLocation");
        	
        	mCloudUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_Cloud");
            UtilsGL.checkGlError("glGetUniformLocation");
        }
        
        // draw tests this again through the shared PlanetDef, so its atmosphere must stay as it is
        // here for these handles to match the shader.
        if (options.detail == 0 && planet.getAtmosphere() != null) {
            mAtmosColorHandle = GLES20.glGetUniformLocation(mProgram, "atmosColor");
            UtilsGL.checkGlError("glGetUniformLocation");
        	mAtmosHeightHandle = GLES20.glGetUniformLocation(mProgram, "maxAtmosHeight");
            UtilsGL.checkGlError("glGetUniformLocation");
        	mAtmosThicknessHandle = GLES20.glGetUniformLocation(mProgram, "thickness");
            UtilsGL.checkGlError("glGetUniformLocation");
    	}
    }
    
    /**
     * Advances both offsets by rate times elapsed time and wraps each back into [-0.5, 0.5] by one
     * whole unit; 0.49 plus 0.005 × 4 gives 0.51, which becomes -0.49. Each test shifts only once,
     * so one step of more than a unit can leave a value out of range.
     */
    public void update(float seconds)
    {
    	_textureTranslationX +=  _textureTranslationRate * seconds;
    	_cloudTranslation +=  _cloudTranslationRate * seconds;
    	if (_textureTranslationX > 0.5f) {
    		_textureTranslationX -= 1;
    	}
    	if (_cloudTranslation > 0.5f) {
    		_cloudTranslation -= 1;
    	}
    	if (_textureTranslationX < -0.5f) {
    		_textureTranslationX += 1;
    	}
    	if (_cloudTranslation < -0.5f) {
    		_cloudTranslation += 1;
    	}
    }
    
    /**
     * Always throws; callers must use the overload that also takes the camera position.
     */
    @Override
    public void draw(final float[] arena_VPMatrix, final float[] arena_VMatrix, final Lighting theLighting) {
    	throw new UnsupportedOperationException("Please use draw(float[] arena_VPMatrix, float[] arena_VMatrix, float[] arena_ProjMatrix, Lighting theLighting, Vector3D cameraPos)");
    }
    
    /**
     * Must run on the GL thread after construction. It aims the square at the camera, builds the
     * model and MVP matrices, binds each present texture to its own unit and uploads every uniform
     * the built shader declares, then draws.
     */
    public void draw(final float[] arena_VPMatrix, final Lighting theLighting, final Vector3D cameraPos) {
    	// x and y are negated and z kept, the same convention desNormal uses below, so the
    	// shader's camera and the square's facing agree.
    	_arrCameraPos[0] = -cameraPos.x;
    	_arrCameraPos[1] = -cameraPos.y;
    	_arrCameraPos[2] = cameraPos.z;
    	_arrCameraPos[3] = 1;
    	
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);
        
        Matrix.setIdentityM(mTranslationMatrix, 0);
        
        // Vector from the planet centre to the camera in that convention; dividing by its length h
        // makes it a unit vector. The camera must not sit at the centre, where h is 0.
        desNormal[0] = -cameraPos.x - _position.x;
        desNormal[1] = -cameraPos.y - _position.y;
        desNormal[2] = cameraPos.z - _position.z;
        
        float h = (float)Math.sqrt((desNormal[0]*desNormal[0]) + (desNormal[1]*desNormal[1]) + (desNormal[2]*desNormal[2]));
        desNormal[0] = desNormal[0] / h;
        desNormal[1] = desNormal[1] / h;
        desNormal[2] = desNormal[2] / h;
        
        // Translate, rotate, translate back: on a vertex this moves the centre to the origin,
        // turns it and moves it back, so the square turns about the planet centre, not the world
        // origin.
        Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, _position.z);
        // Rotates the quad about the axis (-n.y, n.x, 0) by acos(n.z), which turns the +Z normal
        // onto the direction to the camera, so the quad faces the viewer. Straight along +Z or -Z
        // the axis is zero-length, so the quad is left as it is, or turned half way about Y.
        if (desNormal[0] != 0 || desNormal[1] != 0) {
            Matrix.rotateM(mTranslationMatrix, 0, (float)Math.toDegrees(Math.acos(desNormal[2])), -desNormal[1], desNormal[0], 0);
        } else if (desNormal[2] < 0) {
            Matrix.rotateM(mTranslationMatrix, 0, 180f, 0, 1, 0);
        }
		Matrix.translateM(mTranslationMatrix, 0, -_position.x, -_position.y, -_position.z);

		// No code here sets the shader's u_directionalLight1, u_pointLight1 or u_material
		// uniforms; this call gets the program, after glUseProgram has made it current for uniform
		// updates.
		theLighting.applyToProgrm(mProgram);
        
		// Apply a ModelView Projection transformation
        Matrix.multiplyMM(MVPMatrix, 0, arena_VPMatrix, 0, mTranslationMatrix, 0);

        // Colour, bump and cloud maps go to texture units 0, 1 and 2, and each sampler uniform is
        // set to its unit number.
        if (_textureDataHandle != null) {
        	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureDataHandle);
        	GLES20.glUniform1i(mTextureUniformHandle, 0);
			GLES20.glUniform1f(mTexTransXHandle, _textureTranslationX);
			GLES20.glUniform1f(mTexTransYHandle, _textureTranslationY);
        }
        
        if (_bumpTextureHandle != null) {
        	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _bumpTextureHandle);
        	GLES20.glUniform1i(mBumpUniformHandle, 1);
        }
        
        if (_cloudTextureHandle != null) {
        	GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _cloudTextureHandle);
        	GLES20.glUniform1i(mCloudUniformHandle, 2);
			GLES20.glUniform1f(mCloudTransXHandle, _cloudTranslation);
        }
        
        // Set color for drawing the triangle
        GLES20.glUniform4f(mColorHandle, 
        		_color[0],
        		_color[1],
        		_color[2],
        		_color[3]);
        
        // w is 1 here and in the camera position, and a three-float vertex also gets w 1, so the
        // differences in the shader have w 0 and its four-component normalize acts on xyz alone.
        GLES20.glUniform4f(mPlanetPosHandle, 
        		_position.x,
        		_position.y,
        		_position.z,
        		1);
        GLES20.glUniform4f(mCameraPosHandle, 
        		_arrCameraPos[0],
        		_arrCameraPos[1],
        		_arrCameraPos[2],
        		_arrCameraPos[3]);
        
        GLES20.glUniform3f(mNorthPoleHandle, 
        		_northPole[0],
        		_northPole[1],
        		_northPole[2]);
        
        GLES20.glUniform1f(mPlanetRadiusHandle, _planetRadius);
        
        // Same test as the constructor's lookup; colour, height and thickness are read from the
        // PlanetDef on each draw.
        if (_options.detail == 0 && _planetDef.getAtmosphere() != null) {
	        GLES20.glUniform4f(mAtmosColorHandle, 
	        		_planetDef.getAtmosphere().colour[0],
	        		_planetDef.getAtmosphere().colour[1],
	        		_planetDef.getAtmosphere().colour[2],
	        		_planetDef.getAtmosphere().colour[3]);
	        GLES20.glUniform1f(mAtmosHeightHandle, _planetDef.getAtmosphere().height);
	        GLES20.glUniform1f(mAtmosThicknessHandle, _planetDef.getAtmosphere().thickness);
        }
        
        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);
        // The model matrix alone goes to uMMatrix, so the vertex shader can pass world positions
        // of the corners, from which the fragment shader aims each pixel's ray.
        GLES20.glUniformMatrix4fv(mMMatrixHandle, 1, false, mTranslationMatrix, 0);
		
        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                                     GLES20.GL_FLOAT, false,
                                     vertexStride, vertexBuffer);
        // Draw the triangle
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);

		
	}

    /**
     * Returns the array itself, so changing it changes the colour uploaded on the next draw.
     */
    @Override
    public float[] getColor() {
		return _color;
	}

    @Override
    public Vector3D getPosition() {
		// Returns the stored vector itself; the square's vertices were built from it once, in the
		// constructor.
		return _position;
	}
	
	/**
	 * Reads the shared PlanetDef now, so it reflects any atmosphere added or cleared in the
	 * constructor.
	 */
	public boolean hasAtmosphere() {
		return _planetDef.getAtmosphere() != null;
	}
	
	/**
	 * Fills the placeholders in fragmentShaderCode2: [declarations] with the chosen features'
	 * uniforms, [bounds] with the discard test for the sphere or the atmosphere shell, [uvCalc]
	 * with texture coordinates and optional bump, and [fragColour] with the colour steps followed
	 * by the atmosphere blend or a plain write of planetCol.
	 */
	private String buildFragmentShader(boolean hasTexture, boolean hasBump, boolean hasClouds, boolean hasGlow, boolean hasAtmosphere) {
		String s = "";
		String u = fragmentShaderCode2;
		String declarations = "";
		String atmosClipping = hasAtmosphere ? fs_dec_bounds_atmos_true : fs_dec_bounds_atmos_false;
		// A bump map without a colour texture still needs texTransX and texTransY, which the bump
		// lookup reads, so they are declared on their own.
		String colourDec = (hasTexture ? fs_dec_texture : (hasBump ? "uniform mediump float texTransX;uniform mediump float texTransY;" : "")) +
				(hasBump ? fs_dec_bump : "") +
				(hasClouds ? fs_dec_clouds : "") +
				(hasGlow ? fs_dec_glow : "");
		declarations = hasAtmosphere ? (declarations + colourDec + fs_dec_atmosphere) : (declarations + colourDec);
		
		u = u.replace("[declarations]", declarations);
		u = u.replace("[bounds]", atmosClipping);
		
		String uvCalculation = "";
		if (hasTexture || hasBump) {
			uvCalculation = hasBump ? uvCalc_bump : uvCalc;
			// uvCalc_bump already has [bumpCalc] filled in, so this only changes uvCalc, where it
			// removes the placeholder.
			uvCalculation = uvCalculation.replace("[bumpCalc]", hasBump ? bumpCalc : "");
		}
		
		u = u.replace("[uvCalc]", uvCalculation);
		
		String colourWork = "";
		if (hasTexture) {
			colourWork = hasClouds ? textureWorkShader_cloud : textureWorkShader;
			colourWork = colourWork.replace("[cloudWork]", hasClouds ? cloudWorkShader : "");
		} else {
			// Without a colour texture the surface is lit vColor; clouds add nothing then, as only
			// the textured pieces sample u_Cloud.
			colourWork = noTextureWorkShader;
		}
		
		String atmosphereColourWork = hasAtmosphere ? atmosphereWorkShader : noAtmosphereWorkShader;
		
		u = u.replace("[fragColour]", hasAtmosphere ? colourWork + atmosphereColourWork : colourWork + fs_work_noatmos);
		
		s = u;
		
		return s;
	}
	
	private String buildVertexShader() {
		return vs;
	}
	
	
	private String fs_dec_texture = "uniform lowp sampler2D u_Texture;uniform mediump float texTransX;uniform mediump float texTransY;";
	private String fs_dec_bump = "uniform lowp sampler2D u_Bump;";
	private String fs_dec_clouds = "uniform lowp sampler2D u_Cloud;uniform mediump float cloudTransX;";
	private String fs_dec_glow = "";
	/**
	 * Besides the atmosphere uniforms it declares globals that atmosphereBounds writes and
	 * atmosphereWorkShader reads.
	 */
	private String fs_dec_atmosphere = "uniform lowp vec4 atmosColor;uniform mediump float maxAtmosHeight;uniform mediump float thickness;vec4 i1_at;mediump vec3 v_ecNormal_at;mediump vec4 diffuseLight_at;mediump vec4 lightColor_at;";

	/**
	 * Maps longitude atan(z, x) and latitude asin(y) of the unit normal into [0, 1]: normal
	 * (1,0,0) gives (0.5, 0.5), (0,0,1) gives (0.75, 0.5) and (0,1,0) gives v = 0. Only pixels
	 * inside the disc get uv.
	 */
	private String uvCalc = "vec2 uv; if (distanceFromCentre < planetRadius) { uv = vec2(atan(v_ecNormal.z, v_ecNormal.x)/(2.0*pi) + 0.5, 0.5 - asin(v_ecNormal.y)/pi);[bumpCalc]}";

	/**
	 * Builds a matrix whose third column is the surface normal and whose other two are cross
	 * products of it, then maps the bump texel from [0, 1] to [-1, 1]; a flat texel (0.5, 0.5, 1)
	 * becomes (0, 0, 1), which returns the normal unchanged. It uses the colour map's offsets, so
	 * bumps move with the surface.
	 */
	private String bumpCalc = "vec3 tonorth = normalize(vec3(i1) + northPole * planetRadius);" +
			"vec3 bitangent = cross(v_ecNormal, tonorth);" +
			"vec3 tangent = cross(v_ecNormal, bitangent);" +
			"mat3 tbn = mat3(tangent, bitangent, v_ecNormal );"+
			"v_ecNormal = tbn * normalize(texture2D(u_Bump, vec2(uv.x + texTransX, uv.y + texTransY)).rgb * 2.0 - 1.0);";

	/**
	 * Java sets these fields in text order, so uvCalc and bumpCalc must stay above this line; the
	 * same holds for textureWorkShader_cloud and the two bounds fields.
	 */
	private String uvCalc_bump = uvCalc.replace("[bumpCalc]", bumpCalc);

	/**
	 * atmosDepth is 1 over the disc and falls linearly to 0 at the shell edge; with R 10 and H 1,
	 * d 10.5 gives 0.5. Inside the disc it shrinks by up to half over the first unit in.
	 * Scattering weighs the ray length from the shell entry to projC, less the part inside the
	 * planet, by that depth and divides by R + H; thickness scales it to an alpha in [0, 1].
	 * Outside the disc the lit atmosphere colour is drawn at that alpha; over it, the planet
	 * colour is mixed toward it with alpha 1.
	 */
	private String atmosphereWorkShader = " float atmosDepth = min((maxAtmosHeight + planetRadius) - distanceFromCentre, maxAtmosHeight) / maxAtmosHeight; " +
			"if (distanceFromCentre < planetRadius) { " +
			"\tatmosDepth = atmosDepth * (1.0 - 0.5 * clamp(planetRadius-distanceFromCentre, 0.0, 1.0)); } " +
			"float scattering = (distance(projC, i1_at)*atmosDepth - max(planetRadius - distanceFromCentre, 0.0)*atmosDepth) / (maxAtmosHeight + planetRadius); " +
			"float atmosAlpha =  min(max(scattering*thickness, 0.0), 1.0); " +
			"if (distanceFromCentre > planetRadius) { " +
			"gl_FragColor = lightColor_at * vec4(atmosColor.r, atmosColor.g, atmosColor.b, atmosAlpha); " +
			"} else { " +
			"gl_FragColor = vec4(1.0 - atmosAlpha) * planetCol + vec4(atmosAlpha) * lightColor_at * atmosColor; gl_FragColor[3] = 1.0; }";
	
	private String noAtmosphereWorkShader = "gl_FragColor = planetCol;";
	
	/**
	 * Samples the colour map only inside the disc; elsewhere planetCol stays 0.
	 */
	private String textureWorkShader = "if (distanceFromCentre < planetRadius) {planetCol = (lightColor) * texture2D(u_Texture, vec2(uv.x + texTransX, uv.y + texTransY));[cloudWork]}"; 
	
	/**
	 * Clouds are added onto the lit surface, weighted by the cloud texel's alpha and lit by the
	 * same light; they scroll only in u, by cloudTransX, at their own rate.
	 */
	private String cloudWorkShader = "vec4 cloudCol = texture2D(u_Cloud, vec2(uv.x + cloudTransX, uv.y));" +
			"planetCol = vec4(1.0) * planetCol + lightColor * vec4(cloudCol.a) * cloudCol;";
	
	/**
	 * Lit flat colour, computed for every pixel that passes the bounds test.
	 */
	private String noTextureWorkShader = "planetCol = (lightColor) * vColor;";

	private String textureWorkShader_cloud = textureWorkShader.replace("[cloudWork]", cloudWorkShader);
	
	/**
	 * Discards rays that miss the shell of radius R + H, then finds where the ray enters that
	 * shell the way main finds i1 for the planet, and lights that point with the directional and
	 * point lights.
	 */
	private String atmosphereBounds = "if (distanceFromCentre > planetRadius + maxAtmosHeight) discard; " +
			"  float c_at = sqrt(pow(planetRadius + maxAtmosHeight, 2.0) - pow(distanceFromCentre, 2.0)); " +
			"   float di1_at = length(projC - cameraPos) - c_at; " +
			"   i1_at = cameraPos + normalize(a) * di1_at; " +
			"  v_ecNormal_at = vec3(normalize(i1_at - planetPos)); " +
			"  float ecNormalDotLightDirection_at = max(0.0, dot(v_ecNormal_at, u_directionalLight1.direction));" + 
		    "\tdiffuseLight_at = ecNormalDotLightDirection_at * u_directionalLight1.diffuseColor;" +	
			"\tlightColor_at = u_directionalLight1.ambientColor + diffuseLight_at; " +
			"  lightColor_at += addPointLight(u_pointLight1, i1_at, v_ecNormal_at);";
	
	/**
	 * Discards every pixel whose ray passes farther than one radius from the centre, which cuts
	 * the square down to a disc.
	 */
	private String noAtmosphereBounds = "if (distanceFromCentre > planetRadius) discard;";
	
	private String fs_dec_bounds_atmos_true = atmosphereBounds;
	private String fs_dec_bounds_atmos_false = noAtmosphereBounds;
	private String fs_work_noatmos = "gl_FragColor = planetCol;";
	
	
	/**
	 * Passes each corner's world position, from uMMatrix, and the vector from the camera to the
	 * planet centre, which is the same at every vertex.
	 */
	private String vs =
		    "precision highp float;" +
		    "uniform mediump vec4 cameraPos;" +
		    "uniform mat4 uMVPMatrix;" +
		    "uniform mat4 uMMatrix;" +
		    "uniform mediump vec4 planetPos;" +
		    "attribute vec4 vPosition;" +
		    "varying vec4 vVPosition;" +
		    "struct DirectionalLight {" +
		    "vec3 direction;" +
		    "vec3 halfplane;" +
		    "vec4 ambientColor;" +
		    "    vec4 diffuseColor;" +
		    "vec4 specularColor;" +
			"};" +
		    "vec4 b;" +
		    "varying vec4 v_b;" +
		    "void main() {" +
		    "  vVPosition = uMMatrix * vPosition;" +
		    "  gl_Position = uMVPMatrix * vPosition;" +
		    "  b = planetPos - cameraPos;" +
		    "  v_b = b;" + // direction of planet from camera
		    "}";


	/**
	 * main casts a ray a from cameraPos through the pixel's point on the square; projC is the
	 * ray's point nearest the centre and distanceFromCentre d its miss distance. With half chord c
	 * = sqrt(R² - d²), the near hit is i1 = cameraPos + a·(|projC - cameraPos| - c); a camera 100
	 * from a radius-10 planet, aimed at its centre, gives d = 0, c = 10 and a hit 90 away.
	 * addPointLight adds nothing when the attenuation is at most 0.0001, otherwise diffuse times
	 * N·L over 0.0001 + q·dist².
	 */
	private String fragmentShaderCode2 =
		    	"precision highp float;" +
		    	"const mediump float pi = 3.141592653589793;" +
		    			   "uniform lowp vec4 vColor;" +
		    			   "uniform mediump vec4 cameraPos;" +
		    			   "uniform mediump vec4 planetPos;" +
		    			   "varying vec4 vVPosition;" +
		    			   "uniform mediump float planetRadius;" +
		    			   "varying vec4 v_b;" +
		    			   "uniform vec3 northPole;" +
		    			   
		    			   "vec4 i1;" +
		    			   "mediump vec3 lightDir;" +
		    			   "varying vec3 v_ecPos;" +
		    			   "[declarations]" +
		    			   
		    				"struct Material {" +
		    					"vec4 ambientFactor;" +
		    					"vec4 diffuseFactor;" +
		    					"vec4 specularFactor;" +
		    					"float shininess;" +
		    				"};" +
		    				"uniform Material u_material;" +
		    						   
		    			   "struct DirectionalLight {" +
		    						   "vec3 direction;" +
		    						   "vec3 halfplane;" +
		    						   "vec4 ambientColor;" +
		    						   "    vec4 diffuseColor;" +
		    						   "vec4 specularColor;" +
		    						   "};" +
		    						   "struct PointLight {" +
		    						   "vec3 halfplane;" +
		    						   "float quadraticAttenuation;" +
		    						   "vec4 position;" +
		    						   "vec4 ambientColor;" +
		    						   "    vec4 diffuseColor;" +
		    						   "vec4 specularColor;" +
		    						   "};" +
				    			"uniform PointLight u_pointLight1;" +
				    			"uniform DirectionalLight u_directionalLight1;" +
		    			   
		    			   "vec4 addPointLight(in PointLight theLight, in vec4 fragmentPos, in vec3 normal) {" +
		    						   "if (theLight.quadraticAttenuation > 0.0001) {" +
		    						  "lightDir = (theLight.position - fragmentPos).xyz;" +
		    						  "float dist = length(lightDir);" +
		    						  "float NdotL = max(dot(normal,normalize(lightDir)),0.0);" +
		    						   "if (NdotL > 0.0) {" +
		    						   "float att = 1.0 / (0.0001 + theLight.quadraticAttenuation * dist * dist);" +
		    						   "return att * (theLight.diffuseColor * NdotL);" +
		    						   "} else { return (vec4(0.0,0.0,0.0,0.0)); }" +
		    						   "} else { return (vec4(0.0,0.0,0.0,0.0)); }" +
		    						   "}" +
		    			   
		    		
			   "void main() { " +
				   "vec4 a = normalize(vVPosition - cameraPos); float projV = dot(a, v_b);  " +
				         // project planet center onto adjusted camera vector
				         "vec4 projC = cameraPos + a * projV; float distanceFromCentre = distance(projC, planetPos);" +
				         "[bounds]" +
				   // calculate intersection 1
				   // intersection1 is on the side closest to the camera
				   "   float c = sqrt(pow(planetRadius, 2.0) - pow(distanceFromCentre, 2.0));" +
				   "    float di1 = length(projC - cameraPos) - c;" +
				   "    i1 = cameraPos + a * di1;" +
				   "vec3 v_ecNormal = vec3(normalize(i1 - planetPos));" +
				   "[uvCalc]" +
			   "float ecNormalDotLightDirection = max(0.0, dot(v_ecNormal, u_directionalLight1.direction));" +
		   "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor;" +
		   "vec4 lightColor = u_directionalLight1.ambientColor + diffuseLight;" +
		   "lightColor += addPointLight(u_pointLight1, i1, v_ecNormal);" +
		   "vec4 planetCol = vec4(0.0);" +
				"[fragColour]" +
			"}";
	
}
