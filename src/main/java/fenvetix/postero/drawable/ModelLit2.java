package fenvetix.postero.drawable;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;

public class ModelLit2 {

	final static int COORDS_PER_VERTEX = 3; 
	private final int vertexStride = COORDS_PER_VERTEX * 4; // # of bytes per vertex
	
	public float color[] = {0.75f, 0.75f, 0.75f, 1.0f};
	private float shininess=0;
	
	private boolean _wireFrame;
	private boolean _blnEnableLighting;
    private Integer _textureDataHandle;
    private Integer _glowTextureDataHandle;
    private float[] _UVs, _glowUVs;
    private float[] _glowColor;
	
    private FloatBuffer textureBuffer, glowTextureBuffer;
    private float[] _verts;
    private float _preScale;	
	
    private FloatBuffer vertexBuffer, normalBuffer;
    protected final int mProgram;
    private int mTextureUniformHandle, mGlowTextureUniformHandle;
    private int mTextureCoordinateHandle, mGlowTextureCoordinateHandle, mEnableGlowHandle,
    mGlowColorHandle, mPositionHandle, mNormalHandle, mDisableLightingHandle;
    private int mColorHandle, mMVPMatrixHandle, mMVMatrixHandle, mVMatrixHandle;
    private int material_ambientFactor, material_diffuseFactor, material_specularFactor, material_shininess;
    
    protected String vertexShaderCode = 
			// This matrix member variable provides a hook to manipulate
			// the coordinates of the objects that use this vertex shader
			"uniform mat4 u_vMatrix;" +
		    "uniform mat4 u_mvMatrix;" +
		    "uniform mat4 u_mvpMatrix;" +

		    "attribute vec3 a_normal;" + // Per-vertex normal information we will pass in.

			"attribute vec4 a_position;" + // Per-vertex position information we will pass in.

			"uniform vec4 v_Color;" +

			"varying vec4 vColor;" + // This will be passed into the fragment shader.

		    // Material
		    "struct Material {" +
		    		"vec4 ambientFactor;" +
		    		"vec4 diffuseFactor;" +
		    		"vec4 specularFactor;" +
		    		"float shininess;" +
		    "};" +
		    "uniform Material u_material;" +
		    
		    // Directional Light 1
		    "struct DirectionalLight {" +
		    		"vec3 direction;" +
		    		"vec3 halfplane;" + 
		    		"vec4 ambientColor;    " + //   ambient
		    		"vec4 diffuseColor;" + //   diffuse
		    		"vec4 specularColor;" +  // specular
		    "};" +
		    "uniform DirectionalLight u_directionalLight1;" +
		    
		    "varying vec3 v_ecNormal;" +
		    "varying vec3 v_ecPos;" +
		    
		    "varying vec3 halfVector;" +
		    
		    // Point Light
		    "varying vec4 pl_Color;" +  
		   
		    "struct PointLight {" +
		    		"vec3 halfplane;" + 
		    		"float quadraticAttenuation;" + 
		    		"vec4 position;" +
		    		"vec4 ambientColor;    " + 
		    	 	"vec4 diffuseColor;" +
		    		"vec4 specularColor;" +
  		    "};" +
  		   
  		    "uniform PointLight u_pointLight1;" +  
  		    "uniform PointLight u_pointLight2;" +
  		    "uniform PointLight u_pointLight3;" +
  		    
  		    "uniform int disableLighting;" +
  		    
  		    "vec3 lightDir;" +
  		    "vec4 resultColor;" +

		    "[extraDeclarations]" +
		    "vec4 addPointLight(in PointLight theLight) {" +
		    		"if (theLight.quadraticAttenuation > 0.0001) {" +  
 		    		"lightDir = vec3(theLight.position[0] - v_ecPos[0], theLight.position[1] - v_ecPos[1], theLight.position[2] - v_ecPos[2]);" +
		    		"float dist = length(lightDir);" +
		    		"float NdotL = max(dot(v_ecNormal,normalize(lightDir)),0.0);" +
		    		"if (NdotL > 0.0) {" +
		    		"float att = 1.0 / (0.0001 + theLight.quadraticAttenuation * dist * dist);" +
		    		"resultColor = att * (u_material.diffuseFactor * theLight.diffuseColor * NdotL);" +
		    		"} " +
		    		"else { return (vec4(0.0,0.0,0.0,0.0)); }" +
		    		"return (resultColor);} " +
		    		"else { return (vec4(0.0,0.0,0.0,0.0)); }}" +

