/*
 * Rings is a textured, optionally lit ring model around a planet, drawn through the ModelLit2
 * pipeline. modifyShaders splices extra GLSL into the inherited shader templates,
 * gatherExtraHandles looks up the new uniforms, and sendExtraParameters uploads the planet and
 * camera values, so a ring fragment hidden behind the planet sphere is discarded. draw builds the
 * ring's model matrix from the position set by setPosition and the fixed tilts, then wraps the
 * inherited draw in startDraw and endDraw.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;
import android.opengl.Matrix;

import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class Rings extends ModelLit2 {

	private float _rotXDeg, _rotYDeg;

	public Rings(float[] vertices, float[] normals, float[] texCoords,
			Vector3D planetPos, float planetRadius, 
			Vector3D pos, Integer programID, Integer textureDataHandle, float[] color, Float opacity,
			float rotXDeg, float rotYDeg, boolean isLit_in) {
		super(vertices, normals, texCoords, null, programID, textureDataHandle, color, opacity,
				isLit_in);

		_rotXDeg = rotXDeg;
		_rotYDeg = rotYDeg;
		// The planet centre is copied into a plain array so sendExtraParameters can pass it
		// straight to glUniform3f each frame.
		_planetPos[0] = planetPos.x;
		_planetPos[1] = planetPos.y;
		_planetPos[2] = planetPos.z;
		_planetRadius = planetRadius;

		Update(pos);
	}

	private Vector3D _position;
	protected float[] mTranslationMatrix = new float[16];

	private float[] MVMatrix = new float[16];
	private float[] MVPMatrix = new float[16];

	private float[] _planetPos = new float[3];
	private float[] _cameraPos = new float[3];
	private float _planetRadius;

	private int planetPosHandle;
	private int planetRadiusHandle;
	private int cameraPosHandle;

	/**
	 * Stores the camera position for the shader's cameraPos uniform, negating x and y but keeping
	 * z as given; it takes effect at the next sendExtraParameters.
	 */
	public void Update(Vector3D pos) {
		_cameraPos[0] = -pos.x;
		_cameraPos[1] = -pos.y;
		_cameraPos[2] = pos.z;
	}

	@Override
	protected void modifyShaders() {
		// vertexDeclarations
		String vertexDecs = "varying vec3 fragPos;";

		// vertexCommands
		String vertexCommands = "fragPos = vec3(u_vMatrix * a_position);";

		// fragDeclarations
		String fragmentDecs = "uniform vec3 planetPos;"
				+ "uniform float radius;" 
				+ "uniform vec3 cameraPos;"
				+ "varying vec3 fragPos;";

		// fragCommands: discard fragments behind the planet as seen from the camera
		String fragmentCommands = 
			
			"if (fragPos.z < 0.0) {"
			
			+ "vec3 a = normalize(fragPos - cameraPos);"
			+ "float projV = dot(a, (planetPos - cameraPos));"
			+ "vec3 projC = cameraPos + a * projV;"
			+ "float distanceFromCentre = distance("
			+ "projC, planetPos);"
			+ "if (distanceFromCentre < radius) discard;"
			
			+ "}";

		// Vertex Shader
		vertexShaderCode = vertexShaderCode.replace("[extraDeclarations]",
				vertexDecs);
		vertexShaderCode = vertexShaderCode.replace("[extraCommands]",
				vertexCommands);
		vertexShaderCodeWithTexture = vertexShaderCodeWithTexture.replace(
				"[extraDeclarations]", vertexDecs);
		vertexShaderCodeWithTexture = vertexShaderCodeWithTexture.replace(
				"[extraCommands]", vertexCommands);

		// Fragment Shader
		fragmentShaderCode = fragmentShaderCode.replace("[extraDeclarations]",
				fragmentDecs);
		fragmentShaderCode = fragmentShaderCode.replace("[extraCommands]",
				fragmentCommands);
		fragmentShaderCodeWithTexture = fragmentShaderCodeWithTexture
				.replace("[extraDeclarations]", fragmentDecs);
		fragmentShaderCodeWithTexture = fragmentShaderCodeWithTexture.replace(
				"[extraCommands]", fragmentCommands);
	}

	/**
	 * The names looked up here must match the uniform names declared in fragmentDecs, or the
	 * location lookup finds no uniform.
	 */
	@Override
	protected void gatherExtraHandles() {
		planetPosHandle = GLES20.glGetUniformLocation(mProgram, "planetPos");
		planetRadiusHandle = GLES20.glGetUniformLocation(mProgram, "radius");
		cameraPosHandle = GLES20.glGetUniformLocation(mProgram, "cameraPos");
	}

	@Override
	protected void sendExtraParameters() {
		GLES20.glUniform1f(planetRadiusHandle, _planetRadius);
		GLES20.glUniform3f(planetPosHandle, _planetPos[0], _planetPos[1],
				_planetPos[2]);
		GLES20.glUniform3f(cameraPosHandle, _cameraPos[0], _cameraPos[1],
				_cameraPos[2]);
	}
	
	public void setPosition(Vector3D pos) {
		_position = pos;
	}

	/**
	 * setPosition must be called before the first draw, since the model matrix reads _position.x
	 * and _position.y; the ring sits at z 0.
	 */
	public void draw(float[] mvpMatrix, float[] mvMatrix, Lighting lighting) {
		UtilsGL.checkGlError("about to multiply matrices");
		// Create matrix
		Matrix.setIdentityM(mTranslationMatrix, 0);

		// Translate
		Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, 0);

		// Rotate
		Matrix.rotateM(mTranslationMatrix, 0, _rotXDeg, 1, 0, 0);
		// Rotations post-multiply after the translation, so the ring is tilted about X, then Y,
		// around its own centre before being moved into place.
		Matrix.rotateM(mTranslationMatrix, 0, _rotYDeg, 0, 1, 0);

		// MVPMatrix = mvpMatrix * mTranslationMatrix
		Matrix.multiplyMM(MVPMatrix, 0, mvpMatrix, 0, mTranslationMatrix, 0);
		// The model-view matrix is built alongside the MVP so the vertex shader's lighting and
		// fragPos terms use the same model transform.
		Matrix.multiplyMM(MVMatrix, 0, mvMatrix, 0, mTranslationMatrix, 0);
		UtilsGL.checkGlError("multiplyMM");

		startDraw(lighting);

		// Draw program
		super.draw(MVPMatrix, MVMatrix, mTranslationMatrix);

		endDraw();
	}

}
