package fenvetix.postero.drawable;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

/**
 * Draws a model from sets of 3D triangle coordinates.
 * Supports per object colors, per object textures, point based lighting,
 * environment mapping, normal mapping, glows and specular maps.
 */
public class ModelLit4
{
	// Save the model coordinates passed to the constructor
	// 3 floats (X Y Z) per point, 3 points per triangle
	private float[]								_verts;
	private FloatBuffer							vertexBuffer;
	
	private boolean								_wireFrame;
	private FloatBuffer							normalBuffer;
	/**
	 * Bi Tangents so normal maps can be drawn
	 */
	private FloatBuffer							bitangentBuffer;
	/**
	 * Tangents so normal maps can be drawn
	 */
	private FloatBuffer							tangentBuffer;
	private FloatBuffer							normalSmoothedBuffer;
	
	// Vertex storage
	private int									_vertexBufferObjectIndex;
	private int									_normalBufferObjectIndex;
	
	// handle to a texture
	private Integer								_textureDataHandle			= null;
	
	private Integer								_glowTextureDataHandle		= null;
	
	private Integer								_environmentTextureHandle;
	
	private Integer								_normalMapHandle;
	
	private Integer								_specularMapHandle;
	
	// Texture Coordinates for SELF Texture
	// 2 floats (U V) per point in [ 0.0-1.0 ]
	// the edges of the texture map
	private float[]								_UVs;
	
	// 2 floats (U V) per point in [ 0.0-1.0 ]
	// the edges of the glow texture map
	private float[]								_glowUVs;
	
	private FloatBuffer							textureUVBuffer;
	
	private FloatBuffer							glowTextureUVBuffer;
	
	// Texture Vertex storage
	private int									_textureUVBufferObjectIndex;
	private int									_normalSmoothedBufferObjectIndex;
	
	private int									_glowTextureUVBufferObjectIndex;
	
	// How many bytes per vertex.
	private final int							vertexStride;
	
	// Number of coordinates per vertex in the above arrays
	static final int							COORDS_PER_VERTEX			= 3;
	
	private String								vertexProgram;
	
	private String								fragmentProgram;
	
	private int									mProgram;
	private int									mPositionHandle;
	private int									mNormalHandle;
	private int									mNormalSmoothedHandle;
	private int									mTextureCoordinateHandle;
	private int									mGlowTextureCoordinateHandle;
	private int									mEnvironmentTextureUniformHandle;
	private int									mTextureUniformHandle;
	private int									mGlowTextureUniformHandle;
	private int									mNormalTextureUniformHandle;
	private int									mSpecularMapHandle;
	private int									mBiTangentHandle;
	private int									mTangentHandle;
	
	/**
	 * models base Color
	 */
	public float[]								color						= { 1.0f, 1.0f, 1.0f, 1.0f };
	
	private int									mMVPMatrixHandle;
	private int									mMVMatrixHandle;
	private int									mVMatrixHandle;
	private int									mColorHandle;
	
	private int									mGlowColorHandle;
	
	private int									material_ambientFactor;
	private int									material_diffuseFactor;
	
	private int									material_specularFactor;
	
	private int									material_shininess;
	
	private float								shininess					= 0.5f;
	
	private final String						dec_texture					= "varying vec2 v_TexCoordinate;" + "attribute vec2 a_TexCoordinate;";
	
	private final String						dec_glow					= "varying vec2 v_glowTexCoordinate;" + "attribute vec2 a_glowTexCoordinate;";
	
	private final String						dec_environment				= "varying vec2 v_envTexCoordinate;";
	
	private final String						dec_environment_alt_norms	= "attribute vec3 a_normal_smoothed;";
	
	private final String						dec_normal_map				= "varying mat3 TBN;" + "attribute vec3 a_tangent;" + "attribute vec3 a_biTangent;";
	
	private final String						dec_vertex_lighting			=
																					
																					"struct PointLight {"
																							+ "vec3 halfplane;"
																							+ "float quadraticAttenuation;"
																							+ "vec4 position;"
																							+ "vec4 ambientColor;"
																							+ "    vec4 diffuseColor;"
																							+ "vec4 specularColor;"
																							+ "};"
																							+ "uniform PointLight u_pointLight1;"
																							+ "uniform PointLight u_pointLight2;"
																							+ "uniform PointLight u_pointLight3;"
																							+ "varying vec4 pl_Color;"
																							+ "varying vec3 v_ecNormal;"
																							+ "vec3 lightDir;"
																							+ "vec4 resultColor;"
																							+ "vec4 addPointLight(in PointLight theLight) {"
																							+ "if (theLight.quadraticAttenuation > 0.0001) {"
																							+ "lightDir = vec3(theLight.position[0] - v_ecPos[0], theLight.position[1] - v_ecPos[1], theLight.position[2] - v_ecPos[2]);"
																							+ "float dist = length(lightDir);float NdotL = max(dot(v_ecNormal,normalize(lightDir)),0.0);"
																							+ "if (NdotL > 0.0) {float att = 1.0 / (0.0001 + theLight.quadraticAttenuation * dist * dist);"
																							+ "resultColor = att * (u_material.diffuseFactor * theLight.diffuseColor * NdotL);"
																							+ "} else { return (vec4(0.0,0.0,0.0,0.0)); }"
																							+ "return (resultColor);"
																							+ "} else { return (vec4(0.0,0.0,0.0,0.0)); }}";
	
	private final String						work1_texture				= "v_TexCoordinate = a_TexCoordinate;";
	
	private final String						work1_glow					= "v_glowTexCoordinate = a_glowTexCoordinate;";
	
	private final String						work1_env					= "v_ecNormalEnv = normalize(vec3(u_mvMatrix * vec4(a_normal, 0.0)));";
	
	private final String						work1_env_alt_norms			= "v_ecNormalEnv = normalize(vec3(u_mvMatrix * vec4(a_normal_smoothed, 0.0)));";
	
	private final String						work1_normal_map			= "vec3 vertexNormal_cameraspace = vec3(u_mvMatrix * normalize(vec4(a_normal, 0.0)));"
																					+ "vec3 vertexTangent_cameraspace = vec3(u_mvMatrix * normalize(vec4(a_tangent, 0.0)));"
																					+ "vec3 vertexBitangent_cameraspace = vec3(u_mvMatrix * normalize(vec4(a_biTangent, 0.0)));"
																					+ "TBN = mat3(vertexTangent_cameraspace,vertexBitangent_cameraspace,vertexNormal_cameraspace);";
	