		    // The entry point for our vertex shader.
			"void main() {" + 
			"[extraCommands]" +

			// Transform the vertex into eye space.
			"vec3 mcNormal = a_normal;" +
			"v_ecPos = vec3(u_vMatrix * a_position);" +

			// Transform the normal's orientation into eye space.
			"vec3 ecNormal = vec3(u_mvMatrix * vec4(mcNormal, 0.0));" +
			"ecNormal = ecNormal / length(ecNormal);" +
			"v_ecNormal = ecNormal;" +
			
			// gl_Position is a special variable used to store the final position.
			// Multiply the vertex by the matrix to get the final point in normalized screen coordinates.
			"gl_Position = u_mvpMatrix * a_position;" +
			
			"if (disableLighting != 1) {" +
				"float ecNormalDotLightDirection = max(0.0, dot(v_ecNormal, u_directionalLight1.direction));" + 
				"float ecNormalDotLightHalfplane = max(0.0, dot(v_ecNormal, u_directionalLight1.halfplane));" + 
		
				// The ambient term will always be present.
				"vec4 ambientLight = u_directionalLight1.ambientColor * u_material.ambientFactor;" +
		
				// Add the diffuse term.
				"vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;" +
		 
				//Calculate the specular light if the angle hits the material. Then add the specular light term.
				"vec4 specularLight = vec4(0.0);" + 
				"if (ecNormalDotLightHalfplane > 0.0) {" +
					"specularLight = pow(ecNormalDotLightHalfplane, u_material.shininess) * u_directionalLight1.specularColor * u_material.specularFactor;" +
				"} " +
				
				// Add all 3 lights together to create the final color output.
				"vColor = ambientLight + diffuseLight + specularLight;" + 
		        
				// Add point light
			    "pl_Color = addPointLight(u_pointLight1);" +
			    "pl_Color += addPointLight(u_pointLight2);" +
			    "pl_Color += addPointLight(u_pointLight3);" +
			"} " +
			"else {" + 
				" vColor = v_Color; " + 
				" pl_Color = vec4(0.0); " + 
			"}" +
		 "}";

    protected String vertexShaderCodeWithTexture = 
			// This matrix member variable provides a hook to manipulate
			// the coordinates of the objects that use this vertex shader
			"uniform mat4 u_vMatrix;" +
		    "uniform mat4 u_mvMatrix;" +
		    "uniform mat4 u_mvpMatrix;" +

		    "attribute vec3 a_normal;" + // Per-vertex normal information we will pass in.

			"attribute vec4 a_position;" + // Per-vertex position information we will pass in.

			"attribute vec2 a_TexCoordinate;" + // Per-vertex texture coordinate information we will pass in.
			"attribute vec2 a_glowTexCoordinate;" + // Per-vertex texture coordinate information we will pass in.
			
			"uniform vec4 v_Color;" +
			
			"varying vec4 vColor;" + // This will be passed into the fragment shader.
			"varying vec2 v_TexCoordinate;" + // This will be passed into the fragment shader.
			"varying vec2 v_glowTexCoordinate;" + // This will be passed into the fragment shader.
			
		    // Material
		    "struct Material {" +
		    		"vec4 ambientFactor;" +
		    		"vec4 diffuseFactor;" +
		    		"vec4 specularFactor;" +
		    		"float shininess;" +
		    "};" +
		    "uniform Material u_material;" +
		    
		    // Directional Light 1
		    "struct DirectionalLight {" +
		    		"vec3 direction;" +
		    		"vec3 halfplane;" + 
		    		"vec4 ambientColor;    " + //   ambient
		    		"vec4 diffuseColor;" + //   diffuse
		    		"vec4 specularColor;" +  // specular
		    "};" +
		    "uniform DirectionalLight u_directionalLight1;" +
		    
