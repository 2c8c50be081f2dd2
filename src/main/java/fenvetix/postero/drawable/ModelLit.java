/*
 * Draws one triangle mesh with per-vertex lighting in OpenGL ES 2.0. The constructor copies
 * positions and normals into native-order direct buffers, builds a vertex and fragment shader
 * program and caches the attribute and uniform locations, so it needs a GL context current on the
 * calling thread. Each draw binds the program and lets a Lighting object upload its light
 * uniforms. It then sets the material from the single color field, passes the three matrices and
 * issues one glDrawArrays over all vertices. The lighting is computed in the vertex shader, and
 * the fragment shader only adds the interpolated directional and point-light colors.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.provider.UtilsGL;

public class ModelLit {
	
    /**
     * A single RGBA color used for the ambient, diffuse and specular material factors alike. It is
     * read on every draw, so a change shows on the next draw.
     */
    public float[] color;    
    
    /**
     * Never changed, so pow(x, 0.0) in the shader gives 1. The specular term is then the full
     * specular color times the material color wherever the normal has any positive dot product
     * with the half vector.
     */
    private float shininess = 0.0f;

    private FloatBuffer vertexBuffer;
    private FloatBuffer normalBuffer;
    
    /**
     * Kept only to derive the vertex count in draw.
     */
    private float[] _verts;

    private final String vertexShaderCode;
    private final String fragmentShaderCode;

    private final int mProgram;    
    private int mPositionHandle;
    private int mNormalHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;
    private int mMVMatrixHandle;
    private int mVMatrixHandle;
    private int mDisableLightingHandle;
    private int material_ambientFactor;
    private int material_diffuseFactor;
    private int material_specularFactor;
    private int material_shininess;

    static final int COORDS_PER_VERTEX = 3;

    /**
     * The normals use the same stride, so both arrays must hold three tightly packed floats per
     * vertex and the same number of vertices.
     */
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 12 bytes per vertex
      
    /**
     * Needs a current GL context on this thread. verts.length should be a multiple of 9 so that
     * draw covers whole triangles.
     */
    public ModelLit(float[] verts, float[] normals, float[] colors, float skippedShininess) {
    	color = new float[] {0.5f, 0.5f, 0.5f, 1.0f};
    	
    	_verts = verts;
    	
        // Four bytes per float. A direct buffer in native byte order lets GL read the data in
        // place.
        ByteBuffer bb = ByteBuffer.allocateDirect(verts.length * 4);
        bb.order(ByteOrder.nativeOrder());        
        vertexBuffer = bb.asFloatBuffer();
        // put leaves the position at the end of the data, so it is reset to 0 for GL to read from
        // the first float.
        vertexBuffer.put(verts);
        ((Buffer) vertexBuffer).position(0);
        
        ByteBuffer bb2 = ByteBuffer.allocateDirect(normals.length * 4);
        bb2.order(ByteOrder.nativeOrder());
        normalBuffer = bb2.asFloatBuffer();
        normalBuffer.put(normals);
        ((Buffer) normalBuffer).position(0);

        // Lighting is computed per vertex in eye space. The directional light adds ambient,
        // diffuse max(0, N·L) and specular pow(max(0, N·H), shininess) into vColor. Each of three
        // point lights adds a diffuse-only term into pl_Color, scaled by 1 / (q * d * d), where q
        // is its quadraticAttenuation. A point light with q <= 0 adds nothing; with q = 0.05 at
        // distance 2 the factor is 1 / (0.05 * 4) = 5. v_ecPos uses u_vMatrix while the normal
        // uses u_mvMatrix.
        vertexShaderCode = "uniform mat4 u_vMatrix;" +	
						"uniform mat4 u_mvMatrix;" +
						"uniform mat4 u_mvpMatrix;" +
						"attribute vec3 a_normal;"  +	
						"attribute vec4 a_position;" +	
						"uniform vec4 v_Color;" +
						"varying vec4 vColor;" +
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
						"uniform DirectionalLight u_directionalLight1;" +
						"varying vec3 v_ecNormal;" +
						"varying vec4 v_ecPos;" +
						"varying vec3 halfVector;" +
						"varying vec4 pl_Color;" +
						"struct PointLight {" +
						"vec3 halfplane;" +
			  			"float quadraticAttenuation;" +
			  			"vec3 position;" +
						"vec4 ambientColor;" +
						"    vec4 diffuseColor;" +
						"vec4 specularColor;" +
						"};" +
						"uniform PointLight u_pointLight1;" +
						"uniform PointLight u_pointLight2;" +
						"uniform PointLight u_pointLight3;" +
			  			"uniform int disableLighting;" +
			  			"vec3 lightDir;" +
			  			"vec4 resultColor;" +
			  			"vec4 addPointLight(in PointLight theLight) {" +
							"if (theLight.quadraticAttenuation > 0.0) {" +
							"resultColor = vec4(0.0);" +
							"lightDir = vec3(theLight.position[0] - v_ecPos[0], theLight.position[1] - v_ecPos[1], theLight.position[2] - v_ecPos[2]);" +
							"float dist = length(lightDir);" +
							"float NdotL = max(dot(v_ecNormal,normalize(lightDir)),0.0);" +
							"if (NdotL > 0.0) {" +
							"float att = 1.0 / (theLight.quadraticAttenuation * dist * dist);" +
							"resultColor = att * (u_material.diffuseFactor * theLight.diffuseColor * NdotL);" +
							"}" +
				  			"return (resultColor);" +
				  			"} else { return (vec4(0.0,0.0,0.0,0.0)); }}" +
			  			"void main() {" +
			  			"vec3 mcNormal = a_normal;" +			  			
			  			"v_ecPos = u_vMatrix * a_position;" +
			  			"vec3 ecNormal = vec3(u_mvMatrix * vec4(mcNormal, 0.0));" +	
			  			"ecNormal = ecNormal / length(ecNormal);" +
			  			"v_ecNormal = ecNormal;" +
			  			"gl_Position = u_mvpMatrix * a_position;" +
			  						
			  			"if (disableLighting != 1) {" +

			  			"float ecNormalDotLightDirection = max(0.0, dot(v_ecNormal, u_directionalLight1.direction));" +
			  			"float ecNormalDotLightHalfplane = max(0.0, dot(v_ecNormal, u_directionalLight1.halfplane));" +			  			
			  			"vec4 ambientLight = u_directionalLight1.ambientColor * u_material.ambientFactor;" +
						"vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;" +
						"vec4 specularLight = vec4(0.0);" +
			  			"if (ecNormalDotLightHalfplane > 0.0) {" +
			  				"specularLight = pow(ecNormalDotLightHalfplane, u_material.shininess) * u_directionalLight1.specularColor * u_material.specularFactor;"+
			  			"} vColor = ambientLight + diffuseLight + specularLight;" +
			  			"pl_Color = addPointLight(u_pointLight1);" +	
			  			"pl_Color += addPointLight(u_pointLight2);" +
			  			"pl_Color += addPointLight(u_pointLight3);" +
			  			"} else { vColor = v_Color; pl_Color = vec4(0.0); }" +
			  			"}";
        
        // Adds the two interpolated colors; no clamping is done here.
        fragmentShaderCode = "precision highp float;" +
        "varying vec4 vColor;" +
        "varying vec3 v_ecNormal;" +
        "varying vec4 pl_Color;" +
        "void main() {" +
        " gl_FragColor = vColor + pl_Color;" +
        "}";

        // Locations are fetched once here and reused on every draw. A name the shader compiler
        // drops as unused gives -1.
        mProgram = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
               
        //set attribute data
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
        mNormalHandle = GLES20.glGetAttribLocation(mProgram, "a_normal");
        UtilsGL.checkGlError("glGetAttribLocation");
        
        mDisableLightingHandle = GLES20.glGetUniformLocation(mProgram, "disableLighting");
        UtilsGL.checkGlError("glGetUniformLocation");
   
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
                        
        mMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
        
        mVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_vMatrix");
        UtilsGL.checkGlError("glGetUniformLocation");
        
        // Struct members are addressed by their full dotted names.
        material_ambientFactor = GLES20.glGetUniformLocation(mProgram, "u_material.ambientFactor");
        material_diffuseFactor = GLES20.glGetUniformLocation(mProgram, "u_material.diffuseFactor");
        material_specularFactor = GLES20.glGetUniformLocation(mProgram, "u_material.specularFactor");
        material_shininess = GLES20.glGetUniformLocation(mProgram, "u_material.shininess");
        UtilsGL.checkGlError("getting material");
    }

    public void setColor(float r, float g, float b, float a)
    {
    	color = new float[]{r, g, b, a};
    }
    
    /**
     * mvmMatrix goes to u_vMatrix, which gives the eye-space positions used for point-light
     * distances; mvMatrix goes to u_mvMatrix for normals; and mvpMatrix maps to clip space. The
     * vertex count is verts.length / 3, so 36 floats give 12 vertices, drawn as 4 triangles.
     */
    public void draw(float[] mvpMatrix, float[] mvMatrix, float[] mvmMatrix, Lighting lightsSystem) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);
        // Must follow glUseProgram, because Lighting writes its uniforms to whichever program is
        // current.
        lightsSystem.applyToProgrm(mProgram);
             
        // All three material factors get the same color, so only the light colors set the balance
        // of ambient, diffuse and specular.
        GLES20.glUniform4f(material_ambientFactor, color[0], color[1], color[2], color[3]);
        GLES20.glUniform4f(material_diffuseFactor, color[0], color[1], color[2], color[3]);
        GLES20.glUniform4f(material_specularFactor, color[0], color[1], color[2], color[3]);
        GLES20.glUniform1f(material_shininess, shininess);

        // A value of 0 keeps the lighting branch of the vertex shader active.
        GLES20.glUniform1i(mDisableLightingHandle, 0);
        
        // Enable a handle to the vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);        
        GLES20.glEnableVertexAttribArray(mNormalHandle);
        
        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
                                     GLES20.GL_FLOAT, false,
                                     vertexStride, vertexBuffer);
        
        // Normals are read as three floats per vertex with the same 12-byte stride as positions.
        GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX,
				                     GLES20.GL_FLOAT, false,
				                     vertexStride, normalBuffer);
     
        //setup transformation matrices
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        
        // GLES 2.0 accepts only false for transpose, so each array is read in column-major order
        // from offset 0.
        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mvMatrix, 0);
        
        GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, mvmMatrix, 0);
        
        // Draw the triangles
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, _verts.length / 3);
        
        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }
}
