/*
 * Holds one light, either directional or point, as plain float arrays and uploads it to a shader
 * as uniforms. The constructor and update fill the arrays, and setPosition derives a normalized
 * half vector for point lights. applyToProgrm then looks up the uniform names that a LightingVars
 * supplies and writes the stored values into the current program. A light's kind is fixed at
 * construction: a directional light keeps its direction and never changes, while a point light
 * takes a new position and attenuation on each update.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;

import fenvetix.postero.drawable.objdata.LightingVars;
import fenvetix.postero.provider.Vector3D;

public class Light {
	/**
	 * _position is allocated for both kinds but filled only for point lights, and _direction stays
	 * null for point lights, so each is read only on its own branch of applyToProgrm.
	 */
	private float[] _position;
	private float[] _direction;
	private float[] _halfplane;
	private float[] _ambientColor;
	private float[] _diffuseColor;
	private float[] _specularColor;
	private float _attenuation;
	boolean _directional;	
	
	/**
	 * The color arrays are kept by reference, not copied, and applyToProgrm reads four elements
	 * from each. position may be null for a directional light and direction may be null for a
	 * point light, because neither is dereferenced on the other branch.
	 */
	public Light(boolean directional, Vector3D direction, Vector3D position, float[] ambient, float[] diffuse, float[] specular, float attenuation) {
		this._directional = directional;
		
		if (directional) {
			_direction = new float[]{direction.x, direction.y, direction.z};
		}
		
		this.setPosition(position);
		
		_ambientColor = ambient;
		_diffuseColor = diffuse;
		_specularColor = specular;
		_attenuation = attenuation;
	}
	
	/**
	 * Has no effect on a directional light; for a point light the given value replaces the stored
	 * attenuation outright.
	 */
	public void update(Vector3D newPos, float attenuationModifier)
	{
		if (!_directional) {
			_attenuation = attenuationModifier;
			this.setPosition(newPos);
		}
	}
	
	private void setPosition(Vector3D posi) { 
		if (_halfplane == null)
			_halfplane = new float[3];
		
		if (_position == null)
			_position = new float[3];
		
		// A directional light gets a zero half vector, and its position array is allocated but
		// left unset.
		if (_directional) {					
			_halfplane[0] = 0.0f;
			_halfplane[1] = 0.0f;
			_halfplane[2] = 0.0f;
		} else {
			_position[0] = posi.x;
			_position[1] = posi.y;
			_position[2] = posi.z;
			// Normalized halfplane between the light position and the (0, 0, 1) eye direction
			float dot = (float)Math.sqrt(posi.x * posi.x + posi.y * posi.y + (posi.z + 1.0f) * (posi.z + 1.0f));
			float[] tmp = new float[] {posi.x/dot, posi.y/dot, (posi.z + 1.0f)/dot};
			_halfplane[0] = tmp[0];
			_halfplane[1] = tmp[1];
			_halfplane[2] = tmp[2];
		}
	}
	
	/**
	 * Uniform locations are looked up by name on every call, and the glUniform calls write to
	 * whichever program is in use, so the caller must bind programId with glUseProgram first. A
	 * name missing from the shader gives location -1, which GL ignores without an error.
	 */
	public void applyToProgrm(int programId, LightingVars lightingVars)
	{
		if (_directional) {
			int u_direction = GLES20.glGetUniformLocation(programId, lightingVars._var_light_direction);
			int u_halfplane = GLES20.glGetUniformLocation(programId, lightingVars._var_light_halfplane);
			int u_ambientColor = GLES20.glGetUniformLocation(programId, lightingVars._var_light_ambientColor);
			int u_diffuseColor = GLES20.glGetUniformLocation(programId, lightingVars._var_light_diffuseColor);
			int u_specularColor = GLES20.glGetUniformLocation(programId, lightingVars._var_light_specularColor);
			
			GLES20.glUniform3f(u_direction, _direction[0], _direction[1], _direction[2]);
			GLES20.glUniform3f(u_halfplane, _halfplane[0], _halfplane[1], _halfplane[2]);
			GLES20.glUniform4f(u_ambientColor, _ambientColor[0], _ambientColor[1], _ambientColor[2], _ambientColor[3]);
			GLES20.glUniform4f(u_diffuseColor, _diffuseColor[0], _diffuseColor[1], _diffuseColor[2], _diffuseColor[3]);
			GLES20.glUniform4f(u_specularColor, _specularColor[0], _specularColor[1], _specularColor[2], _specularColor[3]);
		} else {
			int u_position = GLES20.glGetUniformLocation(programId, lightingVars._var_pointlight_position);
			int u_distanceAttenuation = GLES20.glGetUniformLocation(programId, lightingVars._var_pointlight_attenuation); 
			int u_pl_halfplane = GLES20.glGetUniformLocation(programId, lightingVars._var_pointlight_halfplane);
			int u_pl_ambientColor = GLES20.glGetUniformLocation(programId, lightingVars._var_pointlight_ambientColor);
			int u_pl_diffuseColor = GLES20.glGetUniformLocation(programId, lightingVars._var_pointlight_diffuseColor);
			int u_pl_specularColor = GLES20.glGetUniformLocation(programId, lightingVars._var_pointlight_specularColor);
	
			// The position is sent as a homogeneous point with w = 1.
			GLES20.glUniform4f(u_position, _position[0], _position[1], _position[2], 1.0f);
			GLES20.glUniform1f(u_distanceAttenuation, _attenuation);
			GLES20.glUniform3f(u_pl_halfplane, _halfplane[0], _halfplane[1], _halfplane[2]);
			GLES20.glUniform4f(u_pl_ambientColor, _ambientColor[0], _ambientColor[1], _ambientColor[2], _ambientColor[3]);
			GLES20.glUniform4f(u_pl_diffuseColor, _diffuseColor[0], _diffuseColor[1], _diffuseColor[2], _diffuseColor[3]);
			GLES20.glUniform4f(u_pl_specularColor, _specularColor[0], _specularColor[1], _specularColor[2], _specularColor[3]);
		}
	}
}