		    "varying vec3 v_ecNormal;" +
		    "varying vec3 v_ecPos;" +
		    
		    "varying vec3 halfVector;" +
		    
		    // Point Light
		    "varying vec4 pl_Color;" +
		    
		    "[extraDeclarations]" +
		    
		    "struct PointLight {" +
		    		"vec3 halfplane;" + 
		    		"float quadraticAttenuation;" + 
		    		"vec4 position;" +
		    		"vec4 ambientColor;    " + 
		    	 	"vec4 diffuseColor;" +
		    		"vec4 specularColor;" +
  		    "};" +
  		   
  		    "uniform PointLight u_pointLight1;" +  
  		    "uniform PointLight u_pointLight2;" +
  		    "uniform PointLight u_pointLight3;" +
  		    
  		    "uniform int disableLighting;" +
  		    
  		    "vec3 lightDir;" +
  		    "vec4 resultColor;" +
		    
		    "vec4 addPointLight(in PointLight theLight) {" +
		    		"if (theLight.quadraticAttenuation > 0.0001) {" +  
 		    		"lightDir = vec3(theLight.position[0] - v_ecPos[0], theLight.position[1] - v_ecPos[1], theLight.position[2] - v_ecPos[2]);" +
		    		"float dist = length(lightDir);" +
		    		"float NdotL = max(dot(v_ecNormal,normalize(lightDir)),0.0);" +
		    		"if (NdotL > 0.0) {" +
		    		"float att = 1.0 / (0.0001 + theLight.quadraticAttenuation * dist * dist);" +
		    		"resultColor = att * (u_material.diffuseFactor * theLight.diffuseColor * NdotL);" +
		    		"} " +
		    		"else { return (vec4(0.0,0.0,0.0,0.0)); }" +
		    		"return (resultColor);} " +
		    		"else { return (vec4(0.0,0.0,0.0,0.0)); }}" +

		    // The entry point for our vertex shader.
			"void main() {" + 
			"[extraCommands]" +
		    	// Transform the vertex into eye space.
			"vec3 mcNormal = a_normal;" +
			"v_ecPos = vec3(u_vMatrix * a_position);" +
			"v_TexCoordinate = a_TexCoordinate;" +
			"v_glowTexCoordinate = a_glowTexCoordinate;" +

			// Transform the normal's orientation into eye space.
			"vec3 ecNormal = vec3(u_mvMatrix * vec4(mcNormal, 0.0));" +
			"ecNormal = ecNormal / length(ecNormal);" +
			"v_ecNormal = ecNormal;" +
			
			// gl_Position is a special variable used to store the final position.
			// Multiply the vertex by the matrix to get the final point in normalized screen coordinates.
			"gl_Position = u_mvpMatrix * a_position;" +
			
			"if (disableLighting != 1) {" +
				"float ecNormalDotLightDirection = max(0.0, dot(v_ecNormal, u_directionalLight1.direction));" + 
				"float ecNormalDotLightHalfplane = max(0.0, dot(v_ecNormal, u_directionalLight1.halfplane));" + 
		
				// The ambient term will always be present.
				"vec4 ambientLight = u_directionalLight1.ambientColor * u_material.ambientFactor;" +
		
				// Add the diffuse term.
				"vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;" +
		 
				//Calculate the specular light if the angle hits the material. Then add the specular light term.
				"vec4 specularLight = vec4(0.0);" + 
				"if (ecNormalDotLightHalfplane > 0.0) {" +
					"specularLight = pow(ecNormalDotLightHalfplane, u_material.shininess) * u_directionalLight1.specularColor * u_material.specularFactor;" +
				"} " +
				
				// Add all 3 lights together to create the final color output.
				"vColor = ambientLight + diffuseLight + specularLight;" +
		
				// Add point lights
			    "pl_Color = addPointLight(u_pointLight1);" +
			    "pl_Color += addPointLight(u_pointLight2);" +
			    "pl_Color += addPointLight(u_pointLight3);" +
			"} " +
			"else {" + 
				" vColor = v_Color; " + 
				" pl_Color = vec4(0.0); " + 
			"}" +
		 "}";
		