	/**
	 * Sphere-map lookup: reflect the eye-space position about the normal and map it into 0..1. For
	 * r=(0,0,1), m=4, so st=(0.5,0.5), the centre of the map.
	 */
	private final String						env_work2					= "vec3 r = reflect( v_ecPosEnv, v_ecNormalEnv );"
																					+ "float m = 2.0 * sqrt( r.x*r.x + r.y*r.y + (r.z+1.0)*(r.z+1.0) );"
																					+ "v_envTexCoordinate.s = r.x/m + 0.5;"
																					+ "v_envTexCoordinate.t = r.y/m + 0.5;";
	
	private final String						work2_vertex_lighting		=
																					
																					"v_ecPos = vec3(u_vMatrix * a_position);"
																							+ "float ecNormalDotLightDirection = max(0.0, dot(ecNormal, u_directionalLight1.direction));"
																							+ "float ecNormalDotLightHalfplane = max(0.0, dot(ecNormal, u_directionalLight1.halfplane));"
																							+ "vec4 ambientLight = u_directionalLight1.ambientColor * u_material.ambientFactor;"
																							+ "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;"
																							+ "vec4 specularLight = vec4(0.0);"
																							+ "if (ecNormalDotLightHalfplane > 0.0) {"
																							+ "specularLight = pow(ecNormalDotLightHalfplane, u_material.shininess) * u_directionalLight1.specularColor * u_material.specularFactor;"
																							+ "} vColor = ambientLight + diffuseLight + specularLight;"
																							+ "v_ecNormal = ecNormal;" + "pl_Color = addPointLight(u_pointLight1);"
																							+ "pl_Color += addPointLight(u_pointLight2);" + "pl_Color += addPointLight(u_pointLight3);";
	
	private final String						work2_no_lighting			= "vColor = u_material.diffuseFactor;";
	
	private final String						vertexShaderTemplate		=
																					
																					"uniform mat4 u_vMatrix;" +
																							
																							"uniform mat4 u_mvMatrix;" +
																							
																							"uniform mat4 u_mvpMatrix;" +
																							
																							"attribute vec3 a_normal;" +
																							
																							"attribute vec4 a_position;" +
																							
																							
																							
																							"varying vec4 vColor;" +
																							
																							"varying vec4 v_Position;" +
																							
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
																							
																							"vec3 v_ecNormalEnv;" +
																							
																							"vec3 v_ecPos;" +
																							
																							"vec3 v_ecPosEnv;" +
																							
																							"[declarations]" +
																							
																							
																							
																							"void main() {" +
																							
																							"v_ecPos = vec3(u_vMatrix * a_position);" +
																							
																							"v_ecPosEnv = vec3(u_mvMatrix * a_position);" +
																							
																							"vec3 ecNormal = vec3(u_mvMatrix * vec4(a_normal, 0.0));" +
																							
																							"ecNormal = ecNormal / length(ecNormal);" +
																							
																							
																							
																							"[textureWork1]" +
																							
																							"gl_Position = u_mvpMatrix * a_position;" +
																							
																							"v_Position = u_vMatrix * a_position;" +
																							
																							"[textureWork2]" +
																							
																							
																							
																							"}";
	
	private final String						fragmentShaderTemplate		=
																					
																					"precision highp float;" +
																							
																							"varying vec4 vColor;" +
																							
																							"[declarations]" +
																							
																							"struct Material {" +
																							
																							"vec4 ambientFactor;" +
																							
																							"vec4 diffuseFactor;" +
																							
																							"vec4 specularFactor;" +
																							
																							"float shininess;" +
																							
																							"};" +
																							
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
																							
																							
																							
																							"[userFunctions]" +
																							
																							
																							
																							"uniform Material u_material;" +
																							
																							"void main() " +
																							
																							"{ " +
																							
																							
																							
																							"[textureWork1]" +
																							
																							"[textureWork2]" +
																							
																							
																							
																							"}";
	
	private final String						pixel_dec_vertex_lighting	= "varying vec4 pl_Color;";
	
	private final String				pixel_dec_texture							= "uniform sampler2D u_Texture;"
																								+ "varying vec2 v_TexCoordinate;";
	
	private final String				pixel_dec_glow								= "uniform vec4 glowColor;"
																								+ "uniform sampler2D u_glowTexture;"
																								+ "varying vec2 v_glowTexCoordinate;";
	
	private final String				pixel_dec_environment						= "uniform sampler2D u_envMap;"
																								+ "varying vec2 v_envTexCoordinate;";
	
	private final String				pixel_dec_normal_map						= "uniform sampler2D u_normalMap;"
																								+ "vec3 pixel_normal;";
	
	private final String					pixel_dec_specular_map						= "uniform sampler2D u_specularMap;";
	
	/**
	 * Adds the vertex-stage directional light (vColor) and point lights (pl_Color) before tinting
	 * the texture.
	 */
	private final String					pixel_texture_work1							= "vec4 src = ((vColor + pl_Color) * texture2D(u_Texture, v_TexCoordinate));";
	
	private final String					pixel_texture_no_lighting_work1				= "vec4 src = (vColor * texture2D(u_Texture, v_TexCoordinate));";
	
	private final String					pixel_texture_and_env_work1					=
																								"vec4 env = texture2D(u_envMap, v_envTexCoordinate.st);"
																										+ "vec4 src = ((vColor + pl_Color) * texture2D(u_Texture, v_TexCoordinate))*(1.0-u_material.shininess) + env*u_material.shininess;";
	
	private final String					pixel_texture_and_env_no_lighting_work1		=
																								"vec4 env = texture2D(u_envMap, v_envTexCoordinate.st);"
																										+ "vec4 src = ((vColor) * texture2D(u_Texture, v_TexCoordinate))*(1.0-u_material.shininess) + env*u_material.shininess;";
	private final String					p_t_e_n_work1								= "vec4 env = texture2D(u_envMap, v_envTexCoordinate.st);"
																								+ "pixel_normal = TBN*vec3(normalize(texture2D( u_normalMap, v_TexCoordinate ).rgb*2.0 - 1.0));"
																								+ "float ecNormalDotLightDirection = max(0.0, dot(pixel_normal,  u_directionalLight1.direction));"
																								+ "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;"
																								+ "vec4 lightColor = u_directionalLight1.ambientColor * u_material.ambientFactor + diffuseLight;"
																								+ "lightColor += addPointLight(u_pointLight1, pixel_normal);"
																								+ "lightColor += addPointLight(u_pointLight2, pixel_normal);";
	private final String					p_t_n_work1									= "pixel_normal = TBN*vec3(normalize(texture2D( u_normalMap, v_TexCoordinate ).rgb*2.0 - 1.0));"
																								+ "float ecNormalDotLightDirection = max(0.0, dot(pixel_normal,  u_directionalLight1.direction));"
																								+ "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;"
																								+ "vec4 lightColor = u_directionalLight1.ambientColor * u_material.ambientFactor + diffuseLight;"
																								+ "lightColor += addPointLight(u_pointLight1, pixel_normal);"
																								+ "lightColor += addPointLight(u_pointLight2, pixel_normal);";
	
