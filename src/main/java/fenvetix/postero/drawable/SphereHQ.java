/*
 * Renders a sphere from a fixed triangle mesh, either lit or in a flat color, plus a flat ring
 * outline around it whose opacity depends on how close a touch projection line passes. The
 * constructor packs mesh positions, normals and ring vertices into direct float buffers, compiles
 * the per-vertex lighting program and caches its attribute and uniform locations, so it needs a
 * current GL ES 2.0 context. Update turns the touch line into the ring's alpha in circleColor,
 * which draw reads later. draw renders the mesh with a translate-and-scale model matrix, then
 * reuses the same program and scratch matrices to draw the ring with lighting forced off. position
 * must be set before Update or draw runs.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import fenvetix.postero.drawable.objdata.SphereNormals;
import fenvetix.postero.drawable.objdata.SphereVerts;
import fenvetix.postero.provider.Circle;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.SVertex;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class SphereHQ implements ISphere {
	/**
	 * Passed as the material shininess exponent. At 0, pow gives 1 for any positive half-plane
	 * dot, so the directional specular term is the full specularColor times color rather than a
	 * narrow highlight.
	 */
	private float shininess = 0;
	
	/**
	 * Mesh positions, three floats per vertex, rewound so that GL reads them from index 0 on every
	 * draw.
	 */
	private FloatBuffer vertexBuffer;

	/**
	 * Built from vertexShaderCode and fragmentShaderCode; the sphere and the ring are both drawn
	 * with this program.
	 */
	private final int mProgram;
	/**
	 * Ring outline as x,y pairs, already scaled by the radius when it was built.
	 */
	private final FloatBuffer vertexBufferCircle;
	/**
	 * Per-vertex normals, read with the same stride and vertex count as vertexBuffer, so this
	 * array must be at least as long as the position array.
	 */
	private FloatBuffer normalBuffer;

	/**
	 * Number of two-float ring vertices, used as the GL_LINES count.
	 */
	private int circleVertexCount;
	// Set color with red, green, blue and alpha (opacity) values
	public float color[] = { 0.6f, 0.3f, 0.2f, 1.0f };
	/**
	 * Ring color; it stays black, and Update changes only its alpha at index 3.
	 */
	private float circleColor[] = { 0.0f, 0.0f, 0.0f, 1.0f };

	/**
	 * Scratch model matrix. draw fills it for the sphere, uploads it as u_vMatrix, then overwrites
	 * it for the ring.
	 */
	protected float[] mTranslationMatrix = new float[16];
	static final int COORDS_PER_VERTEX = 3;
	/**
	 * 3 floats × 4 bytes gives 12 bytes from one vertex to the next.
	 */
	private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float
	/**
	 * The mesh is scaled by twice this value in draw; it also sizes the ring and offsets the edge
	 * distance in Update.
	 */
	private float _radius;
	/**
	 * When false, draw does not apply the scene lights and the shader takes its flat v_Color
	 * branch.
	 */
	private boolean _blnEnableLighting;

	/**
	 * Distance from the sphere's edge in x,y at which the ring starts to fade in; beyond it the
	 * alpha is 0.
	 */
	private float fadeCircleDistance = 0.6f;

	public SVertex[] Vertices;
	public float[] UVs;
	public short[] Indices;
	/**
	 * Center used by Update and draw; both dereference it, so it must be assigned first.
	 */
	public Vector3D position;
	public int NumIndices;

	private int mPositionHandle;
	private int mColorHandle;

	// uniforms
	private int mMVPMatrixHandle;
	private int mMVMatrixHandle;
	private int mVMatrixHandle;
	private int mNormalHandle;

	/**
	 * Locations of the material struct members. GL ignores uniform calls made with location -1, so
	 * a member the compiler drops simply has no effect.
	 */
	private int material_ambientFactor;
	private int material_diffuseFactor;
	private int material_specularFactor;
	private int material_shininess;

	/**
	 * Selects the shader branch: 1 gives flat v_Color, and any other value gives lit color.
	 */
	private int mDisableLightingHandle;

	/**
	 * Transforms only positions and normals and passes eye-space values to the fragment stage.
	 */
	private final String vertexShaderCodePerFragment = "uniform mat4 u_vMatrix;"
			+ "uniform mat4 u_mvMatrix;"
			+ "uniform mat4 u_mvpMatrix;"
			+ "attribute vec4 a_position;"
			+ "attribute vec3 a_normal;"
			+ "varying vec3 v_ecNormal;"
			+ "varying vec4 v_ecPos;"
			+ "varying vec3 halfVector;"

			+ "void main() {"

			+ "vec3 mcNormal = a_normal;"
			+ "v_ecPos = u_vMatrix * a_position;"
			+ "vec3 ecNormal = vec3(u_mvMatrix * vec4(mcNormal, 0.0));"

			+ "ecNormal = ecNormal / length(ecNormal);"

			+ "v_ecNormal = ecNormal;"

			+ "gl_Position = u_mvpMatrix * a_position;"

			+ "}";

	private final String fragmentShaderCodePerFragment = "precision highp float;"
			+ "varying vec4 v_ecPos;"

			+ "uniform int disableLighting;"

			// DirectionalLight
			+ "struct DirectionalLight {"
			+ "vec3 direction;"
			+ "vec3 halfplane;"

			+ "vec4 ambientColor;"
			+ "    vec4 diffuseColor;"
			+ "vec4 specularColor;"
			+ "};"

			// POINT LIGHT
			+ "struct PointLight {"
			+ "vec3 halfplane;"
			+ "float quadraticAttenuation;"
			+ "vec3 position;"
			+ "vec4 ambientColor;"
			+ "    vec4 diffuseColor;"
			+ "vec4 specularColor;"
			+ "};"

			// MATERIAL
			+ "struct Material {"
			+ "vec4 ambientFactor;"
			+ "vec4 diffuseFactor;"
			+ "vec4 specularFactor;"
			+ "float shininess;"
			+ "};"

			+ "uniform DirectionalLight u_directionalLight1;"

			+ "uniform PointLight u_pointLight1;"
			+ "uniform PointLight u_pointLight2;"
			+ "uniform PointLight u_pointLight3;"

			+ "uniform Material u_material;"
			// Normal (transformed to eye coordinates)
			+ "varying vec3 v_ecNormal;"

			+ "vec3 lightDir;"
			+ "float resultColor = 0.0;"

			// Point light
			+ "float addPointLight(in PointLight theLight) {"
			+ "resultColor = 0.0;"

			+ "if (theLight.quadraticAttenuation > 0.0) {"

			+ "lightDir = vec3(theLight.position[0] - v_ecPos[0], theLight.position[1] - v_ecPos[1], theLight.position[2] - v_ecPos[2]);"
			+ "float dist = length(lightDir);"

			+ "float NdotL = max(dot(v_ecNormal,normalize(lightDir)),0.0);"

			+ "if (NdotL > 0.0) {"

			+ "float att = 1.0 / (theLight.quadraticAttenuation * dist * dist);"

			+ "resultColor = att * (u_material.diffuseFactor * theLight.diffuseColor * NdotL);"

			+ "float NdotHV = max(dot(v_ecNormal,theLight.halfplane),0.0);"
			+ "resultColor += att * u_material.specularFactor"
			+ " * theLight.specularColor * pow(NdotHV,u_material.shininess);"

			+ "}"
			+ "return (resultColor);"

			// no contribution when quadraticAttenuation is 0
			+ "} else { "
			+ "return (0.0); " + "}" + "}"

			+ "void main() { "

			// norm of normal
			+ "float ecNormalDotLightDirection = max(0.0, dot(v_ecNormal, u_directionalLight1.direction));"

			+ "float ecNormalDotLightHalfplane = max(0.0, dot(v_ecNormal, u_directionalLight1.halfplane));"

			// Ka * Ia
			+ "vec4 ambientLight = u_directionalLight1.ambientColor * u_material.ambientFactor;"
			// Kd * [Lj dot N] * Ij * Dj
			+ "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;"
			+ "vec4 specularLight = vec4(0.0);"

			// Ks x [Hj dot N]^Shininess * Ij * Sj
			+ "if (ecNormalDotLightHalfplane > 0.0) {"
			+ "specularLight = pow(ecNormalDotLightHalfplane, u_material.shininess) * u_directionalLight1.specularColor"
			+ " * u_material.specularFactor;"
			+ "} "

			+ "vec4 light = ambientLight + diffuseLight + specularLight;"
			+ "float plColor = 0.0;"

			// Point Light
			+ "if (disableLighting != 1) {"
			+ "plColor += addPointLight(u_pointLight1);"
			+ "plColor += addPointLight(u_pointLight2);"
			+ "plColor += addPointLight(u_pointLight3);"
			+ "}"

			+ "gl_FragColor = light + plColor;" + "}";

	/**
	 * Computes all lighting per vertex. When disableLighting is not 1, it writes directional
	 * ambient, diffuse and specular to vColor and the diffuse-only sum of three point lights to
	 * pl_Color. A point light with quadraticAttenuation <= 0 adds nothing; otherwise it is scaled
	 * by 1/(q·dist²), so q = 0.5 at dist 2 gives 0.5. When disableLighting is 1, it passes v_Color
	 * through and sets the point-light color to zero.
	 */
	private final String vertexShaderCode = "uniform mat4 u_vMatrix;"
			+ "uniform mat4 u_mvMatrix;" + "uniform mat4 u_mvpMatrix;"
			+ "attribute vec3 a_normal;"
			+ "attribute vec4 a_position;" + "uniform vec4 v_Color;"
			+ "varying vec4 vColor;"

			// MATERIAL
			+ "struct Material {"
			+ "vec4 ambientFactor;"
			+ "vec4 diffuseFactor;"
			+ "vec4 specularFactor;"
			+ "float shininess;"
			+ "};"
			+ "uniform Material u_material;"

			// DIRECTIONAL LIGHT
			+ "struct DirectionalLight {"
			+ "vec3 direction;"
			+ "vec3 halfplane;"

			+ "vec4 ambientColor;"
			+ "    vec4 diffuseColor;"
			+ "vec4 specularColor;"
			+ "};"
			+ "uniform DirectionalLight u_directionalLight1;"

			// Normal (transformed to eye coordinates)
			+ "varying vec3 v_ecNormal;"
			+ "varying vec4 v_ecPos;"
			+ "varying vec3 halfVector;"

			// POINT LIGHT
			+ "varying vec4 pl_Color;"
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

			+ "uniform int disableLighting;" + "vec3 lightDir;"
			+ "vec4 resultColor;"

			// Point light
			+ "vec4 addPointLight(in PointLight theLight) {"
			+ "resultColor = vec4(0.0);"
			+ "if (theLight.quadraticAttenuation > 0.0) {"

			+ "lightDir = vec3(theLight.position[0] - v_ecPos[0], theLight.position[1] - v_ecPos[1], theLight.position[2] - v_ecPos[2]);"
			+ "float dist = length(lightDir);"

			+ "float NdotL = max(dot(v_ecNormal,normalize(lightDir)),0.0);"

			+ "if (NdotL > 0.0) {"

			+ "float att = 1.0 / (theLight.quadraticAttenuation * dist * dist);"

			+ "resultColor = att * (u_material.diffuseFactor * theLight.diffuseColor * NdotL);"

			+ "}" + "return (resultColor);"

			// no contribution when quadraticAttenuation is 0
			+ "} else { " + "return (vec4(0.0,0.0,0.0,0.0)); " + "}" + "}"

			+ "void main() {"

			// vertex to normal
			+ "vec3 mcNormal = a_normal;"

			+ "v_ecPos = u_vMatrix * a_position;"
			+ "vec3 ecNormal = vec3(u_mvMatrix * vec4(mcNormal, 0.0));"

			+ "ecNormal = ecNormal / length(ecNormal);"

			+ "v_ecNormal = ecNormal;"

			+ "gl_Position = u_mvpMatrix * a_position;"

			+ "if (disableLighting != 1) {"

			// norm of normal
			+ "float ecNormalDotLightDirection = max(0.0, dot(v_ecNormal, u_directionalLight1.direction));"

			+ "float ecNormalDotLightHalfplane = max(0.0, dot(v_ecNormal, u_directionalLight1.halfplane));"

			// Ka * Ia
			+ "vec4 ambientLight = u_directionalLight1.ambientColor * u_material.ambientFactor;"
			// Kd * [Lj dot N] * Ij * Dj
			+ "vec4 diffuseLight = ecNormalDotLightDirection * u_directionalLight1.diffuseColor * u_material.diffuseFactor;"
			+ "vec4 specularLight = vec4(0.0);"

			// Ks x [Hj dot N]^Shininess * Ij * Sj
			+ "if (ecNormalDotLightHalfplane > 0.0) {"
			+ "specularLight = pow(ecNormalDotLightHalfplane, u_material.shininess) * u_directionalLight1.specularColor"
			+ " * u_material.specularFactor;"
			+ "} "

			+ "vColor = ambientLight + diffuseLight + specularLight;"
			+ "pl_Color = addPointLight(u_pointLight1);"
			+ "pl_Color += addPointLight(u_pointLight2);"
			+ "pl_Color += addPointLight(u_pointLight3);"

			+ "} else { "
			+ "vColor = v_Color; "
			+ "pl_Color = vec4(0.0); "
			+ "}"

			+ "}";

	/**
	 * Sums the interpolated directional and point-light colors; it computes no lighting itself.
	 */
	private final String fragmentShaderCode = "precision highp float;"
			+ "varying vec4 vColor;" + "varying vec3 v_ecNormal;"
			+ "varying vec4 pl_Color;" + "void main() {"
			+ " gl_FragColor = vColor + pl_Color;" + "}";

	private final String vertexShaderCodeOld = "uniform mat4 uMVPMatrix;"
			+ "attribute vec4 a_position;" + "void main() {"
			+ "  gl_Position = uMVPMatrix * a_position;" + "}";

	private final String fragmentShaderCodeOld = "precision mediump float;"
			+ "uniform vec4 vColor;" + "void main() {"
			+ "  gl_FragColor = vColor;" + "}";

	/**
	 * Model-view-projection result, recomputed for the sphere and again for the ring in each draw.
	 */
	private final float MVPMatrix[] = new float[16];


	/**
	 * Model-view result, uploaded as u_mvMatrix to bring normals into eye space.
	 */
	float MVMatrix[] = new float[16];

	/**
	 * Replaces the array rather than writing into it, so an array returned earlier by getColor
	 * keeps the old values; the next draw uses the new ones.
	 */
	public void setColor(float red, float green, float blue, float alpha) {
		color = new float[] { red, green, blue, alpha };
	}

	/**
	 * Each buffer is direct and in native byte order so that GL can read the floats in place, and
	 * each is sized at four bytes per float.
	 */
	public SphereHQ(float radius, boolean blnEnableLighting) {
		_radius = radius;
		_blnEnableLighting = blnEnableLighting;

		// initialize 3D vertex buffer
		ByteBuffer bb = ByteBuffer.allocateDirect(SphereVerts.sphere_hqVerts.length * 4);
		bb.order(ByteOrder.nativeOrder());

		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(SphereVerts.sphere_hqVerts);
		((Buffer) vertexBuffer).position(0);

		// initialize 3D normal buffer
		ByteBuffer bb2 = ByteBuffer.allocateDirect(SphereNormals.sphere_hqNormals.length * 4);
		bb2.order(ByteOrder.nativeOrder());

		normalBuffer = bb2.asFloatBuffer();
		normalBuffer.put(SphereNormals.sphere_hqNormals);
		((Buffer) normalBuffer).position(0);

		// initialize circle vertex buffer
		float[] circleVertices = Circle.BuildCircle(20, _radius);
		// Two floats per ring vertex: if BuildCircle returned 40 floats, this gives 20 vertices,
		// drawn later as 10 line segments.
		circleVertexCount = circleVertices.length / 2;
		ByteBuffer bbCircle = ByteBuffer
				.allocateDirect(circleVertices.length * 4);
		bbCircle.order(ByteOrder.nativeOrder());

		vertexBufferCircle = bbCircle.asFloatBuffer();
		vertexBufferCircle.put(circleVertices);
		((Buffer) vertexBufferCircle).position(0);

		// The location lookups below depend on the names declared in these two shader strings.
		mProgram = UtilsGL.createProgram(vertexShaderCode,
				fragmentShaderCode);

		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
		mNormalHandle = GLES20.glGetAttribLocation(mProgram, "a_normal");

		UtilsGL.checkGlError("glGetAttribLocation");

		mDisableLightingHandle = GLES20.glGetUniformLocation(mProgram,
				"disableLighting");
		mColorHandle = GLES20.glGetUniformLocation(mProgram, "v_Color");

		UtilsGL.checkGlError("glGetUniformLocation");

		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
		UtilsGL.checkGlError("glGetUniformLocation");

		mMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvMatrix");
		UtilsGL.checkGlError("glGetUniformLocation");

		mVMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_vMatrix");
		UtilsGL.checkGlError("glGetUniformLocation");

		material_ambientFactor = GLES20.glGetUniformLocation(mProgram, "u_material.ambientFactor");
		material_diffuseFactor = GLES20.glGetUniformLocation(mProgram, "u_material.diffuseFactor");
		material_specularFactor = GLES20.glGetUniformLocation(mProgram, "u_material.specularFactor");		
		material_shininess = GLES20.glGetUniformLocation(mProgram, "u_material.shininess");

		UtilsGL.checkGlError("getting material");
	}

	/**
	 * Sets the ring's alpha from the closest x,y approach of the touch projection line to the
	 * sphere's edge; with no touch or no line, the alpha is 0.
	 */
	public void Update(TouchUI touchUI) {

		if (touchUI == null) {
			circleColor[3] = 0.0f;
			return;
		}

		float[] pointLine = touchUI.getProjectionLine();

		if (pointLine == null) {
			circleColor[3] = 0.0f;
			return;
		}

		// smallest distance from the projection line to the sphere edge
		float d = 999.0f;
		// Reads points as x,y,z triples and ignores z; the bound keeps i+2 inside the array. An
		// empty line leaves d at 999, so the alpha becomes 0.
		for (int i = 0; i < pointLine.length - 2; i += 3) {
			// Negative when the point lies inside the sphere's outline.
			float dist = (float) (Math.sqrt((pointLine[i] - position.x) * (pointLine[i] - position.x)
					+ (pointLine[i + 1] - position.y) * (pointLine[i + 1] - position.y)) - _radius);

			if (dist < d) {
				d = dist;
			}
			// Once d reaches 0 or below, the alpha is already 1, so the remaining points cannot
			// change the result and the scan stops.
			if (d <= 0.0f) {
				break;
			}
		}

		// With fadeCircleDistance 0.6: d = 0.15 gives 0.45 / 0.6 = 0.75, d = 0.6 gives 0, and any
		// d below 0 gives 1.
		if (d > fadeCircleDistance) {
			circleColor[3] = 0.0f;
		} else {
			if (d < 0) {
				circleColor[3] = 1.0f;
			} else {
				circleColor[3] = (fadeCircleDistance - d) / fadeCircleDistance;
			}
		}
	}

	/**
	 * Returns the live array, not a copy; writing into it affects the next draw.
	 */
	@Override
	public float[] getColor() {
		return color;
	}

	@Override
	public Vector3D getPosition() {
		return position;
	}

	/**
	 * Draws two passes with one program: first the sphere, then the ring. The scratch matrices and
	 * mTranslationMatrix are overwritten on each call.
	 */
	@Override
    public void draw(float[] mvpMatrix2, float[] mvMatrix2, Lighting lighting) {	
		// Apply the projection and view transformation
		UtilsGL.checkGlError("about to multiply matrices");
		
		// Model matrix is a translate to position followed by a scale by the diameter; a radius of
		// 0.5, for example, gives a scale of 1.
		Matrix.setIdentityM(mTranslationMatrix, 0);
		Matrix.translateM(mTranslationMatrix, 0, position.x, position.y,
				position.z);
		Matrix.scaleM(mTranslationMatrix, 0, _radius * 2, _radius * 2,
				_radius * 2);

		// Combines the caller's matrices with the model matrix; the caller's arrays are only read.
		Matrix.multiplyMM(MVPMatrix, 0, mvpMatrix2, 0, mTranslationMatrix, 0);
		Matrix.multiplyMM(MVMatrix, 0, mvMatrix2, 0, mTranslationMatrix, 0);

		UtilsGL.checkGlError("multiplyMM");

		// Add program to OpenGL environment
		GLES20.glUseProgram(mProgram);

		UtilsGL.checkGlError("glUseProgram");

        // Light uniforms are pushed only when lighting is on; the flat branch of the shader does
        // not read them.
        if (_blnEnableLighting) {
            lighting.applyToProgrm(mProgram);
        }

		// material
		GLES20.glUniform4f(material_ambientFactor, color[0], color[1], color[2], color[3]);
		GLES20.glUniform4f(material_diffuseFactor, color[0], color[1], color[2], color[3]);
		GLES20.glUniform4f(material_specularFactor, color[0], color[1], color[2], color[3]);
		GLES20.glUniform1f(material_shininess, shininess);
		UtilsGL.checkGlError("setting material");


		// disable lighting flag
		if (_blnEnableLighting) {
			// 0 selects the lit branch, which ignores v_Color.
			GLES20.glUniform1i(mDisableLightingHandle, 0);
		} else {
			// 1 selects the flat branch, so v_Color must be set here.
			GLES20.glUniform1i(mDisableLightingHandle, 1);
			// Set color for drawing the sphere
			GLES20.glUniform4fv(mColorHandle, 1, color, 0);
		}

		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glEnableVertexAttribArray(mNormalHandle);

		// Enable a handle to the sphere vertices
		// Prepare the sphere coordinate data
		GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
		GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false, vertexStride, normalBuffer);

		UtilsGL.checkGlError("glVertexAttribPointer");

		// Apply the projection and view transformation

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);
		UtilsGL.checkGlError("glUniformMatrix4fv");

		GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, MVMatrix, 0);
		UtilsGL.checkGlError("glUniformMatrix4fv");

		// u_vMatrix receives the model matrix alone, so the shader's v_ecPos is the position after
		// translate and scale only, and point-light distances are measured from it.
		GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, mTranslationMatrix,
				0);
		UtilsGL.checkGlError("glUniformMatrix4fv");

		// Draw the sphere
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0,
				SphereVerts.sphere_hqVerts.length / COORDS_PER_VERTEX);

		// draw circle
		Matrix.setIdentityM(mTranslationMatrix, 0);
		// Places the ring at the sphere's x,y on the z = 0 plane with no scale, because its
		// vertices already carry the radius.
		Matrix.translateM(mTranslationMatrix, 0, position.x, position.y, 0);

		Matrix.multiplyMM(MVPMatrix, 0, mvpMatrix2, 0, mTranslationMatrix, 0);
		Matrix.multiplyMM(MVMatrix, 0, mvMatrix2, 0, mTranslationMatrix, 0);

		UtilsGL.checkGlError("multiplyMM");

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);
		UtilsGL.checkGlError("glUniformMatrix4fv");

		GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, MVMatrix, 0);
		UtilsGL.checkGlError("glUniformMatrix4fv");

		// Two components per vertex with stride 0 for tight packing; GL supplies z = 0 and w = 1
		// for the vec4 a_position.
		GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT,
				false, 0, vertexBufferCircle);

		// Forces the unlit path so that the circle is drawn in v_Color, which is set to
		// circleColor here.
		GLES20.glUniform1i(mDisableLightingHandle, 1);
		// The alpha here is whatever the last Update set.
		GLES20.glUniform4fv(mColorHandle, 1, circleColor, 0);
		// GL_LINES pairs consecutive vertices into separate segments.
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, circleVertexCount);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(mPositionHandle);
	}
}