	    protected String fragmentShaderCode = 
			"precision highp float;" +
			"varying vec4 vColor;" +
			"varying vec3 v_ecNormal;" +
			"varying vec4 pl_Color;" +
			
			"[extraDeclarations]" +
			"void main() { " +
				"[extraCommands]" +
				"gl_FragColor = vColor + pl_Color;" +
			"}";

	    protected String fragmentShaderCodeWithTexture = 
				"precision highp float;" +
				"varying vec4 vColor;" +
				"varying vec3 v_ecNormal;" +
				"varying vec4 pl_Color;" +
				"uniform vec4 glowColor;" +
				"uniform sampler2D u_Texture;" + 
				"uniform sampler2D u_glowTexture;" +
				"varying vec2 v_TexCoordinate;" +
				"varying vec2 v_glowTexCoordinate;" +
				"uniform int enableGlow;" +
						
			    "[extraDeclarations]" +

				"void main() { " +
				"[extraCommands]" +
				"if (enableGlow == 1) {" +
				"vec4 src = (vColor + pl_Color) * texture2D(u_Texture, v_TexCoordinate);" +
				"vec4 dst = texture2D(u_glowTexture, v_glowTexCoordinate) * glowColor;" +
				"gl_FragColor = clamp((src + dst) - (src * dst), 0.0, 1.0);" +
				"} " +
				"else {gl_FragColor = (vColor + pl_Color) * texture2D(u_Texture, v_TexCoordinate);}" +
				"}";
		
    // Set color with red, green, blue and alpha (opacity) values
    public void setColor(float r, float g, float b, float a) {
    	color = new float[] { r, g, b, a };
    }

    public void setGlowColor(float[] newColor) {
    	_glowColor = newColor;
    }
    
    public float[] getGlowColor() {
    	return _glowColor;
    }
    
    public void setWireframe(boolean blnWireFrame) {
    	_wireFrame = blnWireFrame;
    }
    
    public float getPreScale() {
    	return _preScale;
    }
	
    public ModelLit2(float[] vertexData, float[] normals, float[] uv, float[] glowUV, Integer textureDataHandle, Integer glowTextureDataHandle, 
    		float[] glowColor, Float preScale, boolean enableLighting) {
    	_blnEnableLighting = enableLighting;
    	
    	if (textureDataHandle != null || glowTextureDataHandle != null) {
	    	_textureDataHandle = textureDataHandle;
	        _glowTextureDataHandle = glowTextureDataHandle;
	        _UVs = uv;
	        _glowUVs = glowUV;
	        _glowColor = glowColor;
	        // Both texture paths build textureBuffer from uv, so uv is expected whenever either
	        // handle is given.
	        textureBuffer = TextureUtils.getTextureBuffer(_UVs);
	        if (_glowTextureDataHandle != null) {
		        if (_glowUVs != null) {
		        	glowTextureBuffer = TextureUtils.getTextureBuffer(_glowUVs);
		        }
		        else {
		        	// Without separate glow UVs the glow texture reuses the main coordinates, so
		        	// both attributes read the same buffer.
		        	glowTextureBuffer = textureBuffer;
		        }

	        }
    	}
        
        // The vertex array is copied before scaling, so the caller's array is never changed by
        // preScale; the copy also sets the vertex count used by draw.
        _verts = vertexData.clone();
    	if (preScale != null) {
    		_preScale = preScale.floatValue();
    		
    		for (int i=0; i<_verts.length; i++) {
    			_verts[i] = _verts[i]*preScale;
    		}
    	}
    	
        // initialize vertex buffer (4 bytes per float)
        ByteBuffer bb = ByteBuffer.allocateDirect(_verts.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(_verts);
        vertexBuffer.position(0);
        
    	// initialize vertex normal buffer
        ByteBuffer cn = ByteBuffer.allocateDirect(normals.length * 4);
        cn.order(ByteOrder.nativeOrder());
        normalBuffer = cn.asFloatBuffer();
        normalBuffer.put(normals);
        normalBuffer.position(0);
        
        // Placeholders must be replaced before the program is created below; subclasses override
        // this to inject their own declarations and commands.
        modifyShaders();
        
        //Uses texture shaders if textureDataHandle was found.
        if (_textureDataHandle == null) {
        	mProgram = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
        } else { 
	        mProgram = UtilsGL.createProgram(vertexShaderCodeWithTexture, fragmentShaderCodeWithTexture);
	        mTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_Texture");
	        mGlowTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_glowTexture");
	        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
	        mGlowTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_glowTexCoordinate");
	        mEnableGlowHandle = GLES20.glGetUniformLocation(mProgram, "enableGlow");
            mGlowColorHandle = GLES20.glGetUniformLocation(mProgram, "glowColor");
        }
                
        // get handle to vertex shader's vPosition member
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
        mNormalHandle = GLES20.glGetAttribLocation(mProgram, "a_normal");
        UtilsGL.checkGlError("glGetAttribLocation");

        //Does the model use Lighting.  
        mDisableLightingHandle = GLES20.glGetUniformLocation(mProgram, "disableLighting");
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "v_Color");
        UtilsGL.checkGlError("glGetUniformLocation");
        
        // get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");

        mMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");

        mVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_vMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
        
        // get handle to material's variables
        material_ambientFactor = GLES20.glGetUniformLocation(mProgram, "u_material.ambientFactor");
        material_diffuseFactor = GLES20.glGetUniformLocation(mProgram, "u_material.diffuseFactor");
        material_specularFactor = GLES20.glGetUniformLocation(mProgram, "u_material.specularFactor");
        material_shininess = GLES20.glGetUniformLocation(mProgram, "u_material.shininess");
        UtilsGL.checkGlError("getting material");

        // Runs last, after mProgram and every base handle are set, so subclasses can look up their
        // own locations in the linked program.
        gatherExtraHandles();
    }