	private final String					pixel_texture_and_normal_map_work1			=
																								"pixel_normal = TBN*vec3(normalize(texture2D( u_normalMap, v_TexCoordinate ).rgb*2.0 - 1.0));"
																										+ "float ecNormalDotLightDirection = max(0.0, dot(pixel_normal,  u_directionalLight1.direction));"
																										+ "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;"
																										+ "vec4 lightColor = u_directionalLight1.ambientColor * u_material.ambientFactor + diffuseLight;"
																										+ "lightColor += addPointLight(u_pointLight1, pixel_normal);"
																										+ "lightColor += addPointLight(u_pointLight2, pixel_normal);"
																										+ "vec4 src = lightColor * texture2D(u_Texture, v_TexCoordinate);";
	
	private final String					pixel_texture_and_env_and_normal_map_work1	=
																								"vec4 env = texture2D(u_envMap, v_envTexCoordinate.st);"
																										+ "pixel_normal = TBN*vec3(normalize(texture2D( u_normalMap, v_TexCoordinate ).rgb*2.0 - 1.0));"
																										+ "float ecNormalDotLightDirection = max(0.0, dot(pixel_normal,  u_directionalLight1.direction));"
																										+ "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;"
																										+ "vec4 lightColor = u_directionalLight1.ambientColor * u_material.ambientFactor + diffuseLight;"
																										+ "lightColor += addPointLight(u_pointLight1, pixel_normal);"
																										+ "lightColor += addPointLight(u_pointLight2, pixel_normal);"
																										+ "vec4 src = (lightColor * texture2D(u_Texture, v_TexCoordinate))*(1.0-u_material.shininess) + env*u_material.shininess;";
	
	private final String					pixel_texture_and_env_and_normal_and_specular_map_work1	=
																										"vec4 env = texture2D(u_envMap, v_envTexCoordinate.st);"
																												+ "pixel_normal = TBN*vec3(normalize(texture2D( u_normalMap, v_TexCoordinate ).rgb*2.0 - 1.0));"
																												+ "float ecNormalDotLightDirection = max(0.0, dot(pixel_normal,  u_directionalLight1.direction));"
																												+ "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;"
																												+ "vec4 lightColor = u_directionalLight1.ambientColor * u_material.ambientFactor + diffuseLight;"
																												+ "lightColor += addPointLight(u_pointLight1, pixel_normal);"
																												+ "lightColor += addPointLight(u_pointLight2, pixel_normal);"
																												+ "vec4 spec_map = u_material.shininess*texture2D(u_specularMap, v_TexCoordinate);"
																												+ "vec4 src = (lightColor * texture2D(u_Texture, v_TexCoordinate))*(1.0-spec_map) + env*spec_map;";
	
	/**
	 * Screen blend, src + dst - src*dst. For 0.5 and 0.5 the result is 0.75, so glow only ever
	 * brightens.
	 */
	private final String					pixel_texture_and_glow_work2				= "vec4 dst = texture2D(u_glowTexture, v_glowTexCoordinate) * glowColor;"
																								+ "gl_FragColor = clamp((src + dst) - (src * dst), 0.0, 1.0);";
	
	private final String					pixel_texture_work2							= "gl_FragColor = src;";
	
	private final String					pixel_no_texture_work2						= "gl_FragColor = vColor + pl_Color;";
	
	private final String					pixel_no_texture_no_lighting_work2			= "gl_FragColor = vColor;";
	
	/**
	 * Works on v_Position and the light positions as given, with no transform applied here.
	 */
	private final String					pixel_user_func_addPointLight				= "uniform DirectionalLight u_directionalLight1;"
																								+ "uniform PointLight u_pointLight1;"
																								+ "uniform PointLight u_pointLight2;"
																								+ "varying vec4 v_Position;"
																								+ "varying mat3 TBN;"
																								+ "vec4 addPointLight(in PointLight theLight, in vec3 normal) {"
																								+ "if (theLight.quadraticAttenuation > 0.0001) {"
																								+ "vec3 lightDir = (theLight.position - v_Position).xyz;"
																								+ "float dist = length(lightDir);"
																								+ "float NdotL = max(dot(normal,normalize(lightDir)),0.0);"
																								+ "if (NdotL > 0.0) {"
																								+ "float att = 1.0 / (0.0001 + theLight.quadraticAttenuation * dist * dist);"
																								+ "return att * (theLight.diffuseColor * NdotL);"
																								+ "} else { return (vec4(0.0,0.0,0.0,0.0)); }"
																								+ "} else { return (vec4(0.0,0.0,0.0,0.0)); }}";
	
	private float								_preScale;
	
	private boolean								_blnEnableLighting;
	
	private float[]								_glowColor;
	
