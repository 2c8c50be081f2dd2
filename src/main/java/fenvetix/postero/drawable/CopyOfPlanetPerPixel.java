/*
 * Draws a planet as a flat four-vertex quad, and its fragment shader ray-casts a sphere through
 * every pixel of that quad. The constructor builds the quad around the planet centre, compiles the
 * program and looks up all uniform and sampler handles once. The four-argument draw must run on
 * the GL thread after construction. It activates the program, fills the uniforms (camera, planet
 * centre, radius, colour, textures, matrices) and draws the quad. The shader then discards pixels
 * whose camera ray misses the sphere. For the rest it computes the near hit point, its normal,
 * spherical texture coordinates and directional lighting.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class CopyOfPlanetPerPixel implements ISphere {

     /**
      * Grey default that stays in use whenever a texture handle is given; the constructor replaces
      * it with the caller's array, by reference, only when the texture handle is null.
      */
     private float[] _color = { 0.5f, 0.5f, 0.5f, 1.0f };
     /**
      * Null means no texture or no bump map; draw checks each one separately before binding it to
      * texture unit 0 or 1.
      */
     private Integer _textureDataHandle, _bumpTextureHandle;
     
     private float _radius;     
     private Vector3D _position;
     
     // number of coordinates per vertex in this array
     static final int COORDS_PER_VERTEX = 3;
     /**
      * Reset to identity on every draw, so MVPMatrix ends up equal to the view-projection matrix
      * and uMMatrix leaves vertices in world coordinates.
      */
     protected float[] mTranslationMatrix;
     private float[] MVPMatrix;
     private FloatBuffer vertexBuffer;
     private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per
                                                             // float

     private float _planetRadius;

     /**
      * Passes the world-space vertex position to the fragment stage and sends planetPos -
      * cameraPos as v_b. Both uniforms have w = 1, so v_b has w = 0 and behaves as a pure
      * direction.
      */
     private final String vertexShaderCode =             
    		 "precision highp float;"
                     + "uniform vec4 cameraPos;"
                     + "uniform mat4 uMVPMatrix;"
                     + "uniform mat4 uMMatrix;"
                     + "uniform vec4 planetPos;"
                     + "attribute vec4 vPosition;"
                     + "varying vec4 vVPosition;"
                     
    	 		   	 + "struct DirectionalLight {"
                     + "vec3 direction;" 
                     + "vec3 halfplane;" 
                     + "vec4 ambientColor;" 
                     + "    vec4 diffuseColor;"
                     + "vec4 specularColor;" 
                     + "};" 
                     + "vec4 b;"
                     + "varying vec4 v_b;"
                     + "void main() {"
                     + "  vVPosition = uMMatrix * vPosition;"
                     + "  gl_Position = uMVPMatrix * vPosition;"
                     + "  b = planetPos - cameraPos;"
                     + "  v_b = b;"
                     + "}";

     // Vertex position attribute
     private int mPositionHandle;

     // Use to access and set the view transformation
     private int mMVPMatrixHandle;
	
     // Use to access and set the view transformation
     private int mMMatrixHandle;
     
     // The color of the sphere
     private int mColorHandle;
	
	 // Planet Center
     private int mPlanetPosHandle;
     
	 /**
	  * Reused by every draw call instead of allocating a new array each frame; it holds the camera
	  * position as sent to the cameraPos uniform.
	  */
	 float _arrCameraPos[] = new float[4];
	 // Camera Position
     private int mCameraPosHandle;
	
     private int mPlanetRadiusHandle;

     // Texture
     private int mTextureUniformHandle, mBumpUniformHandle, mUseTextureHandle;

     // Programm
     private final int mProgram;

     /**
      * For each fragment, a is the unit ray from the camera through the fragment, and projV =
      * dot(a, v_b) is the distance along it to the point projC nearest the planet centre. If projC
      * lies farther than planetRadius from the centre the ray misses and the pixel is discarded.
      * Otherwise c is the half-chord and the near hit lies at di1 = |projC - camera| - c. Example:
      * camera at the origin, planet at (0,0,-10) with radius 2, ray straight ahead: projV = 10,
      * distance 0, c = 2, di1 = 8, hit (0,0,-8), normal (0,0,1).
      */
     private final String fragmentShaderCode2 = 
    		 "precision highp float;" 
                 + "const float pi = 3.141592653589793;" 
                 + "uniform vec4 vColor;" 
                 + "uniform float u_useTexture;" 
                 + "uniform vec4 cameraPos;" 
                 + "uniform vec4 planetPos;" 
                 + "varying vec4 vVPosition;" 
                 + "uniform float planetRadius;" 
                 + "varying vec4 v_b;" 
                 + "uniform sampler2D u_Texture;" 
                 + "uniform sampler2D u_Bump;" 
                 + "vec3 lightDir;"
                 + "varying vec3 v_ecPos;" 
                 + "varying vec3 v_ecNormal;" 
                 + "struct Material {"
                 + "vec4 ambientFactor;" 
                 + "vec4 diffuseFactor;" 
                 + "vec4 specularFactor;"
                 + "float shininess;" 
                 + "};" 
                 + "uniform Material u_material;"
                 + "struct DirectionalLight {" 
                 + "vec3 direction;" 
                 + "vec3 halfplane;" 
                 + "vec4 ambientColor;" 
                 + "    vec4 diffuseColor;" 
                 + "vec4 specularColor;" 
                 + "};" 
                 + "struct PointLight {"
                 + "vec3 halfplane;" 
                 + "float quadraticAttenuation;"
                 + "vec3 position;" 
                 + "vec4 ambientColor;" 
                 + "    vec4 diffuseColor;" 
                 + "vec4 specularColor;"
                 + "};" 
                 + "uniform PointLight u_pointLight1;" 
                 + "uniform PointLight u_pointLight2;" 
                 + "uniform PointLight u_pointLight3;"
                 + "uniform DirectionalLight u_directionalLight1;"
                 + "vec4 addPointLight(in PointLight theLight) {" 
                 + "if (theLight.quadraticAttenuation > 0.0001) {"
                 + "lightDir = vec3(theLight.position[0] - v_ecPos[0], theLight.position[1] - v_ecPos[1], theLight.position[2] - v_ecPos[2]);"
                 + "float dist = length(lightDir);" 
                 + "float NdotL = max(dot(v_ecNormal,normalize(lightDir)),0.0);"
                 + "if (NdotL > 0.0) {"
                 + "float att = 1.0 / (0.0001 + theLight.quadraticAttenuation * dist * dist);"
                 + "return att * (u_material.diffuseFactor * theLight.diffuseColor * NdotL);" 
                 + "} else { return (vec4(0.0,0.0,0.0,0.0)); }" 
                 + "} else { return (vec4(0.0,0.0,0.0,0.0)); }" 
                 + "}" 
                 + "void main() { vec4 a = normalize(vVPosition - cameraPos); float projV = dot(a, v_b);  vec4 projC = cameraPos + a * projV; float distanceFromCentre = distance(projC, planetPos);" 
                 + "if (distanceFromCentre > planetRadius) discard;   float c = sqrt(pow(planetRadius, 2.0) - pow(distanceFromCentre, 2.0));    float di1 = length(projC - cameraPos) - c;    vec4 i1 = cameraPos + a * di1;" 
                 + "vec3 v_ecNormal = vec3(normalize(i1 - planetPos));" 
                 + "vec2 uv = vec2(-atan(-v_ecNormal.z, -v_ecNormal.x)/(2.0*pi) + 0.5, asin(-v_ecNormal.y)/pi) - 0.5;" 
                 + "vec3 v_bumpNormal = normalize(texture2D(u_Bump, uv).rgb * 2.0 - 1.0);" 
                 + "float ecNormalDotLightDirection = max(0.0, dot(v_ecNormal, u_directionalLight1.direction));"  
                 + "float lamberFactor= max (dot (u_directionalLight1.direction, v_bumpNormal), 0.0) ;"
                 + "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor;" 
                 + "vec4 lightColor = u_directionalLight1.ambientColor + diffuseLight;"
                 + "gl_FragColor = (lightColor) * mix(vColor, texture2D(u_Texture, uv), u_useTexture);" 
                 + "}";

     /**
      * planetRadius sets both the shader's sphere radius and the quad size; position is kept by
      * reference and read again on every draw.
      */
     public CopyOfPlanetPerPixel(float[] color, Vector3D position, Integer textureDataHandle,
             Integer bumpTextureHandle, float planetRadius) {

    	 // Use the given color only when there is no texture
         if (textureDataHandle == null)
             _color = color;
         _textureDataHandle = textureDataHandle;
         _bumpTextureHandle = bumpTextureHandle;
         
         // Set planet radius
         _planetRadius = planetRadius;

         // Set objects coordinates
         _position = position;

         // Allocated once here and overwritten in each draw, so drawing does not allocate
         // matrices.
         mTranslationMatrix = new float[16];
         MVPMatrix = new float[16];

         // square coordinates 3d
         float[] planetCoords = new float[COORDS_PER_VERTEX * 4];

         // The quad spans twice the radius on each side of the centre, 4 * radius in total, in the
         // z = 0 plane; position.z is ignored here. Example: centre (1,2) with radius 0.5 gives
         // corners from x = 0 to 2 and y = 1 to 3. Corners run counter-clockwise from bottom left,
         // which suits the triangle fan drawn in draw.
         planetCoords[0] = position.x - planetRadius * 2.0f;
         planetCoords[1] = position.y - planetRadius * 2.0f;
         planetCoords[2] = 0.0f;

         planetCoords[3] = position.x + planetRadius * 2.0f;
         planetCoords[4] = position.y - planetRadius * 2.0f;
         planetCoords[5] = 0.0f;

         planetCoords[6] = position.x + planetRadius * 2.0f;
         planetCoords[7] = position.y + planetRadius * 2.0f;
         planetCoords[8] = 0.0f;

         planetCoords[9] = position.x - planetRadius * 2.0f;
         planetCoords[10] = position.y + planetRadius * 2.0f;
         planetCoords[11] = 0.0f;

         // initialize vertex byte buffer for shape coordinates
         ByteBuffer bb = ByteBuffer.allocateDirect(
                 // (# of coordinate values * 4 bytes per float)
                 planetCoords.length * 4);

         // use the device hardware's native byte order
         bb.order(ByteOrder.nativeOrder());

         // create a floating point buffer from the ByteBuffer
         vertexBuffer = bb.asFloatBuffer();
         // add the coordinates to the FloatBuffer
         vertexBuffer.put(planetCoords);
         // set the buffer to read the first coordinate
         vertexBuffer.position(0);

         // Compile shaders program
         mProgram = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode2);

         // Get id "vPosition" variable inside vertexShader Code
         mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
         UtilsGL.checkGlError("glGetAttribLocation");

         // Get id "uMVPMatrix" variable inside vertexShader Code
         mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
         UtilsGL.checkGlError("glGetUniformLocation");

         // Get id "uMMatrix" variable inside vertexShader Code
         mMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMMatrix");
         UtilsGL.checkGlError("glGetUniformLocation");

         // Get id "vColor" variable inside fragmentShader Code
         mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
         UtilsGL.checkGlError("glGetUniformLocation");

         // Get id "planetPos" variable inside vertexShader Code
         mPlanetPosHandle = GLES20.glGetUniformLocation(mProgram, "planetPos");
         UtilsGL.checkGlError("glGetUniformLocation");

         // Get id "cameraPos" variable inside vertexShader Code
         mCameraPosHandle = GLES20.glGetUniformLocation(mProgram, "cameraPos");
         UtilsGL.checkGlError("glGetUniformLocation");

         // Get id "planetRadius" variable inside fragmentShader Code
         mPlanetRadiusHandle = GLES20.glGetUniformLocation(mProgram,
                     "planetRadius");
         UtilsGL.checkGlError("glGetUniformLocation");

         // The sampler handles are fetched even when no texture is given; draw only binds them
         // when the matching handle is non-null.
         mTextureUniformHandle = GLES20
                         .glGetUniformLocation(mProgram, "u_Texture");
         UtilsGL.checkGlError("glGetUniformLocation");

         mBumpUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_Bump");
         // Selects between vColor and the texture in the shader's mix: 1.0 gives the pure texture
         // colour and 0.0 the pure uniform colour.
         mUseTextureHandle = GLES20.glGetUniformLocation(mProgram, "u_useTexture");
         UtilsGL.checkGlError("glGetUniformLocation");
    	 
     }

    @Override
    public void draw(float[] vpMatrix, float[] projMatrix, Lighting lighting) {
         // This ISphere entry point cannot supply the camera position that the ray-sphere test
         // needs, so it always throws.
         throw new UnsupportedOperationException(
                 "Please use draw(float[] arena_VPMatrix, float[] arena_ProjMatrix, Lighting theLighting, Vector3D cameraPos)");             
     }
     
     /**
      * Writes camera, planet and matrix state into the shared program each call; vpMatrix supplies
      * the whole transform, while projMatrix is accepted but not read here.
      */
     public void draw(float[] vpMatrix, float[] projMatrix, Lighting lighting, Vector3D cameraPos) {     
         
	     // For light calculation
	     _arrCameraPos[0] = -cameraPos.x;
	     // The x and y components are stored with their signs flipped and z is stored unchanged
	     // before being sent as cameraPos.
	     _arrCameraPos[1] = -cameraPos.y;
	     // w = 1 marks a point, so cameraPos - planetPos and vVPosition - cameraPos in the shader
	     // have w = 0.
	     _arrCameraPos[2] = cameraPos.z;
	     _arrCameraPos[3] = 1.0f;
	
	     // Add program to OpenGL environment
	     GLES20.glUseProgram(mProgram);
	       
         // Reset the model matrix to identity
         Matrix.setIdentityM(mTranslationMatrix, 0);     

         // Lighting is handed this program to fill its light uniforms; the fragment shader reads
         // only u_directionalLight1 for ambient plus N·L diffuse.
         lighting.applyToProgrm(mProgram);

         // Set the ModelViewProjectionMatrix
         Matrix.multiplyMM(MVPMatrix, 0, vpMatrix, 0, mTranslationMatrix, 0);    
        
	     // Prepare the sphere data
	     if (_textureDataHandle != null) {
	    	// The colour texture goes on unit 0 and the bump map on unit 1, and each sampler is
	    	// pointed at the unit it was bound to.
	    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureDataHandle);
	        GLES20.glUniform1i(mTextureUniformHandle, 0);
	        UtilsGL.checkGlError("glUniform1i");	        
	     }
	     
	     // Bump
	     if(_bumpTextureHandle != null){
	    	// The shader samples u_Bump at the same spherical uv as the colour texture.
	    	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _bumpTextureHandle);
	        GLES20.glUniform1i(mBumpUniformHandle, 1);	        
	        UtilsGL.checkGlError("glUniform1i");
	     }

	     // Set color for drawing the square
	     GLES20.glUniform4f(mColorHandle, _color[0], _color[1], _color[2], _color[3]);
	     // Derived from the same null check as the binding above, so the shader only samples
	     // u_Texture when a texture was bound.
	     GLES20.glUniform1f(mUseTextureHandle, _textureDataHandle != null ? 1.0f : 0.0f);
	     UtilsGL.checkGlError("glUniform4fv");

	     // Set planet center
	     GLES20.glUniform4f(mPlanetPosHandle, _position.x, _position.y, _position.z, 1.0f);
	     UtilsGL.checkGlError("glUniform4fv");
	
	     // Set camera center
	     GLES20.glUniform4f(mCameraPosHandle, _arrCameraPos[0], _arrCameraPos[1], _arrCameraPos[2], _arrCameraPos[3]);
	     UtilsGL.checkGlError("glUniform4f");
	
	     // Set planet radius
	     GLES20.glUniform1f(mPlanetRadiusHandle, _planetRadius);
	     UtilsGL.checkGlError("glUniform1f");
	
	     // Because the model matrix is identity, this MVPMatrix is just vpMatrix; the quad is
	     // placed in world space by its vertex data alone.
	     GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);
	     UtilsGL.checkGlError("glUniformMatrix4fv");
        
	     // The vertex shader uses uMMatrix to produce vVPosition, the world-space point that the
	     // per-pixel ray is cast through.
	     GLES20.glUniformMatrix4fv(mMMatrixHandle, 1, false, mTranslationMatrix, 0);
	     UtilsGL.checkGlError("glUniformMatrix4fv");
        
	     // Enable the vertex shader's vPosition attribute
	     GLES20.glEnableVertexAttribArray(mPositionHandle);
	     UtilsGL.checkGlError("glEnableVertexAttribArray");
	
	     // Prepare the triangle coordinate data
	     GLES20.glVertexAttribPointer(
	    		 mPositionHandle, 
	    		 COORDS_PER_VERTEX,
	             GLES20.GL_FLOAT, 
	             false,
	             vertexStride, 
	             vertexBuffer);
	     // The fan over the four corners gives two triangles covering the square; the sphere
	     // silhouette comes from the shader discarding pixels outside the sphere.
	     UtilsGL.checkGlError("glVertexAttribPointer");
	
	     // mode de dessin
	     GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
	
	     // Disable vertex array
	     GLES20.glDisableVertexAttribArray(mPositionHandle);     
     }

     @Override
     public float[] getColor() {
         // Returns the internal array itself, so changes made by the caller alter the colour used
         // by later draws.
         return _color;
     }

     @Override
     public Vector3D getPosition() {
         // Returns the stored Vector3D reference, which draw reads for planetPos each frame.
         return _position;
     }
}