    /**
     * Base version removes the placeholders so the shaders compile unchanged; an override must
     * still leave no placeholder text behind.
     */
    protected void modifyShaders() {
    	vertexShaderCode = vertexShaderCode.replace("[extraDeclarations]", "");
    	vertexShaderCode = vertexShaderCode.replace("[extraCommands]", "");
    	
    	vertexShaderCodeWithTexture = vertexShaderCodeWithTexture.replace("[extraDeclarations]", "");
    	vertexShaderCodeWithTexture = vertexShaderCodeWithTexture.replace("[extraCommands]", "");
    	
    	fragmentShaderCode = fragmentShaderCode.replace("[extraDeclarations]", "");
    	fragmentShaderCode = fragmentShaderCode.replace("[extraCommands]", "");
    	
    	fragmentShaderCodeWithTexture = fragmentShaderCodeWithTexture.replace("[extraDeclarations]", "");
    	fragmentShaderCodeWithTexture = fragmentShaderCodeWithTexture.replace("[extraCommands]", "");
    }
    
    protected void gatherExtraHandles() { }
    
    /**
     * One colour drives all three material factors, so ambient, diffuse and specular share the
     * same tint.
     */
    public void changeMaterial(float[] color) {
    	GLES20.glUniform4f(material_ambientFactor, color[0], color[1], color[2], color[3]);
    	GLES20.glUniform4f(material_diffuseFactor, color[0], color[1], color[2], color[3]);
    	GLES20.glUniform4f(material_specularFactor, color[0], color[1], color[2], color[3]);
    	
    	// v_Color is read only when disableLighting is 1, giving the flat colour of an unlit
    	// model.
    	GLES20.glUniform4f(mColorHandle, color[0], color[1], color[2], color[3]);// used when lighting is disabled
    }
    
    /**
     * Must run before draw, since it selects the program and binds the buffers draw relies on.
     */
    public void startDraw(Lighting lighting) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        if (_blnEnableLighting) {
	        //Lighting environment
	        if (lighting != null) {
	        	// The lighting uniforms are set only for lit models; a null lighting leaves the
	        	// program's earlier light values in place.
	        	lighting.applyToProgrm(mProgram);
	        }
	        
        }
        
        // Set color for drawing for this program.
        changeMaterial(this.color);
        