	/**
	 * The ModelLit4 constructor. This initializes the ModelLit4 object with its coordinates
	 * 
	 * @param vertices
	 *            float array of vertex data.
	 * @param normals
	 *            float array of normal data for the object
	 * @param x_pre_scale
	 *            this is a value to pre scale the model. use it if the vertex data is out of normal scale
	 */
	public ModelLit4(float[] vertices, float[] normals, float[] normals_smoothed, float[] uvs, float[] glowUVs, Integer textureHandle, Integer glowTextureHandle, Integer environmentTextureHandle, Integer normalMapHandle, Integer specularMapHandle,
			float[] glowColor, Float x_pre_scale, boolean blnEnableLighting)
	{
		// set flags for lighting
		this._blnEnableLighting = blnEnableLighting;
		
		// Texture, glow, environment, normal map, specular map, UV and glow colour fields are
		// stored only when a texture handle is given, as the shader draws them only over a
		// texture. Without one, those handles stay null and the shader builds with no texture
		// features.
		if (textureHandle != null)
		{
			_textureDataHandle = textureHandle;
			_glowTextureDataHandle = glowTextureHandle;
			
			// set handle for environment
			_environmentTextureHandle = environmentTextureHandle;
			
			// set handle for normal map, which only lights, so it is kept only with lighting
			_normalMapHandle = blnEnableLighting ? normalMapHandle : null;
			
			// set specular map handle
			_specularMapHandle = specularMapHandle;
			
			_UVs = uvs;
			_glowUVs = glowUVs;
			_glowColor = glowColor;
			
			textureUVBuffer = TextureUtils.getTextureBuffer(uvs);
			
			if (glowTextureHandle != null)
			{
				if (_glowUVs != null)
				{
					glowTextureUVBuffer = TextureUtils.getTextureBuffer(_glowUVs);
				}
				else
				{
					// use the regular UV's
					glowTextureUVBuffer = textureUVBuffer;
				}
				
			}
		}
		
		// copy in the vertices
		_verts = vertices.clone();
		
		// Scales every coordinate up front, so the VBO and the tangents see the scaled model. For
		// example, 0.5 maps (2,4,6) to (1,2,3). When x_pre_scale is null, _preScale keeps its
		// default 0.
		if (x_pre_scale != null)
		{
			// store the pre scale
			_preScale = x_pre_scale;
			// scale the models vertices to the pre scale
			for (int i = 0; i < _verts.length; i++)
			{
				_verts[i] = x_pre_scale * _verts[i];
			}
		}
		
		// 3 floats * 4 bytes = 12 bytes between consecutive vertices in a tightly packed array.
		this.vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float
		
		// THE VERT BUFFER
		// initialize vertex byte buffer for shape coordinates
		ByteBuffer bb = ByteBuffer.allocateDirect(
		// (number of coordinate values * 4 bytes per float)
				_verts.length *
						// (# of coordinate values * 4 bytes per float)
						4);
		// use the device hardware's native byte order
		bb.order(ByteOrder.nativeOrder());
		// create a floating point buffer from the ByteBuffer
		vertexBuffer = bb.asFloatBuffer();
		// add the coordinates to the FloatBuffer
		vertexBuffer.put(_verts);
		// set the buffer to read the first coordinate
		((Buffer) vertexBuffer).position(0);
		
		// THE NORMAL BUFFER
		// initialize vertex byte buffer for shape coordinates
		ByteBuffer dd = ByteBuffer.allocateDirect(
		// (number of float values * 4 bytes per float)
				normals.length * 4);
		// use the device hardware's native byte order
		dd.order(ByteOrder.nativeOrder());
		// create a floating point buffer from the ByteBuffer
		normalBuffer = dd.asFloatBuffer();
		// add the normals to the FloatBuffer
		normalBuffer.put(normals);
		// set the buffer to read the first coordinate
		((Buffer) normalBuffer).position(0);
		
		
		if (Build.VERSION.SDK_INT >= 11)
		{
			// // STEP 1. Create GL Buffers
			final int buffers[] = new int[4];
			// Four names are reserved in a fixed order: vertex, normal, UV and glow UV. UV and
			// glow names are generated even when no data is uploaded to them.
			GLES20.glGenBuffers(4, buffers, 0);
			UtilsGL.checkGlError("glGenBuffers");
			
			// // STEP 2. Bind/Fill vertex data
			_vertexBufferObjectIndex = buffers[0];
			_normalBufferObjectIndex = buffers[1];
			_textureUVBufferObjectIndex = buffers[2];
			_glowTextureUVBufferObjectIndex = buffers[3];
			
			// VERTEX_BUFFER
			
			// Adds the vertices to the vertex buffer for use in OpenGL ES
			// Associate vertex array object with "bufferId"
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexBufferObjectIndex);
			UtilsGL.checkGlError("glBindBuffer");
			// Fill buffer with vertex data
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
			UtilsGL.checkGlError("glBufferData");
			// Clear the current bound vertex buffer
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			UtilsGL.checkGlError("glBindBuffer");
			
			// NORMAL_BUFFER
			// Associate normal buffer with "bufferId"
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _normalBufferObjectIndex);
			UtilsGL.checkGlError("glBindBuffer");
			// Fill buffer with normal data
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, normalBuffer.capacity() * 4, normalBuffer, GLES20.GL_STATIC_DRAW);
			UtilsGL.checkGlError("glBufferData");
			// Clear the current bound normal buffer
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			UtilsGL.checkGlError("glBindBuffer");
			
			// Uploaded only for a regular texture. The glow branch below uploads its own copy,
			// even when it shares textureUVBuffer.
			if (textureHandle != null)
			{
				// TEXTURE_BUFFER
				// Associate texture UV buffer with "bufferId"
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _textureUVBufferObjectIndex);
				UtilsGL.checkGlError("glBindBuffer");
				// Fill buffer with UV data
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, textureUVBuffer.capacity() * 4, textureUVBuffer, GLES20.GL_STATIC_DRAW);
				UtilsGL.checkGlError("glBufferData");
				// Clear the current bound texture UV buffer
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				UtilsGL.checkGlError("glBindBuffer");
			}
			
			if (_glowTextureDataHandle != null)
			{
				// GLOW_TEXTURE_BUFFER
				// Associate glow UV buffer with "bufferId"
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _glowTextureUVBufferObjectIndex);
				UtilsGL.checkGlError("glBindBuffer");
				// Fill buffer with UV data
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, glowTextureUVBuffer.capacity() * 4, glowTextureUVBuffer, GLES20.GL_STATIC_DRAW);
				UtilsGL.checkGlError("glBufferData");
				// Clear the current bound glow UV buffer
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				UtilsGL.checkGlError("glBindBuffer");
			}
			
		}
		
		if (normals_smoothed != null)
		{
			// THE NORMAL BUFFER SMOOTHED
			// initialize vertex byte buffer for shape coordinates
			ByteBuffer ee = ByteBuffer.allocateDirect(
			// (number of float values * 4 bytes per float)
					normals_smoothed.length * 4);
			// use the device hardware's native byte order
			ee.order(ByteOrder.nativeOrder());
			// create a floating point buffer from the ByteBuffer
			normalSmoothedBuffer = ee.asFloatBuffer();
			// add the normals to the FloatBuffer
			normalSmoothedBuffer.put(normals_smoothed);
			// set the buffer to read the first coordinate
			((Buffer) normalSmoothedBuffer).position(0);
			
			// API check for VBO data buffers
			if (Build.VERSION.SDK_INT >= 11)
			{
				// // STEP 1. Create GL Buffers
				final int buffers[] = new int[1];
				// This smoothed-normal VBO is created and filled, but startDraw feeds the
				// attribute from the client-side normalSmoothedBuffer.
				GLES20.glGenBuffers(1, buffers, 0);
				
				// // STEP 2. Bind/Fill vertex data
				_normalSmoothedBufferObjectIndex = buffers[0];
				
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _normalSmoothedBufferObjectIndex);
				UtilsGL.checkGlError("glBindBuffer");
				// Fill buffer with smoothed normal data
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, normalSmoothedBuffer.capacity() * 4, normalSmoothedBuffer, GLES20.GL_STATIC_DRAW);
				UtilsGL.checkGlError("glBufferData");
				// Clear the current bound smoothed normal buffer
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				UtilsGL.checkGlError("glBindBuffer");
			}
		} // end normals smoothed check
		
		// check for normal map
		if (_normalMapHandle != null)
		{
			// Tangents need _UVs, which are set with the texture handle, as _normalMapHandle is.
			calculateTangentBasis();
		}
		
		// The shader is chosen from the stored handles, so a normal map or environment passed
		// without any texture does not add those chunks.
		boolean blnHasTexture = _textureDataHandle != null;
		boolean blnHasGlowTexture = _glowTextureDataHandle != null;
		boolean blnHasEnvironment = _environmentTextureHandle != null;
		boolean blnHasSmoothedNormals = normals_smoothed != null;
		boolean blnHasNormalMap = _normalMapHandle != null;
		boolean blnHasSpecularMap = specularMapHandle != null;
		
		// query the max varying vectors (result is not used)
		int[] res = new int[1];
		// The returned maximum varying count is not read afterward.
		GLES20.glGetIntegerv(GLES20.GL_MAX_VARYING_VECTORS, res, 0);
		
		buildShaderProgram(blnHasTexture, blnHasGlowTexture, blnHasEnvironment, blnHasSmoothedNormals, blnHasNormalMap, blnHasSpecularMap, _blnEnableLighting);
		
	} // end constructor
	
	/**
	 * Change the models coloring
	 * 
	 * @param red
	 * @param green
	 * @param blue
	 * @param alpha
	 */
	public void setColor(float red, float green, float blue, float alpha)
	{
		// A fresh array replaces color, so an array the caller got earlier through the public
		// field is not changed.
		color = new float[] { red, green, blue, alpha };
	}
	
	public void setGlowColor(float[] glowColor)
	{
		_glowColor = glowColor;
	}
	
	public float[] getGlowColor()
	{
		return _glowColor;
	}
	
	/**
	 * Change the shininess of the model. 0-1
	 * 
	 * @param shine
	 */
	public void setShininess(float shine)
	{
		// The shader uses shininess as a 0..1 blend weight between texture and environment. It is
		// also used as the exponent in vertex specular lighting.
		shininess = shine;
	}
	
	public void setWireframe(boolean blnValue)
	{
		_wireFrame = blnValue;
	}
	
	public float getPreScale()
	{
		return _preScale;
	}
	
	private void calculateTangentBasis()
	{
		Vector3D sDir;
		Vector3D tDir;
		
		Vector3D side1 = new Vector3D();
		Vector3D side2 = new Vector3D();
		PointF a = new PointF();
		PointF b = new PointF();
		
		ByteBuffer cc = ByteBuffer.allocateDirect(_verts.length * 4);
		cc.order(ByteOrder.nativeOrder());
		tangentBuffer = cc.asFloatBuffer();
		
		ByteBuffer ff = ByteBuffer.allocateDirect(_verts.length * 4);
		ff.order(ByteOrder.nativeOrder());
		bitangentBuffer = ff.asFloatBuffer();
		
		// Walks whole triangles only: 9 position floats and 6 UV floats per triangle. Trailing
		// floats that do not make a full triangle are skipped. _UVs must be non-null and hold at
		// least as many triangles as _verts.
		for (int i = 0; i < _verts.length / 9; i++)
		{
			// get the 3 vectors of the triangle
			float va_x = _verts[i * 9 + 0];
			float va_y = _verts[i * 9 + 1];
			float va_z = _verts[i * 9 + 2];
			
			float vb_x = _verts[i * 9 + 3];
			float vb_y = _verts[i * 9 + 4];
			float vb_z = _verts[i * 9 + 5];
			
			float vc_x = _verts[i * 9 + 6];
			float vc_y = _verts[i * 9 + 7];
			float vc_z = _verts[i * 9 + 8];
			
			// get the 3 texture coordinates of the vectors of the triangle
			float uva_u = _UVs[i * 6 + 0];
			float uva_v = _UVs[i * 6 + 1];
			
			float uvb_u = _UVs[i * 6 + 2];
			float uvb_v = _UVs[i * 6 + 3];
			
			float uvc_u = _UVs[i * 6 + 4];
			float uvc_v = _UVs[i * 6 + 5];
			
			// edges of the triangle in model space
			side1.x = vb_x - va_x;
			side1.y = vb_y - va_y;
			side1.z = vb_z - va_z;
			
			side2.x = vc_x - va_x;
			side2.y = vc_y - va_y;
			side2.z = vc_z - va_z;
			
			// difference in UV space
			a.x = uvb_u - uva_u;
			a.y = uvb_v - uva_v;
			
			b.x = uvc_u - uva_u;
			b.y = uvc_v - uva_v;
			
			// inverse of the UV determinant
			double det = 1.0f / (a.x * b.y - a.y * b.x);
			
			// Solves side1 = a.x*T + a.y*B and side2 = b.x*T + b.y*B for the tangent T, giving
			// (side1*b.y - side2*a.y)*det.
			sDir = (side1.clone().multiply(b.y).minus(side2.clone().multiply(a.y))).multiply(det);
			// Bitangent B from the same system: (side2*a.x - side1*b.x)*det.
			tDir = (side2.multiply(a.x).minus(side1.multiply(b.x))).multiply(det);
			
			// put the tangent and bitangent three times for each point in the triangle
			tangentBuffer.put(sDir.x);
			tangentBuffer.put(sDir.y);
			tangentBuffer.put(sDir.z);
			
			tangentBuffer.put(sDir.x);
			tangentBuffer.put(sDir.y);
			tangentBuffer.put(sDir.z);
			
			tangentBuffer.put(sDir.x);
			tangentBuffer.put(sDir.y);
			tangentBuffer.put(sDir.z);
			
			bitangentBuffer.put(tDir.x);
			bitangentBuffer.put(tDir.y);
			bitangentBuffer.put(tDir.z);
			
			bitangentBuffer.put(tDir.x);
			bitangentBuffer.put(tDir.y);
			bitangentBuffer.put(tDir.z);
			
			bitangentBuffer.put(tDir.x);
			bitangentBuffer.put(tDir.y);
			bitangentBuffer.put(tDir.z);
			
		}
		((Buffer) tangentBuffer).position(0);
		((Buffer) bitangentBuffer).position(0);
	}
	
	/**
	 * Ambient, diffuse and specular material factors all receive the same RGBA. theColors must
	 * hold at least 4 values.
	 */
	public void changeMaterial(float[] theColors)
	{
		// [theColors] 0r,1g,2b,3a
		
		GLES20.glUniform4f(material_ambientFactor, theColors[0], theColors[1], theColors[2], theColors[3]);
		GLES20.glUniform4f(material_diffuseFactor, theColors[0], theColors[1], theColors[2], theColors[3]);
		GLES20.glUniform4f(material_specularFactor, theColors[0], theColors[1], theColors[2], theColors[3]);
		
		UtilsGL.checkGlError("glUniform4f");
	}
	
	/***
	 * Binds the program, lighting, material, textures and attribute arrays before drawing
	 * 
	 * @param lighting
	 */
	public void startDraw(Lighting lighting)
	{
		GLES20.glUseProgram(mProgram);
		UtilsGL.checkGlError("glUseProgram");
		
		// With lighting disabled, or no Lighting given, the light uniforms are left as they were
		// last set on this program.
		if (_blnEnableLighting && lighting != null)
		{
			lighting.applyToProgrm(mProgram);
		}
		
		// set material color
		this.changeMaterial(color);
		
		// set shininess
		GLES20.glUniform1f(material_shininess, shininess);
		UtilsGL.checkGlError("glUniform1f");
		
		// Normals are enabled only with lighting. Their pointer is set either below for SDK < 11,
		// or in draw.
		if (_blnEnableLighting)
		{
			// Enable a handle to the Model normals
			GLES20.glEnableVertexAttribArray(mNormalHandle);
			UtilsGL.checkGlError("glEnableVertexAttribArray");
		}
		
		// Enable a handle to the triangle vertices
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		UtilsGL.checkGlError("glEnableVertexAttribArray");
		
		// Below API 11 attributes are read from client-side FloatBuffers. From 11 up, draw points
		// them at the VBOs with offset 0 instead.
		if (Build.VERSION.SDK_INT < 11)
		{
			// Prepare the triangle coordinate data
			GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
			
			// Prepare the triangle normal coordinate data
			GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, normalBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
		}
		
		// SMOOTHED NORMALS
		// if this model has environments and smoothed normals
		if (_environmentTextureHandle != null && normalSmoothedBuffer != null)
		{
			// Enable a handle to the smoothed normals
			GLES20.glEnableVertexAttribArray(mNormalSmoothedHandle);
			UtilsGL.checkGlError("glEnableVertexAttribArray");
			
			// Prepare the triangle normal coordinate data
			GLES20.glVertexAttribPointer(mNormalSmoothedHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, normalSmoothedBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
		}
		
		// if this model has a regular texture
		if (_textureDataHandle != null)
		{
			// Set the active texture unit to texture unit 0.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			UtilsGL.checkGlError("glActiveTexture");
			// Bind the texture to this unit.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureDataHandle);
			UtilsGL.checkGlError("glBindTexture");
			// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
			GLES20.glUniform1i(mTextureUniformHandle, 0);
			UtilsGL.checkGlError("glUniform1i");
		}
		
		// if this model has a glow texture
		if (_glowTextureDataHandle != null)
		{
			// _glowColor must hold 4 floats whenever a glow texture is set.
			GLES20.glUniform4f(mGlowColorHandle, _glowColor[0], _glowColor[1], _glowColor[2], _glowColor[3]);
			UtilsGL.checkGlError("glUniform4f");
			
			// Set the active texture unit to texture unit 1.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			UtilsGL.checkGlError("glActiveTexture");
			// Bind the texture to this unit.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _glowTextureDataHandle);
			UtilsGL.checkGlError("glBindTexture");
			// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 1.
			GLES20.glUniform1i(mGlowTextureUniformHandle, 1);
			UtilsGL.checkGlError("glUniform1i");
		}
		
		// if this model has an environment
		if (_environmentTextureHandle != null)
		{
			// Set the active texture unit to texture unit 2
			GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
			UtilsGL.checkGlError("glActiveTexture");
			// Bind the texture to this unit.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _environmentTextureHandle);
			UtilsGL.checkGlError("glBindTexture");
			// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 2.
			GLES20.glUniform1i(mEnvironmentTextureUniformHandle, 2);
			UtilsGL.checkGlError("glUniform1i");
			
			// if this model has a specular map
			if (_specularMapHandle != null)
			{
				GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
				UtilsGL.checkGlError("glActiveTexture");
				// Bind the texture to this unit.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _specularMapHandle);
				UtilsGL.checkGlError("glBindTexture");
				// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 4.
				GLES20.glUniform1i(mSpecularMapHandle, 4);
				UtilsGL.checkGlError("glUniform1i");
			}
		}
		
		// if this model has a normal map
		if (_normalMapHandle != null)
		{
			// Set the active texture unit to texture unit 3.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			UtilsGL.checkGlError("glActiveTexture");
			// Bind the texture to this unit.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _normalMapHandle);
			UtilsGL.checkGlError("glBindTexture");
			// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 3.
			GLES20.glUniform1i(mNormalTextureUniformHandle, 3);
			UtilsGL.checkGlError("glUniform1i");
			
			// pass in the tangents and bi-tangents
			// Enable a handle to the tangents
			GLES20.glEnableVertexAttribArray(mTangentHandle);
			UtilsGL.checkGlError("glEnableVertexAttribArray");
			// The tangent and bitangent pointers always use client-side buffers, even from API 11
			// on. This works because the ARRAY_BUFFER binding is 0 here.
			GLES20.glVertexAttribPointer(mTangentHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, tangentBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
			
			// Enable a handle to the bi-tangents
			GLES20.glEnableVertexAttribArray(mBiTangentHandle);
			UtilsGL.checkGlError("glEnableVertexAttribArray");
			GLES20.glVertexAttribPointer(mBiTangentHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, bitangentBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
		}
		
		// if this model has a regular texture
		if (_textureDataHandle != null)
		{
			// Enable a handle to the texture coordinates
			GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
			UtilsGL.checkGlError("glEnableVertexAttribArray");
			// Prepare the triangle texture coordinates
			if (Build.VERSION.SDK_INT < 11)
			{
				GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, textureUVBuffer);
				UtilsGL.checkGlError("glVertexAttribPointer");
			}
			
		}
		
		// if this model has a glow texture
		if (_glowTextureDataHandle != null)
		{
			// Enable a handle to the glow texture coordinates
			GLES20.glEnableVertexAttribArray(mGlowTextureCoordinateHandle);
			UtilsGL.checkGlError("glEnableVertexAttribArray");
			// Prepare the triangle texture coordinates
			if (Build.VERSION.SDK_INT < 11)
			{
				GLES20.glVertexAttribPointer(mGlowTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, glowTextureUVBuffer);
				UtilsGL.checkGlError("glVertexAttribPointer");
			}
			
		}
		
	}
	
	/**
	 * Encapsulates the OpenGL ES instructions for drawing this shape.
	 * 
	 * @param mvpMatrix
	 *            - The Model View Project matrix in which to draw this shape.
	 * @param mvMatrix
	 *            - The Model View Matrix
	 * @param vMatrix
	 *            - The View Matrix of the camera
	 */
	public void draw(float[] mvpMatrix, float[] mvMatrix, float[] vMatrix)
	{
		// Pass the projection and view transformation to the shader
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		// Pass the combined modelView transformation to the shader
		GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mvMatrix, 0);
		// Pass the combined view transformation to the shader
		GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, vMatrix, 0);
		
		// API check for VBO data buffers
		if (Build.VERSION.SDK_INT >= 11)
		{
			// Associate vertex buffer with OpenGL ES
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexBufferObjectIndex);
			UtilsGL.checkGlError("glBindBuffer");
			
			// Prepare the Model coordinate data
			GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, 0);
			UtilsGL.checkGlError("glVertexAttribPointer");
			
			if (_blnEnableLighting)
			{
				// Associate normal buffer with OpenGL ES
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _normalBufferObjectIndex);
				UtilsGL.checkGlError("glBindBuffer");
				// Prepare the Model normal data
				GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, 0);
				UtilsGL.checkGlError("glVertexAttribPointer");
			}
			
			if (_textureDataHandle != null)
			{
				// Pass in texture data
				// Associate texture UV buffer with OpenGL ES
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _textureUVBufferObjectIndex);
				UtilsGL.checkGlError("glBindBuffer");
				// Prepare the Model texture coordinate data
				GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
				UtilsGL.checkGlError("glVertexAttribPointer");
			}
			
			if (_glowTextureDataHandle != null)
			{
				// Pass in glow texture data
				// Associate glow UV buffer with OpenGL ES
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _glowTextureUVBufferObjectIndex);
				UtilsGL.checkGlError("glBindBuffer");
				// Prepare the Model glow texture coordinate data
				GLES20.glVertexAttribPointer(mGlowTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
				UtilsGL.checkGlError("glVertexAttribPointer");
			}
			
		}
		
		if (_wireFrame)
			// draw as a line strip
			GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, _verts.length / 3);
		else
			// draw the triangles
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, _verts.length / 3);
		
		UtilsGL.checkGlError("glDrawArrays");
		
	}
	
	/**
	 * Call this inside the render loop when you are complete using the buffer to clean up
	 */
	public void endDraw()
	{
		// Unbinds ARRAY_BUFFER so that later client-side pointer calls elsewhere are not read as
		// VBO offsets.
		if (Build.VERSION.SDK_INT >= 11)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
		
		// Disable vertex position array
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		// disable vertex texture coordinate array
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		// disable vertex glow texture coordinate array
		GLES20.glDisableVertexAttribArray(mGlowTextureCoordinateHandle);
		// disable vertex tangent array
		GLES20.glDisableVertexAttribArray(mTangentHandle);
		// disable vertex bi-tangent array
		GLES20.glDisableVertexAttribArray(mBiTangentHandle);
		// disable the normal arrays that startDraw enabled
		if (_blnEnableLighting)
			GLES20.glDisableVertexAttribArray(mNormalHandle);
		if (_environmentTextureHandle != null && normalSmoothedBuffer != null)
			GLES20.glDisableVertexAttribArray(mNormalSmoothedHandle);
	}
	
	/**
	 * Assemble our predefined shader components for each level of capability.
	 * 
	 * @param blnUseSelfImage
	 *            should texture data be applied
	 * @param blnUseGlow
	 *            should this model be a glow image. requires a self image too
	 * @param blnUseEnvironment
	 *            should we apply the environment if it has one
	 * @param blnUseSmoothedNormals
	 *            should we use the smoothed normal array codes if it has one
	 * @param blnUseNormalMap
	 *            should we use the normal map
	 * @param blnUseSpecularMap
	 *            should this model use a specular map
	 * @param blnEnableLighting
	 *            should lighting be applied
	 */
	private void buildShaderProgram(boolean blnUseSelfImage, boolean blnUseGlow, boolean blnUseEnvironment, boolean blnUseSmoothedNormals, boolean blnUseNormalMap, boolean blnUseSpecularMap, boolean blnEnableLighting)
	{
		
		// First build the shader up by adding the chunks to the declarations and workers
		
		vertexProgram = vertexShaderTemplate;
		fragmentProgram = fragmentShaderTemplate;
		
		String declarations_v = "";
		String textureWork1_v = "";
		String textureWork2_v = "";
		String declarations_f = "";
		String textureWork1_f = "";
		String textureWork2_f = "";
		// extra custom user function
		String userFunc_f = "";
		
		// vertex lighting is used unless lighting comes from the normal map
		if (blnEnableLighting && !blnUseNormalMap)
		{
			declarations_v += dec_vertex_lighting;
			declarations_f += pixel_dec_vertex_lighting;
			
			textureWork2_v += work2_vertex_lighting;
			
		}
		else
		{
			textureWork2_v += work2_no_lighting;
		}
		
		// the texture based components are only supported if there is a self image
		if (blnUseSelfImage)
		{
			declarations_v += dec_texture;
			declarations_f += pixel_dec_texture;
			
			textureWork1_v += work1_texture;
			
			// if there is a glow texture, add that
			if (blnUseGlow)
			{
				// add glow component to vertex
				declarations_v += dec_glow;
				
				// add glow component to pixel
				declarations_f += pixel_dec_glow;
				
				textureWork1_v += work1_glow;
			}
			
			// if environment data to apply
			if (blnUseEnvironment)
			{
				declarations_v += dec_environment;
				declarations_f += pixel_dec_environment;
				
				// should we use smoothed normals
				if (blnUseSmoothedNormals)
				{
					declarations_v += dec_environment_alt_norms;
					textureWork1_v += work1_env_alt_norms;
				}
				else
				{
					textureWork1_v += work1_env;
					
				}
				
				textureWork2_v += env_work2;
				
				// The environment blends with the texture by shininess. At 0.5, half comes from
				// the lit texture and half from the environment.
				if (blnEnableLighting)
				{
					textureWork1_f += pixel_texture_and_env_work1;
				}
				else
				{
					textureWork1_f += pixel_texture_and_env_no_lighting_work1;
				}
				
				// if specular mapping
				if (blnUseSpecularMap)
				{
					declarations_f += pixel_dec_specular_map;
				}
				
			}
			else
			{
				if (blnEnableLighting)
				{
					textureWork1_f += pixel_texture_work1;
				}
				else
				{
					textureWork1_f += pixel_texture_no_lighting_work1;
				}
			}
			
			// if there is a glow texture, add that
			if (blnUseGlow)
			{
				textureWork2_f += pixel_texture_and_glow_work2;
			}
			else
			{
				textureWork2_f += pixel_texture_work2;
				
			}
			
			// if we're using a normal map
			if (blnUseNormalMap && blnEnableLighting)
			{
				declarations_v += dec_normal_map;
				textureWork1_v += work1_normal_map;
				declarations_f += pixel_dec_normal_map;
				
				// Supplies the fragment-side addPointLight and light uniforms that the normal map
				// pixel work calls. Only two of the point lights are applied per pixel.
				userFunc_f = pixel_user_func_addPointLight;
				
				// the normal map pixel work replaces the plain texture pixel work
				if (blnUseSpecularMap)
				{
					// if env
					if (blnUseEnvironment)
					{
						textureWork1_f = pixel_texture_and_env_and_normal_and_specular_map_work1;
					}
					else
					{
						// specular mapping without env
						textureWork1_f = pixel_texture_and_normal_map_work1;
					}
				}
				else if (blnUseEnvironment)
				{
					textureWork1_f = pixel_texture_and_env_and_normal_map_work1;
				}
				else
				{
					// just a normal map without specular or environment
					textureWork1_f = pixel_texture_and_normal_map_work1;
				}
				
			}
		}
		else
		{
			if (blnEnableLighting)
			{
				textureWork2_f += pixel_no_texture_work2;
			}
			else
			{
				textureWork2_f += pixel_no_texture_no_lighting_work2;
			}
		}
		
		
		// BUILD SHADER
		
		// add the decorations into the vertex program
		vertexProgram = vertexProgram.replace("[declarations]", declarations_v);
		vertexProgram = vertexProgram.replace("[textureWork1]", textureWork1_v);
		vertexProgram = vertexProgram.replace("[textureWork2]", textureWork2_v);
		
		// add the decorations into the fragment program
		fragmentProgram = fragmentProgram.replace("[declarations]", declarations_f);
		fragmentProgram = fragmentProgram.replace("[userFunctions]", userFunc_f);
		fragmentProgram = fragmentProgram.replace("[textureWork1]", textureWork1_f);
		fragmentProgram = fragmentProgram.replace("[textureWork2]", textureWork2_f);
		
		// prepare shaders and OpenGL program
		mProgram = UtilsGL.createProgram(vertexProgram, fragmentProgram);
		
		// get handle to vertex shader's vPosition member
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
		mNormalHandle = GLES20.glGetAttribLocation(mProgram, "a_normal");
		UtilsGL.checkGlError("glGetAttribLocation");
		// get handle to shape's transformation matrix
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
		UtilsGL.checkGlError("glGetUniformLocation");
		
		// get the Model View Matrix
		mMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvMatrix");
		UtilsGL.checkGlError("glGetUniformLocation");
		
		// get the View Matrix. this should be the camera matrix
		mVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_vMatrix");
		UtilsGL.checkGlError("glGetUniformLocation");
		
		// Handles are fetched only for enabled features. The others keep their default 0, which
		// endDraw still disables.
		if (blnUseSelfImage)
		{
			mTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_Texture");
			
			// Tell OpenGL to associate attribute array that considered
			// part of the vertex class's buffer
			// with the "a_TexCoordinate" input in the vertex program
			mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
		}
		if (blnUseGlow)
		{
			mGlowTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_glowTexture");
			
			// Tell OpenGL to associate attribute array that considered
			// part of the vertex class's buffer
			// with the "a_glowTexCoordinate" input in the vertex program
			mGlowTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "a_glowTexCoordinate");
			
			mGlowColorHandle = GLES20.glGetUniformLocation(mProgram, "glowColor");
		}
		
		if (blnUseEnvironment)
		{
			// Get the handle for the environment texture
			mEnvironmentTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_envMap");
		}
		
		if (blnUseEnvironment && blnUseSmoothedNormals)
		{
			mNormalSmoothedHandle = GLES20.glGetAttribLocation(mProgram, "a_normal_smoothed");
		}
		
		if (blnUseNormalMap)
		{
			// Get the handle for the normal map texture
			mNormalTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, "u_normalMap");
			
			// tangent and bi-tangent attributes
			mTangentHandle = GLES20.glGetAttribLocation(mProgram, "a_tangent");
			mBiTangentHandle = GLES20.glGetAttribLocation(mProgram, "a_biTangent");
		}
		
		if (blnUseSpecularMap)
		{
			// get specular mapping
			mSpecularMapHandle = GLES20.glGetUniformLocation(mProgram, "u_specularMap");
		}
		
		// get handles to the material uniforms
		material_ambientFactor = GLES20.glGetUniformLocation(mProgram, "u_material.ambientFactor");
		material_diffuseFactor = GLES20.glGetUniformLocation(mProgram, "u_material.diffuseFactor");
		material_specularFactor = GLES20.glGetUniformLocation(mProgram, "u_material.specularFactor");
		material_shininess = GLES20.glGetUniformLocation(mProgram, "u_material.shininess");
		
		UtilsGL.checkGlError("getting material");
	}

}