        // Shininess is always 0 here, so pow gives 1 and specular is full wherever the halfplane
        // dot is positive.
        GLES20.glUniform1f(material_shininess, shininess);
        
        //Disable Lighting
        if (_blnEnableLighting) {
        	GLES20.glUniform1i(mDisableLightingHandle, 0);
        }
        else {
           	GLES20.glUniform1i(mDisableLightingHandle, 1);        	
        }

        // Enable the "a_position" vertex attribute.
        GLES20.glEnableVertexAttribArray(mPositionHandle);    
        GLES20.glEnableVertexAttribArray(mNormalHandle);

        // Stride is 12 bytes, three floats, for tightly packed x, y, z positions.
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        
        // Normals reuse the position stride, so the normal array must hold three floats per
        // vertex, like positions.
        GLES20.glVertexAttribPointer(mNormalHandle, 3,
                GLES20.GL_FLOAT, false,
                vertexStride, normalBuffer);
        
        if (_textureDataHandle != null) {
	        // Set the active texture unit to texture unit 0.
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        
	        // Bind the texture to this unit.
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureDataHandle);
	 
	        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
	        GLES20.glUniform1i(mTextureUniformHandle, 0);
	        UtilsGL.checkGlError("glUniform1i");
        }
        
        // Glow needs the textured program, since enableGlow, glowColor and u_glowTexture exist
        // only in its fragment shader; _glowColor must hold four values.
        if (_textureDataHandle != null && _glowTextureDataHandle != null) {
        	GLES20.glUniform4f(mGlowColorHandle, _glowColor[0], _glowColor[1], _glowColor[2], _glowColor[3]);
			UtilsGL.checkGlError("glUniform4f");
			
        	// enableGlow is never reset to 0, so it stays 1 in the program after any glow draw.
        	GLES20.glUniform1i(mEnableGlowHandle, 1);
			UtilsGL.checkGlError("glUniform1i");
			
	        // Set the active texture unit to texture unit 1.
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	        UtilsGL.checkGlError("glActiveTexture");
	        
	        // Bind the texture to this unit.
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _glowTextureDataHandle);	
	        UtilsGL.checkGlError("glBindTexture");
	
	        GLES20.glUniform1i(mGlowTextureUniformHandle, 1);
	        UtilsGL.checkGlError("glUniform1i");
        }
        
        if (_textureDataHandle != null) {
	        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
	        UtilsGL.checkGlError("glEnableVertexAttribArray");

	        // Stride 8 means two packed floats per vertex, u and v.
	        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,
	        		8, textureBuffer);
	        UtilsGL.checkGlError("glVertexAttribPointer");
    	}
        
        if (_textureDataHandle != null && _glowTextureDataHandle != null) {
	        GLES20.glEnableVertexAttribArray(mGlowTextureCoordinateHandle);
	        UtilsGL.checkGlError("glEnableVertexAttribArray");
	        
	        GLES20.glVertexAttribPointer(mGlowTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false,
	        		8, glowTextureBuffer);
	        UtilsGL.checkGlError("glVertexAttribPointer");
        }

        // Runs after all base uniforms and attributes are set, so subclasses can add or override
        // values before draw.
        sendExtraParameters();
    }
    
    /**
     * Expects the matrices as 16-float column-major arrays, since transpose is false.
     */
    public void draw(float[] mvpMatrix, float[] mvMatrix, float[] vMatrix) {
        // Pass in the model/view/projection matrix.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, vMatrix, 0);
 
        // Wireframe draws the vertices as one connected strip in order, not as triangle outlines.
        if(_wireFrame) {//for wireframes
	        // Vertex count is the float count divided by 3; 36 floats give 12 vertices.
	        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, _verts.length/COORDS_PER_VERTEX);
	    }
	    else {    
	        // Draw the Objects
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, _verts.length/COORDS_PER_VERTEX);
	    }
    }
    
    protected void sendExtraParameters() {}
    
    /**
     * The normal attribute stays enabled after this.
     */
    public void endDraw() {
        // Disable vertex arrays
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mGlowTextureCoordinateHandle);
    }
}
